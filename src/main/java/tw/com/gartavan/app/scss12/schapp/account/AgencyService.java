/*
 * Runs one self-rescheduling check on a Handler from onCreate until onDestroy. Each run re-reads
 * the default shared preferences, so clearing "is_agency" stops the service at the next check. The
 * service ends in one of three ways: the flag is cleared, the start time cannot be parsed, or the
 * time is up and the popup is opened.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.AppLog;

/**
 * Background service of an agency (越位) login: it polls every 10 seconds and, once 30 minutes have
 * passed since the "agency_time" the login screen stored (yyyyMMddHHmm), opens SmsPopupActivity,
 * which logs the session out. HomePageNewActivity starts it while "is_agency" is set.
 */
public class AgencyService extends Service {
    /**
     * Converted to milliseconds below: 30 × 60 × 1000 = 1,800,000, so a start stored as 09:00
     * expires at 09:30.
     */
    private static final long AGENCY_MINUTES = 30;

    /**
     * Created while the service is being constructed, so every check runs on the thread that
     * created the service, one at a time.
     */
    Handler handler = new Handler();

    Runnable agencyCheck = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AgencyService.this);
            if (!prefs.getBoolean("is_agency", false)) {
                // stopSelf leads to onDestroy, which removes any pending check.
                stopSelf();
                return;
            }
            String agencyTime = prefs.getString("agency_time", "");
            try {
                // An empty or malformed agency_time makes parse throw ParseException, which is
                // handled below.
                Date start = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN).parse(agencyTime);
                // The start is stored to the minute, so the end falls on a whole minute and is
                // detected within one 10-second poll.
                if (System.currentTimeMillis() >= start.getTime() + AGENCY_MINUTES * 60 * 1000) {
                    AppLog.log("AgencyService", "agency login time is up");
                    Intent intent = new Intent(AgencyService.this, SmsPopupActivity.class);
                    // NEW_TASK is required to start an activity from a service context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // The popup stops this service; no second popup is scheduled.
                    return;
                }
            } catch (ParseException e) {
                // An unreadable start time cannot run out; the session is left alone.
                AppLog.error("AgencyService", "agency_time = " + agencyTime, e);
                stopSelf();
                return;
            }
            // The next check is scheduled only while the time has not run out.
            handler.postDelayed(agencyCheck, 10000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Queues the first check at once instead of waiting 10 seconds.
        handler.post(agencyCheck);
    }

    @Override
    public void onDestroy() {
        // Removes the queued check so none runs after the service is gone.
        handler.removeCallbacks(agencyCheck);
        super.onDestroy();
    }
}

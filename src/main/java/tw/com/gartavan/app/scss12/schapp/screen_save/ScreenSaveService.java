/*
 * Checks every 10 seconds on a Handler created with the service and opens ScreenSaveActivity once
 * the current timestamp, parsed as a number, is past the stored start time and ScreenSaveUtil
 * allows it. onCreate starts the loop and onDestroy removes it; onBind returns null, so the
 * service can only be started, not bound.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import app.util.DateTools;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import app.base.ScreenSaveUtil;

public class ScreenSaveService extends Service {
    Handler handler = new Handler();

    Runnable screenSaverCheck = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the loop going even when the early return below ends this
            // round.
            handler.postDelayed(screenSaverCheck, 10000);

            String startTime = ScreenSaveUtil.getScreenSaveStartTime(ScreenSaveService.this);

            if (startTime.isEmpty()) return;

            if (Double.parseDouble(DateTools.currentTimestamp(14)) > Double.parseDouble(startTime)
                    && ScreenSaveUtil.shouldShowScreenSaver(ScreenSaveService.this)) {

                Intent intent = new Intent(ScreenSaveService.this, ScreenSaveActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);


            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ScreenSaveUtil.shouldShowScreenSaver(this)) {
            handler.post(screenSaverCheck);
        } else {
            handler.removeCallbacks(screenSaverCheck);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(screenSaverCheck);
        super.onDestroy();
    }
}

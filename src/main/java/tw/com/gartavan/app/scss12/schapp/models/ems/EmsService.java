/*
 * Runs as a foreground service that polls the school server's EMS dashboard every ten minutes and
 * forwards each result to EmsWidget as a broadcast. A single Handler on the creating thread
 * carries the repeating pollRunnable: onCreate posts it once, each run queues the next one, and
 * onDestroy removes it. requestEmsData hands this service to EmsService2 as its callback. A
 * successful reply reaches onSuccess, which passes the JSON text to sendEmsBroadcast. When the
 * account belongs to a class teacher, sendEmsBroadcast also attaches the class name and id.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.ems.schedule.EmsWidget;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.MainActivity;

public class EmsService extends Service implements ApiCallback {

    private final String channelId = "alle";

    /**
     * Built without an explicit Looper, so it uses the looper of the thread that constructs the
     * service (the main thread for a Service), and every poll runs there.
     */
    Handler handler = new Handler();
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.log("EmsService", "EmsService runnable");
            // The next run is queued before the request is made, so the ten-minute cycle (600 *
            // 1000 = 600000 ms) goes on whatever the request does.
            handler.postDelayed(pollRunnable, 600 * 1000);
            requestEmsData();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log("EmsService", "EmsService onCreate");
        // Queues the first poll at once; it runs on the main looper after onCreate returns, so the
        // foreground notification below is set up first.
        handler.post(pollRunnable);

        // Tapping the foreground notification opens MainActivity; FLAG_IMMUTABLE keeps the wrapped
        // intent from being altered by the receiver.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android 8.0 (API 26), so the channel is created
        // only there. Creating a channel whose id already exists does not change the importance it
        // already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("这是通知的标题")
                    .setContentText("这是通知的内容")
                    .setContentIntent(pendingIntent)
                    .build();

            // Both branches use notification id 1. The service has to be in the foreground with a
            // visible notification to keep polling in the background.
            startForeground(1, notification);


        } else {
            // Before API 26 the channel id given to the builder is ignored, so no channel is
            // needed here.
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("这是通知的标题")
                    .setCategory("service")
                    .setContentText("这是通知的内容")
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(1, notification);
        }

    }

    @Override
    public void onDestroy() {
        AppLog.log("EmsService", "EmsService onDestroy");
        // Stops the polling loop; without this the runnable would keep re-posting itself and
        // calling into a destroyed service.
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Polling
        // restarts from onCreate, so the intent is not read here.
        return START_STICKY;
    }

    /**
     * Sends the dashboard JSON as the "para" extra. Class details are added only when isClassTeacher
     * reports a room teacher.
     */
    private void sendEmsBroadcast(String para) {
        // An explicit intent aimed at the EmsWidget receiver class, so only that component gets
        // the dashboard data.
        Intent intent = new Intent(this, EmsWidget.class);
        intent.putExtra("para", para);

        try {
            // Any exception from the repository or the account lookup jumps to the catch, and the
            // broadcast then carries only "para".
            boolean isRoomTeacher = AccountRepository.getInstance(this).isClassTeacher();
            if (isRoomTeacher) {
                AccountData accountData = AccountRepository.getInstance(this).getAccount();
                String posname = accountData.getPosname();
                String proClassname = accountData.getProClassname();//班級名
                String proClassid = accountData.getProClassid();//班級id
                intent.putExtra("posname", posname);
                intent.putExtra("pro_classname", proClassname);
                intent.putExtra("pro_classid", proClassid);
                intent.putExtra("is_room_teacher", isRoomTeacher);
            }

        } catch (Exception e) {
            // send the broadcast without the class details
        }
        sendBroadcast(intent);
    }

    /**
     * 發送請求獲取 EMS 數據。
     */
    protected void requestEmsData() {
        // Failures are only printed; the next scheduled run, ten minutes later, is the only retry.
        try {
            JSONObject params = new JSONObject();
            EmsService2 emsService = new EmsService2(this);
            String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
            emsService.getDashboard(baseUrl, params, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) {
        // Sends the array's JSON text, because an Intent extra cannot hold a JSONArray directly.
        sendEmsBroadcast(para.toString());
    }

    @Override
    public void onFailure(JSONObject e, String apiName) {
    }
}

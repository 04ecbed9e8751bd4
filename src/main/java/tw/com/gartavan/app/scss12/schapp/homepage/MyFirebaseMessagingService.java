/*
 * Turns each incoming push message into a system notification built from its data map.
 * showNotification counts non-announcement messages in the default SharedPreferences key
 * "badgenumber", chooses MainActivity or HomePageNewActivity based on how many activities
 * SchoolApp has registered, copies the payload into the intent extras and posts the notification
 * with an id taken from "messageid". onMessageReceived also broadcasts to EmsWidget when the
 * module is "app-ems". New push tokens go to SchoolApp, and the ApiCallback methods only log.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.ems.schedule.EmsWidget;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService
        implements ApiCallback {

    /**
     * Names the notification channel created on Android O and later; both builders pass it, and
     * the compat builder ignores it on older versions.
     */
    private final String channelId = "alle";

    /**
     * A missing "module" becomes an empty string, so the equals checks below never see null.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        String module = remoteMessage.getData().get("module") != null ? remoteMessage.getData().get("module") : "";
        int badgeCount = 0;
        // Read-increment-write on the stored badge count: a stored 3 becomes 4, which is saved and
        // shown with setNumber. An "edu_annpush" message leaves the stored value untouched and
        // shows 0.
        if (!module.equals("edu_annpush")){ //非公告才要計數
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int badgeNumber = preferences.getInt("badgenumber", 0);
            badgeNumber = badgeNumber + 1;
            badgeCount = badgeNumber;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("badgenumber", badgeNumber);
            editor.apply();
        }
        // Activities add themselves to SchoolApp in onCreate, so a count above zero means the app
        // already has screens.
        int count = SchoolApp.getInstance().getActivityCount();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setFlags replaces the earlier flags, so this branch drops CLEAR_TASK and opens
        // HomePageNewActivity on top of the existing task instead of restarting at MainActivity.
        if (count > 0){
            intent.setClass(this, HomePageNewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String title = remoteMessage.getData().get("title");
        String content = remoteMessage.getData().get("body");
        String id = remoteMessage.getData().get("messageid");
        // A missing id becomes "0", and the next check maps an empty string to "0" as well.
        id = id !=null ? id : "0";
        if (id == null || id.equals("")){
            id = "0";
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("notification", true);
        bundle.putString("messageid", id);
        bundle.putString("module", module);
        // Copied after the fixed keys, so a data key with the same name, such as messageid or
        // module, overwrites the value set above with its raw value.
        Iterator<String> keys = remoteMessage.getData().keySet().iterator();
        for (; keys.hasNext();) {
            String key = keys.next();
            bundle.putString(key, remoteMessage.getData().get(key));
        }
        int result = 0;
        try{
            String history_table_id = remoteMessage.getData().get("history_table_id");
            if (history_table_id != null){
                // putInt replaces the string copied under the same key, so receivers get an int;
                // if the value does not parse, the string copy stays.
                bundle.putInt("history_table_id", Integer.parseInt(history_table_id) );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            String action = remoteMessage.getData().get("action");
            bundle.putString("action", action);
            // result is both the PendingIntent request code and the notification id: "42" gives
            // 42, while a non-numeric id leaves 0, so such messages share id 0 and each replaces
            // the one before.
            result = Integer.parseInt(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        PendingIntent contentIntent = null;
        // From Android S on a PendingIntent must state its mutability, hence FLAG_IMMUTABLE; below
        // that, FLAG_ONE_SHOT lets the tap intent fire only once. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, result, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, result, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // For packages not listed, the accent color stays opaque white (0xFFFFFFFF).
        int color = Color.WHITE;
        // The accent color is chosen by the running package name, so one service serves several
        // app builds.
        switch (getPackageName()){
            case "tw.com.gartavan.app.scss12.schapp":
                color = Color.parseColor("#DA4A15");
                break;
            case "tw.com.ischool.ntpc":
                color = Color.parseColor("#026F00");
                break;
            case "tw.com.gartavan.app.scss12.schteaapp":
                color = Color.parseColor("#005992");
                break;
            case "tw.com.gartavan.app.scss12.yunlinschapp":
                color = Color.parseColor("#E0AD2D");
                break;
        }
        // From O on, sound, vibration, lights and importance come from the channel rather than
        // from the builder calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //版本大於等於26時
            CharSequence channelName = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH; //設置通道的優先級
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance); //設置通道
            notificationChannel.setDescription(description); //設置通知channel的描述
            notificationChannel.enableLights(true); //設置通道内閃燈是开啓的
            notificationChannel.enableVibration(true); //設置通道内震動是开啓的
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setPriority(4)
                    .setSmallIcon(tw.com.gartavan.app.scss12.changhuaschapp.R.drawable.ic_launcher_white)
                    .setColor(color)
                    .setContentTitle(title)
                    .setContentText(content) //內文
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content)) //設定展開後的內容，沒有設定會只顯示一行
                    .setAutoCancel(true)
                    .setNumber(badgeCount)
                    .setSound(soundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}) //震動 看起來應該是震動的週期
                    .setLights(Color.RED, 3000, 3000)
                    .setContentIntent(contentIntent)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null){
                // Runs on every message; creating a channel whose id already exists does not reset
                // the importance the user has set.
                notificationManager.createNotificationChannel(notificationChannel);
                // Posting with the same id replaces the earlier notification instead of adding a
                // new one.
                notificationManager.notify(result, notificationBuilder.build());
            }

        }else{
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(tw.com.gartavan.app.scss12.changhuaschapp.R.drawable.ic_launcher_white)
                    .setColor(color)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setNumber(badgeCount)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}) //震动 看起来应该是震动的周期
                    .setLights(Color.RED, 3000, 3000)
                    .setContentIntent(contentIntent);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Below O, the compat manager posts the notification directly and the builder's
            // priority, sound and vibration take effect.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(result, notificationBuilder.build());
        }
    }

    /**
     * An explicit intent addressed to the EmsWidget receiver class with no action set.
     */
    private void sendRefreshBroadcast() {
        Intent refreshIntent = new Intent(this, EmsWidget.class);
        sendBroadcast(refreshIntent);
    }

    @Override
    public void onFailure(JSONObject object, String apiName) {
        AppLog.log(MyFirebaseMessagingService.class.getSimpleName(),  "失敗 = >  " + object);
    }

    /**
     * Every message, data-only ones included, gets a notification built from its data map; the
     * title and body are read from data keys, not from the notification payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.log(MyFirebaseMessagingService.class.getSimpleName(), "FROM:" + remoteMessage.getFrom());
        showNotification(remoteMessage);
        Map<String,String> data = remoteMessage.getData();
        String module = data.containsKey("module") ? data.get("module") : "";
        // Only "app-ems" messages also trigger the widget refresh, and that happens after the
        // notification is posted.
        if (module.equals("app-ems")){ //刷新 EMS 數據
            sendRefreshBroadcast();
        }
        if (remoteMessage.getData().size() > 0) {
            AppLog.log(MyFirebaseMessagingService.class.getSimpleName(), "Message data: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            AppLog.log(MyFirebaseMessagingService.class.getSimpleName(), "Mesage body:" + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppLog.log(MyFirebaseMessagingService.class.getSimpleName(), "New Token received");
        // The new push token is stored through setRegId.
        SchoolApp.getInstance().setRegId(token);
    }

    /**
     * Logs the result only; nothing else in this service reacts to API replies.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject apiPara) {
        AppLog.log(MyFirebaseMessagingService.class.getSimpleName(), "ApiName = " + apiName + " para = " + para);
    }
}

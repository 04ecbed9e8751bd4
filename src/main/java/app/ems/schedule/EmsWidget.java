/*
 * Drives a home-screen widget that shows a live power summary: onUpdate only lays out each widget
 * and its tap action, while onReceive redraws every instance whenever a broadcast carries a "para"
 * JSON extra. updateWidgetWithData reads the first object of that array into the room counts, the
 * kilowatt figure and one status message. It then configures a GaugeView, lays it out off screen
 * at half the screen width and draws it into a bitmap for the image slot, since RemoteViews cannot
 * host a custom view. Both update paths attach the same tap intent, which opens MainActivity with
 * the "emswidget" extra.
 */
package app.ems.schedule;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

public class EmsWidget extends AppWidgetProvider {

    /**
     * Gives a newly placed or system-refreshed widget its layout and tap action with no data; the
     * figures stay as the layout defines them until a "para" broadcast arrives.
     */
    static void updateWidgetShell(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ems_widget);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("emswidget", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both update paths use request code 1234 and an equal intent, so they resolve to the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.bg, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds a complete RemoteViews from the "para" extra and pushes it; a missing extra is
     * treated as an empty array, which takes the zero-gauge branch.
     */
    static void updateWidgetWithData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ems_widget);

        String para = intent.getStringExtra("para");

        try {
            if (para == null) {
                para = new JSONArray().toString();
            }

            // Malformed JSON throws here and lands in the catch below; the tap action is still
            // attached and the widget is still updated afterwards.
            JSONArray arr = new JSONArray(para);
            JSONObject jobj;

            // Only the first object of the array is read; any further elements are ignored.
            if (arr.length() > 0) {
                jobj = arr.getJSONObject(0);

                // For absent keys optInt yields 0 and optString yields "", so the equals("1")
                // checks below are simply false rather than failing; a missing
                // use_power_percentage yields NaN.
                int contract_demand = jobj.optInt("contract_demand");  // 契約需量
                int power_on_room_count = jobj.optInt("power_on_room_count");  // 開機數量
                int power_off_room_count = jobj.optInt("power_off_room_count");  // 關機數量
                int contract_capacity = jobj.optInt("contract_capacity"); // 契約容量
                int power_all = jobj.optInt("power_all"); // 即時瓩數
                int contract_capacity_alarm_percentage = jobj.optInt("contract_capacity_alarm_percentage"); // 契約容量警示百分比
                String over_contract_alarm_notify = jobj.optString("over_contract_alarm_notify"); // 是否超過警示值
                String over_contract_notify = jobj.optString("over_contract_notify"); // 是否用電量大於契約容量
                String demand_notify = jobj.optString("demand_notify"); // 是否用電量大於契約需量前置百分比
                double use_power_percentage = jobj.optDouble("use_power_percentage");   // 用電百分比
                String over_contract_content = jobj.optString("over_contract_content");   // 超約訊息內容
                String demand_content = jobj.optString("demand_content");   // 需量訊息內容


                views.setTextViewText(R.id.openText, String.valueOf(power_on_room_count));
                views.setTextViewText(R.id.closeText, String.valueOf(power_off_room_count));
                views.setTextViewText(R.id.elecText, String.valueOf(power_all));


                //設定字顏色
                views.setInt(R.id.elecText,"setTextColor",Color.parseColor("#424360"));

                // The alarm flag takes priority over the demand flag, and only the alarm case
                // turns the kilowatt text orange, which is why the default colour is reset just
                // above on every update. Example: alarm "1" and demand "1" shows
                // over_contract_content on the gradient4 background.
                if(over_contract_alarm_notify.equals("1")){
                    views.setTextViewText(R.id.messageText,over_contract_content);
                    views.setInt(R.id.messageText,"setBackgroundResource",R.drawable.pub_bg_orange_gradient4);

                    views.setInt(R.id.elecText,"setTextColor",Color.parseColor("#ff834b"));

                }else if(demand_notify.equals("1")){
                    views.setTextViewText(R.id.messageText,demand_content);
                    views.setInt(R.id.messageText,"setBackgroundResource",R.drawable.pub_bg_orange_gradient3);

                }else{
                    views.setTextViewText(R.id.messageText,"正常運轉中");

                    views.setInt(R.id.messageText,"setBackgroundResource",R.drawable.pub_bg_blue_gradient5);
                }

                // Half the screen width in pixels sets the side of the square bitmap, e.g. a 1080
                // px wide screen gives a 540 x 540 chart.
                int size = context.getResources().getDisplayMetrics().widthPixels / 2;
                GaugeView chartView = new GaugeView(context);

                // The setters only store values in GaugeView; refreshChart must come after them to
                // copy those values into the chart it draws.
                chartView.setTicks(75);
                chartView.setQuata(contract_demand);
                chartView.setLimit(contract_capacity_alarm_percentage);
                chartView.setValue(power_all);
                chartView.setPercent(use_power_percentage);
                chartView.setOver_contract_alarm_notify(over_contract_alarm_notify);
                chartView.setOver_contract_notify(over_contract_notify);

                chartView.refreshChart();
                chartView.invalidate();

                // render the chart off-screen into a bitmap for the RemoteViews
                chartView.measure(size, size);
                // layout gives the view its size, which fires GaugeView.onSizeChanged and sets the
                // chart range before draw renders into the bitmap canvas.
                chartView.layout(0, 0, size, size);
                chartView.setDrawingCacheEnabled(true);

                Bitmap chartBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(chartBitmap);

                chartView.draw(canvas);
                views.setImageViewBitmap(R.id.imageView, chartBitmap);

            } else {

                // With no data the gauge is drawn with zero quota, value and limit; percent and
                // both flags keep GaugeView's defaults of 0.0 and empty strings.
                int size = context.getResources().getDisplayMetrics().widthPixels / 2;
                GaugeView chartView = new GaugeView(context);

                chartView.setTicks(75);
                chartView.setQuata(0);
                chartView.setValue(0);
                chartView.setLimit(0);

                chartView.refreshChart();
                chartView.invalidate();

                chartView.measure(size, size);
                chartView.layout(0, 0, size, size);
                chartView.setDrawingCacheEnabled(true);

                Bitmap chartBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(chartBitmap);

                chartView.draw(canvas);
                views.setImageViewBitmap(R.id.imageView, chartBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tap action is attached again because updateAppWidget with this RemoteViews replaces
        // the widget's whole view state, including the action set by updateWidgetShell.
        Intent webIntent = new Intent(context, MainActivity.class);
        webIntent.putExtra("emswidget", true);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, webIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.bg, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id gets only the shell here; data appears only after a "para" broadcast reaches
            // onReceive.
            updateWidgetShell(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Every broadcast this provider receives that carries "para" redraws all of its widgets from
     * that extra; broadcasts without it leave the shown data in place.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
            // The base class first dispatches the standard widget broadcasts to onUpdate,
            // onEnabled and onDisabled, so those still run before the data check.
            super.onReceive(context, intent);

            if (!intent.hasExtra("para")) {
                return;
            }

            AppWidgetManager mgr = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
            ComponentName cn = new ComponentName(context, EmsWidget.class);
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            for( int widgetId: appWidgetIds) {
                updateWidgetWithData(context, mgr, widgetId, intent);
            }
    }

    @Override
    public void onDisabled(Context context) {
    }
}

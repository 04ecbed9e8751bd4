/*
 * Base activity that shows custom online and offline toasts on connectivity broadcasts and
 * refreshes the screen-saver timer on every touch. onCreate builds the toast views and the
 * receiver, onResume registers the receiver for connectivity changes, and onStop unregisters it.
 * The receiver shows the online toast only while the SchoolApp first-launch flag is false, which
 * an offline broadcast sets, while the offline toast appears on every disconnected broadcast.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.SchoolApp;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class NetworkStatusActivity extends AppCompatActivity {

    BroadcastReceiver networkReceiver;
    LayoutInflater layoutInflater;

    /**
     * 記錄螢幕保護啟動時間
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // This runs before the event is dispatched, so each touch on any subclass screen pushes
        // back the stored start time, but only while ScreenSaveUtil.shouldShowScreenSaver holds.
        ScreenSaveUtil.recordScreenSaveStartTime(NetworkStatusActivity.this);
        return super.dispatchTouchEvent(motionEvent);
    }

    @SuppressLint("InflateParams")  //對於自定義的 Toast，不需要指定根 ViewGroup
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutInflater = LayoutInflater.from(NetworkStatusActivity.this);
        // Both views are inflated once here and reused by every toast the receiver creates later.
        View onlineView = layoutInflater.inflate(R.layout.custom_network_on, null);
        View offlineView = layoutInflater.inflate(R.layout.custom_network_off, null);

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ConnectivityManager manager = (ConnectivityManager) NetworkStatusActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A null result for either network type counts as not connected in the check
                    // below.
                    NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    //判斷網路有無連線
                    if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
                        Toast toast = new Toast(NetworkStatusActivity.this.getApplicationContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(onlineView);

                        //解決重覆顯示
                        if (!SchoolApp.getInstance().getFirstLaunch())
                            toast.show();

                        // Setting the flag to true after any connected broadcast hides the online
                        // toast for later connected broadcasts until an offline broadcast resets
                        // it to false.
                        SchoolApp.getInstance().setFirstLaunch(true);
                    } else {
                        Toast toast = new Toast(NetworkStatusActivity.this.getApplicationContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(offlineView);

                        SchoolApp.getInstance().setFirstLaunch(false);

                        toast.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // The null check covers a receiver that was never assigned, and the catch absorbs the
            // exception unregisterReceiver throws for a receiver that is not registered.
            if (this.networkReceiver != null) {
                this.unregisterReceiver(networkReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

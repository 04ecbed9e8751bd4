/*
 * An activity that only sets the activity_pickup_statistic layout when it is created and adds no
 * behaviour of its own.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.os.Bundle;

import app.base.NetworkStatusActivity;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class PickupStatistic extends NetworkStatusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pickup_statistic);
    }

}

/*
 * Shows the activity_comm_hwk_correct layout and nothing more: it registers no callbacks and sends
 * no requests.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class CommHwkCorrectActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_correct);
    }
}

package support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.core.SchoolApp;

/**
 * Starts a customer-service enquiry: a mail draft whose body already holds what support needs to
 * know about this installation (app, version, device, system and school server).
 */
public class CustomerServiceHelper {

    public void open(Activity activity) {
        SchoolApp app = SchoolApp.getInstance();
        String body = "\n\n----\n"
                + "app: " + app.getAppId() + " " + app.getVersionName() + "\n"
                + "device: " + app.getDeviceModel() + " Android " + app.getOsVersion() + "\n"
                + "device id: " + app.getDeviceId() + "\n"
                + "server: " + app.getTargetUrlBase() + "\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app-service.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "客服詢問");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "找不到可寄送郵件的應用程式", Toast.LENGTH_LONG).show();
        }
    }
}

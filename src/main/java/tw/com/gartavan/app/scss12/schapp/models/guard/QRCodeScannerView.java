/*
 * Runs a full-screen ZXing camera scanner and returns the first decoded code to the activity that
 * started it. Each time the activity resumes it lists the cameras. With more than one camera the
 * user must pick one or cancel; otherwise camera 0 starts. A result triggers a vibration and a
 * sound, stores the text as the "scan_code" extra, and closes the screen after half a second.
 * onPause stops the camera and releases the sound pool.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.zxing.Result;

import java.util.Timer;
import java.util.TimerTask;

import app.base.NetworkStatusActivity;
import app.core.AppLog;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class QRCodeScannerView extends NetworkStatusActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    static String logTag = "QRCodeScannerView";
    private int requestCode;
    /**
     * Stays empty until listCameras runs. After that, entry i holds camera index i, matching the
     * order of the dialog choices.
     */
    private int cameraIds[] = new int[]{};

    private SoundPool soundPool;
    private int soundId;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);

        setContentView(scannerView);

        Intent intent = getIntent();
        // Defaults to 0 when the caller sent no "requestCode". handleResult later uses it as the
        // result code.
        requestCode = intent.getIntExtra("requestCode", 0);

        // Allows up to 10 streams at once on the system audio stream. load runs asynchronously and
        // returns the id that handleResult plays.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(this, R.raw.card, 1);

    }

    // ***************************** 震動
    private void vibrate2() {

        Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);

    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();

        soundPool.release();

    }

    private String[] listCameras() {

        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        String[] items = new String[cameraCount];

        cameraIds = new int[cameraCount];

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            AppLog.verbose(logTag, "cameraInfo facing = " + cameraInfo.facing);
            AppLog.verbose(logTag, "cameraInfo canDisableShutterSound= " + cameraInfo.canDisableShutterSound);
            AppLog.verbose(logTag, "cameraInfo orientation= " + cameraInfo.orientation);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                items[i] = "背面(後)鏡頭";
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && i < 2) {
                items[i] = "正面(前)鏡頭";
            } else {
                items[i] = "其他鏡頭";
            }

            cameraIds[i] = i;

        }

        return items;
    }

    @Override
    public void onResume() {
        super.onResume();

        String[] cameraList = listCameras();

        // With one camera, or none, no dialog is shown and camera 0 is started directly.
        if (cameraList.length > 1) {

            // The dialog cannot be cancelled and nothing is preselected (-1). Picking a row closes
            // the dialog and starts cameraIds at that row; the neutral button closes the activity
            // without a result.
            new AlertDialog.Builder(this).setTitle("請選擇鏡頭").setCancelable(false).setSingleChoiceItems(cameraList, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    startCamera(cameraIds[i]);
                }
            }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).show();

        } else {
            startCamera(0);
        }
    }

    private void startCamera(int id) {
        scannerView.setResultHandler(QRCodeScannerView.this);
        scannerView.startCamera(id);
    }

    @Override
    public void handleResult(Result rawResult) {

        AppLog.verbose(logTag, "scan code = " + rawResult.getText() + ", requestCode = " + requestCode);

        vibrate2();
        // Plays once (loop 0) at normal rate (1) with priority 1.
        soundPool.play(soundId, 15, 15, 1, 0, 1);
        getIntent().putExtra("scan_code", rawResult.getText());
        // The caller receives its own request code back as the result code, along with the
        // launching intent that now carries "scan_code".
        setResult(requestCode, getIntent());

        // The activity closes 500 ms after a result, so the vibration and sound start before it
        // finishes.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 500);

    }
}

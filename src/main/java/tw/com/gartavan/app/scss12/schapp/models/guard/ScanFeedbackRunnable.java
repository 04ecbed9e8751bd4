/*
 * Runs on the UI thread, posted by CardScanTask for each NFC read. It vibrates for 100 ms, plays
 * the activity's loaded card sound once (no loop, normal rate, priority 1), logs the code and then
 * passes it to the activity as the current card number.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.Context;
import android.os.Vibrator;

import app.core.AppLog;

class ScanFeedbackRunnable implements Runnable {
    final CardScanTask cardScanTask;

    ScanFeedbackRunnable(CardScanTask task) {
        this.cardScanTask = task;
    }

    public void run() {
        Vibrator vibrator = (Vibrator)this.cardScanTask.activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100L);
        GuardManageRecordAddCard.getSoundPool(this.cardScanTask.activity).play(
                GuardManageRecordAddCard.getSoundId(this.cardScanTask.activity),
                15.0F, 15.0F, 1, 0, 1.0F);
        AppLog.log(GuardManageRecordAddCard.getTag(this.cardScanTask.activity),
                "rfid = " + this.cardScanTask.code);
        GuardManageRecordAddCard.handleScannedCard(this.cardScanTask.activity,
                this.cardScanTask.code);
    }
}

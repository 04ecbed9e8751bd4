/*
 * On the UI thread, gives feedback for a card read and binds it: vibrates for 100 ms, plays the
 * card sound from the activity's current SoundPool, then stores the code through bindRfid.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.Context;
import android.os.Vibrator;

class RfidVibrateRunnable implements Runnable {

    private final RfidRunnable runnable;

    RfidVibrateRunnable(RfidRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Vibrator vibrator = (Vibrator) runnable.owner.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        runnable.owner.getSoundPool().play(runnable.owner.getCardSoundId(), 15, 15, 1, 0, 1);
        runnable.owner.bindRfid(runnable.code);
    }
}

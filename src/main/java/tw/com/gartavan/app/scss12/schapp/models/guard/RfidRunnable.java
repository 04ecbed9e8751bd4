/*
 * Holds a scanned card code and its activity, and only posts RfidVibrateRunnable onto that
 * activity's UI thread.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

class RfidRunnable implements Runnable {

    final GuardManageAdd owner;
    final String code;

    RfidRunnable(GuardManageAdd owner, String code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        owner.runOnUiThread(new RfidVibrateRunnable(this));
    }
}

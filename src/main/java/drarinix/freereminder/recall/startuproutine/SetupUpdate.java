package drarinix.freereminder.recall.startuproutine;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Sends an explicit broadcast to BootReceiver, whose onReceive ignores the action, so the full
 * boot restore runs.
 */
public class SetupUpdate extends IntentService {

    private PowerManager.WakeLock wakeLock;


    private PowerManager pm;


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public SetupUpdate() {
        super("UpdatingRecall");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the broadcast is sent. The screen
            // may stay off.
            wakeLock = pm
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SetupUpdateWakelock");
            wakeLock.acquire();
        } catch (Exception e) {
            Log.i(getClass().getName(), "ERROR: ERROR: ERROR");
        }

        //Setup the app with boot receiver
        Intent i = new Intent(getApplicationContext(), BootReceiver.class);
        // This action only labels the intent. Delivery goes by the explicit BootReceiver class.
        i.setAction("drarinix.free.recall.action.setup");
        getApplicationContext().sendBroadcast(i);

        // sendBroadcast returns without waiting for the receiver, so the lock is released right
        // after sending.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}

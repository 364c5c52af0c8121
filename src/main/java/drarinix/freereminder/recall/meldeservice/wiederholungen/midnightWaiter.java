/*
 * Started service that sleeps on its own thread for the delay passed in
 * "drarinix.intent.timedelay". It then starts SetRepeatingAlarms with "UpdateWiederholungen" and
 * stops itself. A partial wake lock is held during the sleep and released in finally.
 */
package drarinix.freereminder.recall.meldeservice.wiederholungen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class midnightWaiter extends Service implements Runnable {

    private long Waiting;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Waiting = intent.getExtras().getLong("drarinix.intent.timedelay");

        Log.i(this.getClass().getName(), "Wating1 : " + Waiting);

        // Delays of zero or less, and delays above 185000 ms (3 min 5 s), become 0, so the update
        // starts at once. A delay of 90000 ms is kept; one of four hours is not.
        if (Waiting <= 0) {
            Waiting = 0;
        } else if (Waiting > 60000 * 3 + 5000) {
            Waiting = 0;
        }

        Log.i(this.getClass().getName(), "Wating1 : " + Waiting);

        Thread thread = new Thread(this);
        thread.start();

        // If the process is killed, the system restarts the service and delivers the same intent
        // again, which starts another wait.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void run() {

        // The receiver's wake lock ends with startService, so the wait holds its own
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "midnightWaiter");
        wakeLock.acquire();
        try {
            Log.i(this.getClass().getName(), "Waiting...");
            Thread.sleep(Waiting);
            Log.i(this.getClass().getName(), "Waited.");

            Intent updateInt = new Intent(getApplicationContext(),
                    SetRepeatingAlarms.class);
            updateInt.setAction("UpdateWiederholungen");

            getApplication().startService(updateInt);

            stopSelf();

        } catch (Exception e) {
            // An interrupted sleep or a failed start is only logged; stopSelf is then not reached.
            Log.i(this.getClass().getName(), "" + e);
        } finally {
            wakeLock.release();
        }
    }
}

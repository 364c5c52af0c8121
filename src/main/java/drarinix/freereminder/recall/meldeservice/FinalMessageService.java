/*
 * Bridges the gap between the pre-alarm and the exact reminder time. Each start command reads
 * ExtraTime, and a background thread sleeps until that moment, or not at all if it has passed,
 * then starts SynchMen as a wakeful service. A partial wake lock made in onCreate keeps the device
 * running while threads sleep. A static counter tracks the sleeping threads; the thread that
 * brings it to zero stops the service, and onDestroy frees the lock.
 */
package drarinix.freereminder.recall.meldeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Wartet bis zum Zeitpunkt der Erinnerung und startet dann SynchMen</p>
 * <p>Dieser Service wird durch den onShotMin Alarm gestartet</p>
 */
public class FinalMessageService extends Service {

    private Calendar calendar;
    private PowerManager.WakeLock wakeLock;
    /**
     * Counts the DelayedStarters that are still waiting. It is static and reset to 0 in onCreate;
     * the starters' threads change it atomically.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    public FinalMessageService() {
        Log.i(getClass().getName(), "FinalMessageService() -- Contructor");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getClass().getName(), "onCreated()");
        // The counter is static and outlives a destroyed instance, so each new instance starts
        // again from no waiting threads.
        threadCounter.set(0);
        calendar = new GregorianCalendar();

        PowerManager powerManager = (PowerManager) getApplication().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FinalMessageWakelock");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try{
            // Wake locks count their acquisitions by default, so acquiring on every start command
            // would need as many releases, while onDestroy releases only once.
            if(wakeLock != null){
                if(!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Log.i(getClass().getName(), "Lock aquired");
                }
            }
        } catch (Exception e){}

        calendar.setTimeInMillis(intent.getExtras().getLong("ExtraTime"));

        // The sleep is the time remaining: an ExtraTime 25 seconds ahead gives a sleep of about
        // 25000 ms, and a time already reached sleeps 0 ms so SynchMen starts at once.
        if(System.currentTimeMillis() < calendar.getTimeInMillis()){
            Log.i(getClass().getName(), "Zukunft");

            Thread thread = new Thread(new DelayedStarter(calendar.getTimeInMillis() - System.currentTimeMillis(), intent));
            thread.start();
        } else if(System.currentTimeMillis() >= calendar.getTimeInMillis()){
            Log.i(getClass().getName(), "Vergangenheit");

            Thread thread = new Thread(new DelayedStarter(0, intent));
            thread.start();
        } else {
            Log.i(getClass().getName(), "Timer error.");
        }
        // If the process is killed, the system restarts the service with the same intent, so the
        // wait for that ExtraTime is set up again.
        return START_REDELIVER_INTENT;
    }

    /*
     * Starten des Hauptprozesses
     */
    private class DelayedStarter implements Runnable{

        private long delayMillis;
        private Intent intent;

        DelayedStarter(long delayMillis, Intent i){
            Log.i(getClass().getName(), "new warteschlange()");
            Log.i(getClass().getName(), "Created: " + this);
            // Counted when the starter is built, before its thread runs, so an earlier thread
            // finishing meanwhile cannot see zero and stop the service while this one is pending.
            threadCounter.incrementAndGet();
            this.delayMillis = delayMillis;
            intent = i;
        }

        public void run() {
                try {
                    Thread.sleep(this.delayMillis);
                    Log.i(getClass().getName(), "Starting runnable");

                    Intent startSynchMen = new Intent(getApplicationContext(), SynchMen.class);
                    startSynchMen.putExtra("ExtraTime", intent.getExtras().getLong("ExtraTime"));

                    // startWakefulService takes its own wake lock for SynchMen, which SynchMen
                    // frees through completeWakefulIntent, so the device stays awake after this
                    // service stops.
                    AlarmReceiver.startWakefulService(FinalMessageService.this.getApplicationContext(), startSynchMen);
                    Log.i(getClass().getName(), "Destroyed: " + this);
                    if(threadCounter.decrementAndGet() == 0) {
                        Log.i(getClass().getName(), "ThreadCounter: " + threadCounter);
                        stopSelf();
                    }
                } catch (Exception e){
                    Log.i(getClass().getName(), "" + e);
                }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(getClass().getName(), "Service zerst\u00f6rt");
        if(wakeLock.isHeld())
            wakeLock.release();
    }

}

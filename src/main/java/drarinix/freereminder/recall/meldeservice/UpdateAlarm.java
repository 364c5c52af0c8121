/*
 * Books every scheduled reminder of the stored user with the alarm system again. Each row of the
 * reminder schedule is turned into a date and time, which ReminderDatabase.setAlarm books for
 * delivery to AlarmReceiver. The work runs on the queue's worker thread under a partial wake lock
 * that onDestroy releases. Nothing is booked when the stored username is "ERROR:USERNAME".
 */
package drarinix.freereminder.recall.meldeservice;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;

import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.settings.AccountManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Packt alle Timer die in der Erinnerungsdatenbank gespeichert sind
 * in den Alarm Manager.
 */
public class UpdateAlarm extends IntentService {

    private AccountManager userSettings;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    private ReminderDatabase alarmScheduler;

    public UpdateAlarm() {
        super("UpdateAlarmSupername");
    }

    @Override
    protected void onHandleIntent(Intent work) {

        alarmScheduler = new ReminderDatabase(getApplicationContext());
        userSettings = new AccountManager(getApplicationContext());
        powerManager = (PowerManager) getApplication().getSystemService(POWER_SERVICE);

        // A lock of an earlier intent is released here, so only this intent's lock is left for onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLockUpdateAlarm");
        wakeLock.acquire();

        try {
            if(!userSettings.getUsername().equals("ERROR:USERNAME")) {
                calendar = new GregorianCalendar();
                // The pattern must match the stored Timeout_Datum text, day first; a row that does
                // not parse keeps the calendar's previous value.
                dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                updateAlarms();
            }
        } catch (Exception e){

        }
    }

    private void updateAlarms(){

        try {
            Cursor timer = alarmScheduler.getReminderSchedule(userSettings.getUsername());
            timer.moveToFirst();

            for (int i = 0; i < timer.getCount(); i++) {
                try {

                    calendar.setTime(dateFormat.parse(timer.getString(timer.getColumnIndex("Timeout_Datum"))));
                    // Hour and minute come from separate columns. Seconds are zeroed and
                    // milliseconds stay 0 from the parsed midnight, so Ablauf_Stunden 7 and
                    // Ablauf_Minuten 30 give 07:30:00.000 on that day.
                    calendar.set(Calendar.HOUR_OF_DAY, timer.getInt(timer.getColumnIndex("Ablauf_Stunden")));
                    calendar.set(Calendar.MINUTE, timer.getInt(timer.getColumnIndex("Ablauf_Minuten")));
                    calendar.set(Calendar.SECOND, 0);
                } catch (ParseException e) {
                }
                // Runs even when parsing failed; it then reuses the previous row's time, or for
                // the first row the moment the calendar was created. The last argument, 0L, is
                // passed as the final timestamp.
                alarmScheduler.setAlarm(calendar.getTimeInMillis(), timer.getInt(timer.getColumnIndex("ID")), new AlarmReceiver(), 0L);
                timer.moveToNext();
            }
            timer.close();
        } catch(Exception e){
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * IntentService that arms today's repeating reminders. The action "UpdateWiederholungen", which
 * midnightWaiter sends, first clears the shown-today flag of the reminders returned by the day
 * query with last argument 1. It then runs the same scheduling that "SetWiederholenAlarm" runs
 * alone. That scheduling gives each row of the day query with last argument 0 an alarm at today's
 * date with the row's hour and minute, through ReminderDatabase.setAlarm. The wake lock field
 * spans the handling and is released in onDestroy.
 */
package drarinix.freereminder.recall.meldeservice.wiederholungen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.util.Log;

import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SetRepeatingAlarms extends IntentService {

    private ReminderDatabase alarmDatabase;
    private AccountManager settings;

    /**
     * Reused for every row and reset to the current time before each alarm time is set.
     */
    private Calendar calendar;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    public SetRepeatingAlarms() {
        super("drarinixIntentServiceSetRepeating");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Errors while getting the wake lock are ignored, so the work runs without it.
            powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);

            // A lock of an earlier intent is released here, so only this intent's lock is left for onDestroy.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivityRepeating");

            if (wakeLock != null) wakeLock.acquire();
        } catch (Exception e) {
        }

        calendar = new GregorianCalendar();

        alarmDatabase = new ReminderDatabase(getApplicationContext());
        settings = new AccountManager(getApplicationContext());

        // For any other action the database and settings are created but nothing else happens.
        if (intent.getAction().equals("UpdateWiederholungen")) {
            Log.i(this.getClass().getName(), "Action: ReupdateWiederholungen");

            updateRepeatingAlarms();

        } else if (intent.getAction().equals("SetWiederholenAlarm")) {
            Log.i(this.getClass().getName(), "Action: Normal Action - update all wiederholungen");

            setRepeatingAlarms();
        }
    }

    private void updateRepeatingAlarms() {

        Calendar oCalendar = new GregorianCalendar();
        oCalendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar's weekday runs from 1 for Sunday to 7 for Saturday. The reset pass passes 1 as
        // the last argument; scheduling passes 0.
        Cursor mCursor = alarmDatabase.getRepeatingRemindersForDay(settings.getUsername(), oCalendar.get(Calendar.DAY_OF_WEEK), 1);

        List<Reminder> mReminderList = new ReminderCursorReader(getApplicationContext(), settings.getUsername()).readReminders(mCursor);

        for (int i = 0; i < mReminderList.size(); i++) {
            try {

                // The flags are reset before setRepeatingAlarms runs, so they are cleared by the
                // time the alarms are armed.
                alarmDatabase.setShownToday(settings.getUsername(), mReminderList.get(i).getId(), mReminderList.get(i).getTime(), false);
                Log.i(this.getClass().getName(), "Wiederholungen: Setzte isShown auf false");
                Log.i(this.getClass().getName(), "Cursor: " + i);

            } catch (IndexOutOfBoundsException e) {
            }
        }


        mCursor.close();

        setRepeatingAlarms();
    }

    private void setRepeatingAlarms() {

        Calendar oCalendar = new GregorianCalendar();
        oCalendar.setTimeInMillis(System.currentTimeMillis());
        Cursor mCursor = alarmDatabase.getRepeatingRemindersForDay(settings.getUsername(), oCalendar.get(Calendar.DAY_OF_WEEK), 0);

        mCursor.moveToFirst();

        for (int i = 0; i < mCursor.getCount(); i++) {
            try {
                // A row with Ablauf_Stunden 7 and Ablauf_Minuten 30 gives today at 07:30:00 with
                // the current milliseconds, even if that time has already passed today.
                this.calendar.setTimeInMillis(System.currentTimeMillis());
                this.calendar.set(Calendar.HOUR_OF_DAY, mCursor.getInt(mCursor.getColumnIndex("Ablauf_Stunden")));
                this.calendar.set(Calendar.MINUTE, mCursor.getInt(mCursor.getColumnIndex("Ablauf_Minuten")));
                this.calendar.set(Calendar.SECOND, 0);

                alarmDatabase.setAlarm(calendar.getTimeInMillis(), mCursor.getInt(mCursor.getColumnIndex("ID")),
                        new AlarmReceiver(), 0L);
                mCursor.moveToNext();
            } catch (IndexOutOfBoundsException e) {
            }
        }

        mCursor.close();

    }

    /**
     * Releases the lock of the last handled intent; any earlier one was released when the next
     * intent arrived.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
    }

}

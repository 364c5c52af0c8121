/*
 * Delivers the reminders due at the current time, one queued intent at a time on a worker thread,
 * under a partial wake lock. For each intent it loads the user's settings, handles repeating
 * reminders due now and then one-off reminders due now. In each pass, when two or more reminders
 * are read, the type 1 alarms among them are gathered into one combined reminder. Alarms open
 * AlarmActivity and the others become notifications. One-off reminders are deleted, archived first
 * if enabled, while repeating ones are only marked shown today. onDestroy frees this service's own
 * lock as well as the wakeful lock from startWakefulService.
 */
package drarinix.freereminder.recall.meldeservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.time.AlarmDayInfo;
import drarinix.freereminder.recall.hauptdateien.MainActivity;
import drarinix.freereminder.recall.meldeservice.alarm.AlarmActivity;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Zeigt die fälligen Erinnerungen als Alarm oder Benachrichtigung an
 */
public class SynchMen extends IntentService {

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private String username;
    private ReminderDatabase database;

    /**
     * Vibration pattern in milliseconds, alternating pause and vibration: wait 100, vibrate 2000,
     * pause 500, vibrate 2000. It is set to null when vibration is disabled, so setVibrate then
     * adds none.
     */
    long[] pattern = {100,2000,500,2000};
    private AccountManager userSettings;
    private AlarmDayInfo dateTimeSettings;

    public int cursorCount = 0;
    private Intent intent;


    public SynchMen() {
        super("SynchMenDoWork");
    }

    @Override
    protected void onHandleIntent(Intent i) {

        powerManager = (PowerManager) getApplication().getSystemService(POWER_SERVICE);
        // A lock of an earlier intent is released here, so only this intent's lock is left for onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // The lock made here is the one onDestroy releases, and it is held across both checks.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");

        try{
            // The intent is kept so that onDestroy can complete it, which releases the wake lock
            // startWakefulService took for it.
            intent = i;
            if(wakeLock != null){
                wakeLock.acquire();
                Log.i(getClass().getName(), "Lock aquired");
            }
        } catch (Exception e){}

        Log.i("RCService: ", "Service started.");

        userSettings = new AccountManager(getApplicationContext());
        username = userSettings.getUsername();
        database = new ReminderDatabase(getApplicationContext());
        dateTimeSettings = new AlarmDayInfo(getApplicationContext(), username);

        Log.i(getClass().getName(), "SynchMen started.");

        // Vibration is decided per intent by nulling the pattern that showNotification later
        // passes to setVibrate.
        if(!userSettings.isVibrationEnabled())
            pattern = null;

        // checkReminders ends by calling database.close(), so the repeating check, which also
        // queries the database, has to run first.
        checkRepeatingReminders();
        checkReminders();
    }

    /**
     * Action: checkErinnerungenData()
     */
    public void checkReminders() {
        Log.i(getClass().getName(), "checkErinnerungenData()");

        // Uses the date and time from AlarmDayInfo; the time is still compared again for each
        // reminder in the delivery loop below.
        Cursor cursor = database.getReminderForTime(username, dateTimeSettings.getDate(), dateTimeSettings.getTime());
        cursor.moveToFirst();
        Log.i(getClass().getName(), "Erinnerungen: " + cursor.getCount());
        Log.i(getClass().getName(), "Datum: " + dateTimeSettings.getDate());
        Log.i(getClass().getName(), "Uhrzeit: " + dateTimeSettings.getTime());
        Log.i(getClass().getName(), "Username: " + username);
        ReminderCursorReader reader = new ReminderCursorReader(getApplicationContext(), username);

        List<Reminder> reminders = reader.readReminders(cursor);

        //Reminders zusammenfassen
        if(reminders.size() >= 2) {

            List<Reminder> toRemove = new ArrayList<>();

            //Filter
            Iterator<Reminder> iterator = reminders.iterator();

            while (iterator.hasNext()) {
                Reminder reminder = iterator.next();
                // Type 1 marks an alarm, as the delivery loop shows. With reminders A (alarm), B
                // (alarm) and C (notification), the list keeps C and gains one merged entry titled
                // "A\nB\n".
                if (reminder.getType() == 1) {
                    toRemove.add(reminder);
                    iterator.remove();
                }
            }
            //Zusammenfassen
            String title = "";
            String details = "";
            int ignoreRingMode = 0;
            for(Reminder reminder : toRemove){
                title += reminder.getTitle() + "\n";
                details += reminder.getDetails() + "\n";
                // The merged alarm keeps the sound flag of the last alarm collected, and each
                // original is deleted at once, so only the merged entry is shown.
                ignoreRingMode = reminder.getIgnoreSound();
                removeReminder(reminder);
            }
            //Neuen zusammengefassten Alarm erstellen
            if(!toRemove.isEmpty())
                reminders.add(new Reminder(title, "", details, ignoreRingMode, 1L, 1, 1, 1, dateTimeSettings.getDate(), dateTimeSettings.getWeekday(), dateTimeSettings.getTime(), 0, 0, 0, 0, 0, 0, 0, 0));
        }

        Iterator<Reminder> iterator = reminders.iterator();
        while (iterator.hasNext()) {
            try {
                Log.i("RCService: ", "Notification(true)");
                Log.i("RCService: ","CursorCount: " + reminders.size());

                // Only a reminder whose time equals the current time is delivered; the others are
                // left in the database untouched.
                Reminder reminder = iterator.next();

                // Nachsehen ob der aktuelle Zeitstempel derselbe wie der Erinnerungszeitstempel ist

                if(reminder.getTime() == dateTimeSettings.getTime()){

                    if (reminder.getType() == 1)
                        showAlarm(getApplicationContext(), reminder.getTitle(), reminder.getDetails(), reminder.getIgnoreSound());
                    else {
                        showNotification(getApplicationContext(), reminder.getTitle(), reminder.getDetails(), reminder.getSubject() + " - Recall");
                    }

                    // Archivieren
                    if (userSettings.isArchiveEnabled()) {
                        // The reminder is deleted in both branches; with archiving on, a copy goes
                        // to the archive first.
                        database.insertArchived(reminder);
                        removeReminder(reminder);
                    } else
                        removeReminder(reminder);
                }
            } catch(IndexOutOfBoundsException e) {
            }
        }
        cursor.close();
        // Closing here ends the database's use for this intent, so every step that touches it has
        // to come before.
        database.close();
    }

    /**
     * Erinnerungen die nicht mehr gespeichert werden sollen
     * @param reminder
     */
    private void removeReminder(Reminder reminder){
        // Used both for the originals of a merged alarm and for each delivered one-off reminder.
        database.deleteReminder(username, reminder.getTitle(), reminder.getTime(), reminder.getId());
    }

    private void checkRepeatingReminders() {

        Log.i(getClass().getName(), "checkErinnerungenDataWiederholen()");

        // The weekday is taken from the device clock at this moment, not from AlarmDayInfo.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //                                                                                   Sonntag == 1
        Cursor cursor = database.getRepeatingRemindersForDay(username, calendar.get(Calendar.DAY_OF_WEEK), 0);

        ReminderCursorReader reader = new ReminderCursorReader(getApplicationContext(), username);

        // The rows pass through applyRepeatRules before any merging, and shouldDeliver is checked
        // again for each reminder below.
        List<Reminder> reminders = reader.applyRepeatRules(reader.readReminders(cursor));

        // Erinnerungen zusammenfassen
        if(reminders.size() >= 2) {

            // This is the same merging as in checkReminders, except that only alarms due this minute
            // are merged, each is marked shown today, and the merged alarm is built with 1 in the
            // trailing fields instead of 0.
            List<Reminder> toRemove = new ArrayList<>();

            //Filter
            Iterator<Reminder> iterator = reminders.iterator();

            while (iterator.hasNext()) {
                Reminder reminder = iterator.next();
                // The repeating query selects by weekday, not by time, so an alarm that is not due
                // now stays in the list for the later check.
                if (reminder.getType() == 1 && reminder.getTime() == dateTimeSettings.getTime() && reader.shouldDeliver(reminder)) {
                    toRemove.add(reminder);
                    iterator.remove();
                }
            }
            //Zusammenfassen
            String title = "";
            String details = "";
            int ignoreRingMode = 0;
            for(Reminder reminder : toRemove){
                title += reminder.getTitle() + "\n";
                details += reminder.getDetails() + "\n";
                ignoreRingMode = reminder.getIgnoreSound();
                // Repeating reminders are never deleted here; marking each one shown today is the
                // only change the merge makes to the database.
                database.setShownToday(username, reminder.getId(), reminder.getTime(), true);
            }
            //Neuen zusammengefassten Alarm erstellen
            if(!toRemove.isEmpty())
                reminders.add(new Reminder(title, "", details, ignoreRingMode, 1L, 1, 1, 1, dateTimeSettings.getDate(), dateTimeSettings.getWeekday(), dateTimeSettings.getTime(), 1, 1, 1, 1, 1, 1, 1, 1));

        }

        Iterator<Reminder> iterator = reminders.iterator();
        while (iterator.hasNext()) {

            try {

                Reminder reminder = iterator.next();

                // The merged entry appended above goes through the same shouldDeliver and time
                // checks as every other reminder.
                if(reader.shouldDeliver(reminder)) {

                    Log.i("RCService: ", "Notification(true) WIEDERHOLUNG");
                    Log.i("RCService: ", "Cursor: " + cursorCount);

                    if (reminder.getTime() == dateTimeSettings.getTime()) {

                        //Identifizieren des Wiederholungstypen
                        if (reminder.getType() == 1)
                            showAlarm(getApplicationContext(), reminder.getTitle(), reminder.getDetails(), reminder.getIgnoreSound());
                        else {
                            showNotification(getApplicationContext(), reminder.getTitle(), reminder.getDetails(), reminder.getSubject() + " - Recall");
                        }

                        // Archivieren
                        if (userSettings.isArchiveEnabled()) {
                            database.insertArchived(reminder);
                        }

                        // Marked whether or not archiving is on; unlike in checkReminders, nothing
                        // is deleted.
                        database.setShownToday(username, reminder.getId(), reminder.getTime(), true);
                    }
                }
            } catch(IndexOutOfBoundsException e) {
                Log.i(getClass().getName(), "Wiederholen Fehler: " + e);
            }
        }
        cursor.close();
    }

    private void showAlarm(Context context, String title, String details, int ignoreRingMode){

        Intent alarmOnShot = new Intent(context, AlarmActivity.class);

        alarmOnShot.putExtra("putExtraIngnoreSound", ignoreRingMode);
        alarmOnShot.putExtra("putExtraAlarmTitle", title);
        alarmOnShot.putExtra("putExtraAlarmDetails", details);
        alarmOnShot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarmOnShot);
    }

    private void showNotification(Context context, String title, String details, String source){

        // nextInt(8999) + 1000 gives an id from 1000 to 9998, so reminders shown in the same run
        // usually get separate notifications instead of replacing one another.
        int random = new Random().nextInt(8999) + 1000;
        // Tapping opens MainActivity; with request code 0 and flags 0, every notification shares
        // the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, new Intent( context, MainActivity.class ), 0 );

        String notificationText;

        // Details "Page 4" with source "Math - Recall" give "Page 4, Math - Recall"; empty details
        // leave only the source.
        if(!details.isEmpty())
            notificationText = details + ", " + source;
        else
            notificationText = source;

        Notification noti = new NotificationCompat.Builder( context )
                .setContentTitle("Recall: " + title)
                .setContentText(notificationText)
                .setTicker(title)
                .setDefaults(userSettings.getNotificationSettings())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_noti_white_blue)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_calendar))
                .setSound(userSettings.getSoundUri())
                .setVibrate(pattern)
                .setLights(0xFF0000FF,1000,550)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText)).build();

        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;
        // The user's notification setting is ORed into the flags as well as passed to setDefaults,
        // so the auto-cancel and show-lights flags set just above stay set.
        noti.flags = userSettings.getNotificationSettings() | noti.flags;

        noti.priority = Notification.PRIORITY_HIGH;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        notificationManager.notify(random, noti );


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
        // Completes the wakeful start begun in FinalMessageService, releasing the lock that has
        // been held since before this service ran.
        AlarmReceiver.completeWakefulIntent(intent);
        Log.i(getClass().getName(), "Service wird zerst\u00f6rt");
    }
}

/*
 * Restores reminder state for the user name stored in AccountManager. Past one-time reminders and
 * today's already elapsed repeating reminders each get a missed notification. Each one is archived
 * when archiving is on and then has its status updated in the database. scheduleDailyCheck arms
 * one repeating alarm that broadcasts to SetDalyRepeatingBroadcast each day at 23:57. The
 * database, settings, cursor reader and day info are built once per instance and shared by all
 * methods.
 */
package drarinix.freereminder.recall.startuproutine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.time.AlarmDayInfo;
import drarinix.freereminder.recall.hauptdateien.MainActivity;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetDalyRepeatingBroadcast;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class ReminderRestorer {

    private ReminderDatabase database;
    private AlarmDayInfo dayInfo;
    private AccountManager settings;
    private ReminderCursorReader reminderReader;

    private Context context;

    public ReminderRestorer(Context context) {
        this.context = context;

        database = new ReminderDatabase(this.context);
        settings = new AccountManager(this.context);
        // The reader and day info are bound to the user name read once here, so a different
        // account needs a new instance.
        reminderReader = new ReminderCursorReader(context, settings.getUsername());
        dayInfo = new AlarmDayInfo(context, settings.getUsername());


        // This runs after the field initialiser of vibrationPattern, so the null set here is kept
        // and later passed to setVibrate.
        if (!settings.isVibrationEnabled()) {
            vibrationPattern = null;
        }

    }


    /**
     * Gibt den timestamp des Datums zurueck
     */
    private long parseTimestamp(String date, String time) {

        Calendar cal = new GregorianCalendar();
        // Date and time are joined with no separator, so the pattern expects dd.MM.yyyy directly
        // followed by HH:mm, and any other form throws ParseException.
        String dateTogether = date + time;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyyHH:mm");

        long timeInMillis;

        try {
            cal.setTime(sdf.parse(dateTogether));
            Log.i(getClass().getName(), "TestZeit: " + cal.getTimeInMillis());

            timeInMillis = cal.getTimeInMillis();

        } catch (ParseException pe) {
            Log.e(getClass().getName(), "getTimeAnddateTogether(): Konnte Datum nicht mit Uhrzeit vergleichen.");
            // A failed parse yields 0, which is earlier than any parsed time, so in
            // checkMissedReminders such a reminder compares as past.
            timeInMillis = 0;
        }

        return timeInMillis;
    }


    /**
     * Ueberprueft ob bereits Reminder verpasst wurden
     * und zeigt dem User dafuer eine Benachrichtigung an
     */
    public void checkMissedReminders() {

        // Only active one-time reminders of the current user are read here; repeating ones are
        // handled by scheduleTodayReminders.
        Cursor cursor = database.getActiveOneTimeReminders(settings.getUsername());

        Log.i(getClass().getName(), "Anzahl: " + cursor.getCount());

        ListIterator<Reminder> remIterator = reminderReader.readReminders(cursor).listIterator();

        while (remIterator.hasNext()) {

            Reminder reminder = remIterator.next();

            long reminderTimestamp = parseTimestamp(reminder.getDate(), reminder.getTimeLabel());
            // The current time is reparsed for each reminder from dayInfo's labels, so both sides
            // share the same minute resolution and default time zone.
            long currentTimestamp = parseTimestamp(dayInfo.getDate(), dayInfo.getCurrentTime());

            // The comparison is strict. For example, 09:59 against a current 10:00 counts as
            // missed, but 10:00 against 10:00 does not.
            if (reminderTimestamp < currentTimestamp) {
                Log.i(getClass().getName(), "Verpasste Erinnerung wurde gefunden.");
                showMissedNotification(context, reminder.getTitle(), reminder.getDetails(), reminder.getTimeLabel());

                if (settings.isArchiveEnabled()) {
                    database.insertArchived(reminder);
                    updateReminder(reminder);

                } else {
                    updateReminder(reminder);
                }
            }
        }

        cursor.close();
    }


    /**
     * Ueberprueft, ob es Reminder gibt, die am heutigen Tag ausgefuehrt werden muessen
     * oder schon ausgefuehrt haetten werden muessen
     */
    public void scheduleTodayReminders() {

        /**
         * Lese alle reminder mit denen der gewaehte Wochentag uebereinstimmt
         * gucke dann auf den Zeitpunkt und vergleiche mit dem aktuellwm Zeitpunkt
         * Wenn der Reminder erledigt sein soll, dann setzte die Erledigungsbool auf true
         */

        //Aktuelle Uhrzeit lesen
        Calendar cale = new GregorianCalendar();
        cale.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, and the value is passed unchanged to
        // the query.
        int weekDay = cale.get(Calendar.DAY_OF_WEEK);

        //Lese alle Reminder des Wochentags
        Cursor cursor = database.getRepeatingRemindersForDay(settings.getUsername(), weekDay, 0);
        // The list is read in full, so the cursor can be closed before the database writes in the
        // loop.
        List<Reminder> reminders = reminderReader.readReminders(cursor);
        cursor.close();

        //Iteriere durch die Liste
        for (Reminder reminder : reminders) {
            // The two getTime values are compared directly, so they must share a unit. Only
            // strictly earlier reminders count as elapsed and are flagged as shown today.
            if (reminder.getTime() < dayInfo.getTime()) {
                //wenn die alarmzeit des reminders schon vorbei ist
                showMissedNotification(context, reminder.getTitle(), reminder.getDetails(), reminder.getTimeLabel());

                if (settings.isArchiveEnabled()) {
                    database.insertArchived(reminder);
                }

                //aktualisiere die Reminder und den Erledigungsstatus
                database.setShownToday(settings.getUsername(), reminder.getId(), reminder.getTime(), true);
            }
        }

    }


    /**
     * Updated einen uebergebenen Reminder
     */

    private void updateReminder(Reminder reminder) {
        database.updateReminderStatus(settings.getUsername(), reminder.getTitle(), reminder.getTime(), reminder.getId(), 0);
    }


    /**
     * Vibrations Pattern
     */
    private long[] vibrationPattern = {100, 150, 100, 150};

    /**
     * Zeigt eine Benachrichtigung an, mit der Info,
     * dass der ausgewählte Reminder verpasst wurde
     */
    private void showMissedNotification(Context c, String Title, String description, String Zeit) {
        // nextInt(8999) yields 0 to 8998, so IDs fall between 1000 and 9998, and each missed
        // reminder normally gets its own notification instead of replacing the last one.
        int numId = new Random().nextInt(8999) + 1000;


        Intent i = new Intent(c, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(c, 0, i, 0);

        String text;
        // An empty description leaves only the time label; otherwise the two are joined, so Call
        // and 14:30 give "Call, 14:30".
        if (!description.isEmpty())
            text = description + ", " + Zeit;
        else
            text = Zeit;

        //Benachrichtigung fuer den verpassten Reminder bauen
        Notification mNotify = new NotificationCompat.Builder(context)
                .setContentTitle("Recall: " + context.getString(R.string.txt_missed_notification))
                .setTicker(Title)
                .setContentText(text + context.getString(R.string.txt_missed_notification_details))
                .setDefaults(settings.getNotificationSettings())
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.ic_notification_missed)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
                        R.mipmap.ic_notification_missed))
                .setSound(settings.getSoundUri())
                .setVibrate(vibrationPattern)
                .setLights(Color.BLUE, 1000, 550)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text + context.getString(R.string.txt_missed_notification_details)))
                .setAutoCancel(true)
                .build();

        // do some extra configuration here to ensure the flags are in the right state
        mNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_SHOW_LIGHTS lets the setLights values (blue, 1000 ms on, 550 ms off) take effect.
        mNotify.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotify.flags = settings.getNotificationSettings() | mNotify.flags;

        // Priority is set on the built notification itself, after build.
        mNotify.priority = Notification.PRIORITY_HIGH;


        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(numId, mNotify);

    }


    /**
     * Startet einen TaeglichenAlarm, der alle Tage um 23:57Uhr
     * SetDalyRepeatingBroadcast aufruft.
     */
    public void scheduleDailyCheck() {

        /***
         * Erstelle ein neues Calendar object
         * und setze dessen Uhrzeit auf 23:57Uhr
         */


        Calendar c = Calendar.getInstance();
        // Fields are cleared from milliseconds upward, and then hour 23 and minute 57 give
        // 23:57:00.000 today in the default time zone. The earlier minute of 0 is overwritten.
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 23);

        c.set(Calendar.MINUTE, 57);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.i(getClass().getName(), "VorzeitigesDatum: " + sdf.format(c.getTime()));

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent setIntent = new Intent(context, SetDalyRepeatingBroadcast.class);
        setIntent.setAction("drarinix.action.synchmen.setrepeating");
        // The fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent on every
        // call. AlarmManager therefore replaces the earlier daily alarm rather than adding a
        // second one, and both boot and time zone changes depend on this.
        PendingIntent setAlarm = PendingIntent.getBroadcast(context, 310306, setIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setRepeating starts at today's 23:57 and repeats every INTERVAL_DAY. RTC_WAKEUP ties it
        // to wall-clock time and wakes the device.
        Log.i(getClass().getName(), "Daily Check wurde gesetzt: " + c.getTimeInMillis());

        /***
         * Setze einen taeglichen
         * Alarm
         */
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, setAlarm);

    }

}

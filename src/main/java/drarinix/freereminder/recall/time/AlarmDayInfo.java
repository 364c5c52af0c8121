/*
 * Reads the device clock and formats the date and time the way the reminder database stores them.
 * It also counts the account's one-time reminders that are due today. Each getter reads the clock
 * anew, so two calls made across a minute or midnight change can disagree.
 */
package drarinix.freereminder.recall.time;

import android.content.Context;

import drarinix.freereminder.recall.ReminderDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Der heutige Tag und die aktuelle Uhrzeit, so wie die Datenbank sie speichert
 */
public class AlarmDayInfo {

    private Context context;
    private String account;

    public AlarmDayInfo(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    private String format(String pattern) {
        // Locale.GERMANY fixes the language of names, so getWeekday gives German day names such as
        // "Montag".
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(System.currentTimeMillis());
    }

    // "dd.MM.yyyy"
    public String getDate() {
        return format("dd.MM.yyyy");
    }

    // Stunde*100+Minute, 08:30 ist 830
    public int getTime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    }

    // "HH:mm"
    public String getCurrentTime() {
        return format("HH:mm");
    }

    public String getWeekday() {
        return format("EEEE");
    }

    /**
     * Anzahl der heute noch fälligen einmaligen Erinnerungen des Accounts
     */
    public String getSwipeCount() {
        ReminderDatabase database = new ReminderDatabase(context);
        // The database is opened for each call and closed before the count is returned as text.
        String count = "" + database.countDueReminders(account, getDate());
        database.close();
        return count;
    }
}

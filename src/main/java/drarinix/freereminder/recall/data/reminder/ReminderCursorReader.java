/*
 * Turns ReminderDatabase cursors into Reminder lists and filters those lists by weekday and start
 * time. Queries return different sets of columns, so every read looks up its column by name and
 * falls back to "" or 0 when the column is absent. The subject of every Reminder is the account
 * passed to the constructor.
 */
package drarinix.freereminder.recall.data.reminder;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Liest Erinnerungen aus den Cursorn der ReminderDatabase. Die Abfragen wählen verschiedene
 * Spalten aus; fehlende Spalten bleiben leer bzw. 0.
 */
public class ReminderCursorReader {

    private String account;

    public ReminderCursorReader(Context context, String account) {
        this.account = account;
    }

    public List<Reminder> readReminders(Cursor cursor) {
        List<Reminder> reminders = new ArrayList<>();
        // Rewinds to before the first row, so a cursor that was already moved is still read
        // completely.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            reminders.add(new Reminder(getString(cursor, "Titel"), account, getString(cursor, "Details"),
                    getInt(cursor, "Sound"), getLong(cursor, "Millis"), getInt(cursor, "ALARM_MODE"),
                    getInt(cursor, "ID"), getInt(cursor, "Active"), getString(cursor, "Timeout_Datum"),
                    getString(cursor, "Erstellt"), getInt(cursor, "Timeout_Uhrzeit"), getInt(cursor, "Wiederholen"),
                    getInt(cursor, "Montag"), getInt(cursor, "Dienstag"), getInt(cursor, "Mittwoch"),
                    getInt(cursor, "Donnerstag"), getInt(cursor, "Freitag"), getInt(cursor, "Samstag"),
                    getInt(cursor, "Sonntag")));
        }
        return reminders;
    }

    private String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Null values also become "", so the text fields of a Reminder built here are never null.
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private int getInt(Cursor cursor, String column) {
        // The cast truncates any value outside the int range.
        return (int) getLong(cursor, column);
    }

    private long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Only a missing column yields 0 here.
        return index < 0 ? 0 : cursor.getLong(index);
    }

    /**
     * Behält die Erinnerungen, die am heutigen Wochentag wiederholt werden
     */
    public List<Reminder> applyRepeatRules(List<Reminder> reminders) {
        List<Reminder> today = new ArrayList<>();
        for (Reminder reminder : reminders) {
            // Sunday comes first to match DAY_OF_WEEK, where Sunday is 1: on a Wednesday (4),
            // index 3 picks the Wednesday flag.
            int[] days = {reminder.getSunday(), reminder.getMonday(), reminder.getTuesday(), reminder.getWednesday(),
                    reminder.getThursday(), reminder.getFriday(), reminder.getSaturday()};
            if (reminder.getRepeat() == 1 && days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] == 1) {
                today.add(reminder);
            }
        }
        return today;
    }

    /**
     * Eine Erinnerung wird erst ab ihrem ersten Zeitpunkt (Millis) zugestellt
     */
    public boolean shouldDeliver(Reminder reminder) {
        // True once the stored first delivery time has been reached; a reminder with millis 0,
        // such as one read without a Millis column, always passes.
        return reminder.getMillis() <= System.currentTimeMillis();
    }
}

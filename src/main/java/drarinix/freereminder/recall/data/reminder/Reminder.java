/*
 * Holds one reminder row as read by ReminderCursorReader: texts, the millis of the first delivery,
 * mode flags, the packed time of day and seven weekday flags. Values are set once in the
 * constructor and only read afterwards.
 */
package drarinix.freereminder.recall.data.reminder;

import java.util.Locale;

/**
 * Eine Erinnerung, wie sie in den Tabellen Erinnerungen und Archiviert steht
 */
public class Reminder {

    /**
     * ReminderCursorReader fills subject with the account name rather than with a table column.
     */
    private String title, subject, details, date, created;
    private int ignoreSound, type, id, active, time, repeat;
    private long millis;
    /**
     * A day flag is 1 when a repeating reminder fires on that weekday; applyRepeatRules and
     * WeeklyFragment both compare against 1.
     */
    private int monday, tuesday, wednesday, thursday, friday, saturday, sunday;

    public Reminder(String title, String subject, String details, int ignoreSound, long millis, int type, int id, int active,
                    String date, String created, int time, int repeat, int monday, int tuesday, int wednesday,
                    int thursday, int friday, int saturday, int sunday) {
        this.title = title;
        this.subject = subject;
        this.details = details;
        this.ignoreSound = ignoreSound;
        this.millis = millis;
        this.type = type;
        this.id = id;
        this.active = active;
        this.date = date;
        this.created = created;
        this.time = time;
        this.repeat = repeat;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
    }

    public String getTitle() { return title; }
    public String getSubject() { return subject; }
    public String getDetails() { return details; }
    // Sound: 0 = lautlos
    public int getIgnoreSound() { return ignoreSound; }
    public long getMillis() { return millis; }
    // ALARM_MODE: 1 = Alarm, 0 = Benachrichtigung
    public int getType() { return type; }
    public int getId() { return id; }
    public String getDate() { return date; }
    public String getCreated() { return created; }
    // Timeout_Uhrzeit: Stunde*100+Minute
    public int getTime() { return time; }
    /**
     * A value of 1 marks a weekly reminder; WeeklyFragment and applyRepeatRules keep only
     * reminders with repeat 1.
     */
    public int getRepeat() { return repeat; }
    public int getMonday() { return monday; }
    public int getTuesday() { return tuesday; }
    public int getWednesday() { return wednesday; }
    public int getThursday() { return thursday; }
    public int getFriday() { return friday; }
    public int getSaturday() { return saturday; }
    public int getSunday() { return sunday; }

    // "HH:mm"
    public String getTimeLabel() {
        // Splits the packed time: 1430 gives 14 and 30 and shows "14:30", and 905 shows "09:05".
        // The fixed locale keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.GERMANY, "%02d:%02d", time / 100, time % 100);
    }
}

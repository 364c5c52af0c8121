/*
 * Stores user accounts, active reminders and archived reminders in one SQLite database, and turns
 * saved reminders into exact AlarmManager broadcasts. The creation methods read a Bundle from the
 * caller and insert a row into Erinnerungen. After that they save the AccountManager session,
 * schedule alarms with the generated ID as request code, and broadcast a widget update, in that
 * order. Query methods return open Cursors filtered by author and by the Active, Wiederholen and
 * ShownToday flags, and the caller owns them. Updates and deletes find a row by author together
 * with ID, Timeout_Uhrzeit and usually Titel, so callers must pass the values that were stored.
 * Passwords are kept as salted PBKDF2 strings, and plain values are rehashed at the next
 * successful login.
 */
package drarinix.freereminder.recall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;
import drarinix.freereminder.recall.meldeservice.PreAlarmReceiver;
import drarinix.freereminder.recall.time.AlarmDayInfo;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// Für jede Tätigkeit mit der Datenbank gibt es eine eigene Methode
public class ReminderDatabase extends SQLiteOpenHelper {

    /**
     * Used for toasts, string resources, the alarm service and widget broadcasts, so this helper
     * must live in a context that can show UI.
     */
    private Context context;
    /**
     * Supplies the author name written into every new row and is saved after each successful
     * reminder insert.
     */
    private AccountManager userSession;
    /**
     * Reset to the current time at the start of each save, so the creation date reflects the
     * moment of saving rather than the moment of construction.
     */
    private Calendar calendar;

    public ReminderDatabase(Context context) {
        // Version 1: SQLiteOpenHelper calls onCreate on the first open and onUpgrade only when
        // this number is raised.
        super(context, "ImportantInformationHa3k.db", null, 1);
        this.context = context;
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        userSession = new AccountManager(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Boolean values from ContentValues are stored as 1 or 0, which is why every query tests
        // flags with =1 or =0. Wiederholen=1 rows are driven by the weekday columns, and
        // Wiederholen=0 rows by Timeout_Datum and Timeout_Uhrzeit.
        db.execSQL("create table if not exists Erinnerungen (Autor TEXT, Titel TEXT, Details TEXT, ALARM_MODE BOOLEAN, Timeout_Uhrzeit INTEGER, Timeout_Datum TEXT, Active INTEGER, Ablauf_Stunden INTEGER, Ablauf_Minuten INTEGER, Sound BOOLEAN, Millis INTEGER, ID INTEGER, ShownToday BOOLEAN, Wiederholen BOOLEAN, Montag BOOLEAN, Dienstag BOOLEAN, Mittwoch BOOLEAN, Donnerstag BOOLEAN, Freitag BOOLEAN, Samstag BOOLEAN, Sonntag BOOLEAN,Erstellt TEXT)");
        // Archiviert repeats the column list of Erinnerungen exactly, so insertArchived can copy a
        // Reminder field by field.
        db.execSQL("create table if not exists Archiviert (Autor TEXT, Titel TEXT, Details TEXT, ALARM_MODE BOOLEAN, Timeout_Uhrzeit INTEGER, Timeout_Datum TEXT, Active INTEGER, Ablauf_Stunden INTEGER, Ablauf_Minuten INTEGER, Sound BOOLEAN, Millis INTEGER, ID INTEGER, ShownToday BOOLEAN, Wiederholen BOOLEAN, Montag BOOLEAN, Dienstag BOOLEAN, Mittwoch BOOLEAN, Donnerstag BOOLEAN, Freitag BOOLEAN, Samstag BOOLEAN, Sonntag BOOLEAN,Erstellt TEXT)");
        // The schema puts no unique constraint on username; only the lookup in registerAccount
        // keeps names distinct.
        db.execSQL("create table if not exists Accounts (username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all three tables without recreating them here, so raising the version discards
        // every account and reminder.
        db.execSQL("DROP TABLE IF EXISTS Accounts");
        db.execSQL("DROP TABLE IF EXISTS Erinnerungen");
        db.execSQL("DROP TABLE IF EXISTS Archiviert");
    }

    // Nur ein eindeutiger Benutzername darf vergeben werden
    public boolean registerAccount(String username, String password) {
        // Returns true only when the name was free and the insert succeeded. A duplicate name or a
        // failed insert shows a toast and returns false, and any exception inside the try also
        // leaves false.
        boolean success = false;

        ContentValues data = new ContentValues();
        data.put("username", username);
        // Hashed before the database is opened, with a fresh random salt, so two accounts with the
        // same password store different strings.
        data.put("password", hashPassword(password));

        SQLiteDatabase db = super.getWritableDatabase();
        try {
            // Parameter binding passes the name as a value; any matching row counts as a
            // duplicate, and the toast is shown before returning false.
            Cursor userExists = db.rawQuery("SELECT username FROM Accounts WHERE username=?", new String[]{username});
            if (userExists.getCount() >= 1) {
                Toast.makeText(this.context, this.context.getResources().getString(R.string.toast_AccountExistiertBereits), Toast.LENGTH_SHORT).show();
                db.close();
                userExists.close();
            } else {
                userExists.close();
                // insert returns -1 when SQLite rejects the row; any other value is the new row
                // id.
                if (db.insert("Accounts", null, data) == -1) {
                    //Wenn es zu einem Speicherfehler kommt...
                    Toast.makeText(this.context, "Speicherfehler(REGISTER)", Toast.LENGTH_LONG).show();
                    db.close();
                } else {
                    db.close();
                    success = true;
                }
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Compares the given password with the stored value for that username. A match returns true,
     * and a mismatch shows a toast and returns false.
     */
    public boolean checkPassword(String benutzername, String passwort) {
        boolean success = false;

        // Passwort des Benutzers im Cursor
        String password;

        SQLiteDatabase db = super.getWritableDatabase();

        Cursor passwortCursor = db.rawQuery("SELECT password FROM Accounts WHERE username=?", new String[]{benutzername});

        // Position auf die erste Zeile setzen
        passwortCursor.moveToFirst();

        // The first and only selected column is the stored password string.
        password = passwortCursor.getString(0);
        // Accounts saved before hashing still hold the plain password; it is hashed at their login
        boolean hashed = password.startsWith("pbkdf2:");
        // A stored value splits on ':' into [pbkdf2, salt, hash]. Base64 never contains ':', so
        // index 1 is always the salt. Rehashing the input with that salt rebuilds the whole
        // string, and it equals the stored one only for the same password.
        String given = hashed ? hashPassword(passwort, Base64.decode(password.split(":")[1], Base64.NO_WRAP)) : passwort;
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        // It compares the full strings, prefix and salt included.
        if (MessageDigest.isEqual(password.getBytes(), given.getBytes())) {
            passwortCursor.close();
            db.close();
            success = true;
            // Runs after this connection is closed; changePassword opens its own and replaces the
            // plain value with a new salted hash.
            if (!hashed) changePassword(benutzername, passwort);

        } else {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.toast_falschenPasswort), Toast.LENGTH_SHORT).show();
            passwortCursor.close();
            db.close();
        }

        return success;
    }

    // Passwords are stored only as a salted PBKDF2 hash: "pbkdf2:<salt>:<hash>", both Base64
    private static String hashPassword(String password) {
        // A 16-byte random salt Base64-encodes to 24 characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    private static String hashPassword(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives a 32-byte hash.
            // Changing any of these makes existing stored hashes fail to match.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // Length example: 7 for "pbkdf2:", 24 for the salt, 1 for the colon and 44 for the
            // hash, so 76 characters in all. NO_WRAP keeps line breaks out of the stored text.
            return "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception, so callers are not forced to handle an algorithm
            // that the platform lacks.
            throw new IllegalStateException(e);
        }
    }

    private void updateWidget() {
        Log.i("HHH: ", "Try to update Widget");
        // An explicit intent addressed to the widget provider class, carrying the update action it
        // filters on.
        Intent update = new Intent(context, drarinix.freereminder.recall.recallwidget.RecallTodoList.class);
        update.setAction("drarinix.widget.update");
        // Tells the widget that its list has content.
        update.putExtra("listviewempty", false);
        context.sendBroadcast(update);
    }

    public int generateId() {
        // Keeps the low 28 bits of the clock, so the result is always in 0..268435455 and never
        // negative. The same values come round again every 2^28 ms, about 74.6 hours.
        return (int) (System.currentTimeMillis() & 0xFFFFFFF);
    }

    // Die Meldung speichern...
    public boolean saveReminder(Bundle extras) {
        boolean success = false;
        // Sets the calendar field to now, so that Erstellt below is the save date.
        calendar.setTimeInMillis(System.currentTimeMillis());
        ContentValues erinnerungsdaten = new ContentValues();
        // Insert the Reminder-Data into the table ERINNERUNGEN
        erinnerungsdaten.put("Autor", userSession.getUsername());
        // Missing Bundle keys read as null for strings, 0 for ints and longs, and false for
        // booleans, and those defaults are stored as they are.
        erinnerungsdaten.put("Titel", extras.getString("BundleDataKeyAufgabeErstellenTitel"));
        erinnerungsdaten.put("Details", extras.getString("BundleDataKeyAufgabeErstellenDetails"));
        erinnerungsdaten.put("ALARM_MODE", extras.getBoolean("BundleKeyAlarmModes"));
        erinnerungsdaten.put("Timeout_Uhrzeit", extras.getInt("passedData_TimeKey"));
        erinnerungsdaten.put("Timeout_Datum", extras.getString("passedData_DateKey"));
        // Flag zum Anzeigen der Erinnerung setzen
        //1 für ja 0 für nein
        erinnerungsdaten.put("Active", 1);
        // Die zeitliche Distanz zum Starten des Alarmsystems hinzufügen
        // Gespeichert werden Stunden und Minuten
        erinnerungsdaten.put("Ablauf_Stunden", extras.getInt("passedData_timeKeyHours"));
        erinnerungsdaten.put("Ablauf_Minuten", extras.getInt("passedData_timeKeyMinutes"));
        erinnerungsdaten.put("Sound", extras.getBoolean("BundleKeySound"));
        // The execution time in epoch milliseconds from which the alarm time is computed after the
        // insert.
        erinnerungsdaten.put("Millis", extras.getLong("ExecutionTime"));
        // Add a time-based INT to identify the reminder in the REMINDERS-DATABASE
        erinnerungsdaten.put("ID", generateId());

        // Legt fest ob für diese Erinnerung bereits Alarme ausgelöst wurden
        erinnerungsdaten.put("ShownToday", 0);
        //Wiederholt sich die Erinnerung...also nur einmalig oder an bestimmten Wochentagen
        erinnerungsdaten.put("Wiederholen", 1);
        // Einträge für die Wochentage
        erinnerungsdaten.put("Montag", extras.getBoolean("passedDataMo"));
        erinnerungsdaten.put("Dienstag", extras.getBoolean("passedDataDi"));
        erinnerungsdaten.put("Mittwoch", extras.getBoolean("passedDataMi"));
        erinnerungsdaten.put("Donnerstag", extras.getBoolean("passedDataDo"));
        erinnerungsdaten.put("Freitag", extras.getBoolean("passedDataFr"));
        erinnerungsdaten.put("Samstag", extras.getBoolean("passedDataSa"));
        erinnerungsdaten.put("Sonntag", extras.getBoolean("passedDataSo"));

        // Two-digit day and month and a four-digit year, separated by dots, taken from the
        // calendar field reset above.
        DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date erstelltDatum = calendar.getTime();
        erinnerungsdaten.put("Erstellt",sdf.format(erstelltDatum));


        Log.i("(Autor)):", "" + userSession.getUsername());
        Log.i("(Titel):", "" + extras.getString("BundleDataKeyAufgabeErstellenTitel"));
        Log.i("(Details):", "" + extras.getString("BundleDataKeyAufgabeErstellenDetails"));
        Log.i("(TimeoutDate):", extras.getString("passedData_DateKey"));
        Log.i("(TimeoutTime):", "" + extras.getInt("passedData_TimeKey"));
        Log.i("(Flag):", "1");
        Log.i("(Angelegt):",""+sdf.format(erstelltDatum));

        SQLiteDatabase db = super.getWritableDatabase();
        // On -1 the database is only closed, and no alarm, session save or widget update happens.
        long status = db.insert("Erinnerungen", null, erinnerungsdaten);
        if (status == -1) {
            //Wenn es zu einem Speicherfehler kommt...
            db.close();
        } else {
            // The session is saved and the database closed before scheduling. The alarm then uses
            // the ID and Millis read back from the ContentValues, so its request code is the same
            // ID that was stored.
            userSession.save();
            db.close();
            // After the reminder was saved the alarms are scheduled
            scheduleWeekdayAlarms(erinnerungsdaten.getAsInteger("ID"),erinnerungsdaten.getAsLong("Millis"),extras.getBoolean("passedDataMo"),extras.getBoolean("passedDataDi"),extras.getBoolean("passedDataMi"),extras.getBoolean("passedDataDo"),extras.getBoolean("passedDataFr"),extras.getBoolean("passedDataSa"),extras.getBoolean("passedDataSo"));
            // Tells the widget to refresh only after the row and its alarm exist.
            updateWidget();
            success = true;
        }

        return success;
    }

    /**
     * Schedules at most one alarm: the one at millis, and only when the weekday of millis is among
     * the selected days. Example: millis on a Wednesday with only Monday selected schedules
     * nothing, while mittwoch=true schedules one AlarmReceiver alarm.
     */
    private void scheduleWeekdayAlarms(int id, long millis, boolean montag, boolean dienstag, boolean
            mittwoch, boolean donnerstag, boolean freitag, boolean samstag, boolean sonntag){
        Calendar alarm = new GregorianCalendar();
        alarm.setTimeInMillis(millis);
        alarm.set(Calendar.MILLISECOND,0);
        // DAY_OF_WEEK is read in the device's default time zone, so the weekday follows local
        // time.
        int intWeekDay = alarm.get(Calendar.DAY_OF_WEEK);
        switch (intWeekDay){
            case Calendar.SUNDAY:
                if(sonntag){
                    // The request code is the reminder ID, so a later setAlarm with the same ID
                    // and matching intent replaces this alarm instead of adding one.
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.MONDAY:
                if(montag){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.TUESDAY:
                if(dienstag){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.WEDNESDAY:
                if(mittwoch){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.THURSDAY:
                if(donnerstag){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.FRIDAY:
                if(freitag){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
            case Calendar.SATURDAY:
                if(samstag){
                    setAlarm(alarm.getTimeInMillis(),id,new AlarmReceiver(),System.currentTimeMillis());
                }
                break;
        }
    }

    /**
     * Copies a Reminder into Archiviert under the current session's author. It gets a new ID, not
     * the one it had in Erinnerungen, so archive deletes must use this new ID.
     */
    public boolean insertArchived(Reminder reminder){
        boolean success = false;
        ContentValues erinnerungsdaten = new ContentValues();
        // Insert the Reminder-Data into the table ARCHIVIERT
        erinnerungsdaten.put("Autor", userSession.getUsername());
        erinnerungsdaten.put("Titel", reminder.getTitle());
        erinnerungsdaten.put("Details", reminder.getDetails());
        // Reminder getters supply the values; Millis is not set, so archived rows leave that
        // column empty.
        erinnerungsdaten.put("ALARM_MODE", reminder.getType());
        erinnerungsdaten.put("Timeout_Uhrzeit", reminder.getTime());
        erinnerungsdaten.put("Timeout_Datum", reminder.getDate());
        // Flag zum Anzeigen der Erinnerung setzen
        //1 für ja 0 für nein
        erinnerungsdaten.put("Active", 0);
        // Gespeichert werden Stunden und Minuten
        erinnerungsdaten.put("Ablauf_Stunden", 0);
        erinnerungsdaten.put("Ablauf_Minuten", 0);
        // The Sound column receives reminder.getIgnoreSound().
        erinnerungsdaten.put("Sound", reminder.getIgnoreSound());
        // Add a time-based INT to identify the reminder in the REMINDERS-DATABASE
        erinnerungsdaten.put("ID", generateId());

        // Legt fest ob für diese Erinnerung bereits Alarme ausgelöst wurden
        erinnerungsdaten.put("ShownToday", 1);
        //Wiederholt sich die Erinnerung...also nur einmalig oder an bestimmten Wochentagen
        erinnerungsdaten.put("Wiederholen", reminder.getRepeat());

        erinnerungsdaten.put("Montag", reminder.getMonday());
        erinnerungsdaten.put("Dienstag", reminder.getTuesday());
        erinnerungsdaten.put("Mittwoch", reminder.getWednesday());
        erinnerungsdaten.put("Donnerstag", reminder.getThursday());
        erinnerungsdaten.put("Freitag", reminder.getFriday());
        erinnerungsdaten.put("Samstag", reminder.getSaturday());
        erinnerungsdaten.put("Sonntag", reminder.getSunday());

        // The original creation text is kept unchanged rather than set to today.
        erinnerungsdaten.put("Erstellt",reminder.getCreated());

        SQLiteDatabase db = super.getWritableDatabase();
        // Unlike the save methods, no session save or alarm follows; only the widget is refreshed
        // on success.
        long status = db.insert("Archiviert", null, erinnerungsdaten);
        if (status == -1) {
            //Wenn es zu einem Speicherfehler kommt...
            db.close();
        } else {
            db.close();
            updateWidget();
            success = true;
        }

        return success;
    }

    /**
     * Like saveReminder but for a single date. Wiederholen and all weekday flags are 0, so the
     * weekday queries never return this row, and exactly one alarm is scheduled after a successful
     * insert.
     */
    public boolean saveOneTimeReminder(Bundle extras) {
        boolean success = false;
        calendar.setTimeInMillis(System.currentTimeMillis());
        ContentValues erinnerungsdaten = new ContentValues();
        // Insert the Reminder-Data into the table ERINNERUNGEN
        erinnerungsdaten.put("Autor", userSession.getUsername());
        erinnerungsdaten.put("Titel", extras.getString("BundleDataKeyAufgabeErstellenTitel"));
        erinnerungsdaten.put("Details", extras.getString("BundleDataKeyAufgabeErstellenDetails"));
        erinnerungsdaten.put("ALARM_MODE", extras.getBoolean("BundleKeyAlarmModes"));
        erinnerungsdaten.put("Timeout_Uhrzeit", extras.getInt("passedData_TimeKey"));
        erinnerungsdaten.put("Timeout_Datum", extras.getString("passedData_DateKey"));
        // Flag zum Anzeigen der Erinnerung setzen
        //1 für ja 0 für nein
        erinnerungsdaten.put("Active", 1);
        // Die zeitliche Distanz zum Starten des Alarmsystems hinzufügen
        // Gespeichert werden Stunden und Minuten
        erinnerungsdaten.put("Ablauf_Stunden", extras.getInt("passedData_timeKeyHours"));
        erinnerungsdaten.put("Ablauf_Minuten", extras.getInt("passedData_timeKeyMinutes"));
        erinnerungsdaten.put("Sound", extras.getBoolean("BundleKeySound"));
        erinnerungsdaten.put("Millis", extras.getLong("ExecutionTime"));
        // Add a time-based INT to identify the reminder in the REMINDERS-DATABASE
        erinnerungsdaten.put("ID", generateId());

        // Legt fest ob für diese Erinnerung bereits Alarme ausgelöst wurden
        erinnerungsdaten.put("ShownToday", 0);
        //Wiederholt sich die Erinnerung...also nur einmalig oder an bestimmten Wochentagen
        erinnerungsdaten.put("Wiederholen", 0);

        // Für einmalige Alarme werden die Wochentage nicht gebraucht
        erinnerungsdaten.put("Montag", 0);
        // The weekday flags are written as explicit zeros, so queries that test them with =1 do
        // not match this row.
        erinnerungsdaten.put("Dienstag", 0);
        erinnerungsdaten.put("Mittwoch", 0);
        erinnerungsdaten.put("Donnerstag", 0);
        erinnerungsdaten.put("Freitag", 0);
        erinnerungsdaten.put("Samstag", 0);
        erinnerungsdaten.put("Sonntag", 0);



        // The creation date comes from AlarmDayInfo for the current user, not from the calendar
        // field.
        erinnerungsdaten.put("Erstellt",new AlarmDayInfo(this.context, userSession.getUsername()).getDate());


        Log.i("(Autor)):", "" + userSession.getUsername());
        Log.i("(Titel):", "" + extras.getString("BundleDataKeyAufgabeErstellenTitel"));
        Log.i("(Details):", "" + extras.getString("BundleDataKeyAufgabeErstellenDetails"));
        Log.i("(TimeoutDate):", extras.getString("passedData_DateKey"));
        Log.i("(TimeoutTime):", "" + extras.getInt("passedData_TimeKey"));
        Log.i("(Flag):", "1");

        SQLiteDatabase db = super.getWritableDatabase();
        // Same failure rule as saveReminder: -1 skips the session save, the alarm and the widget
        // update.
        long status = db.insert("Erinnerungen", null, erinnerungsdaten);
        if (status == -1) {
            //Wenn es zu einem Speicherfehler kommt...
            db.close();
        } else {
            // The session is saved before the single alarm is set, with the stored ID as request
            // code.
            userSession.save();
            db.close();
            // After the reminder was saved the alarm is scheduled
            setAlarm(erinnerungsdaten.getAsLong("Millis"), erinnerungsdaten.getAsInteger("ID"), new AlarmReceiver(), System.currentTimeMillis());
            updateWidget();
            success = true;
        }

        return success;
    }

    // Schedules an exact alarm for the receiver class of setBy
    public void setAlarm(long timeInMillis, int requestCode, Object setBy, long specificTime) {
        // Schedules an exact RTC_WAKEUP broadcast to the runtime class of setBy; the object passed
        // in serves only to name that class. requestCode identifies the PendingIntent, so equal
        // codes overwrite one another.
        Log.i(this.getClass().getName(), "SETTING ALARM WITH ID: " + requestCode);
        // get the class to set the alarm
        Class classToDisplay = setBy.getClass();
        Log.i(this.getClass().getName(), "CLASS TO DISPLAY: " + classToDisplay.getName());

        // A local calendar that hides the field of the same name, so the field's state is not
        // touched.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeInMillis);
        // Zeroing seconds and milliseconds rounds down to the minute. Example: 14:30:45.500
        // becomes 14:30:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(context, classToDisplay);
        // piID carries the reminder ID so the receiver can find the matching row.
        intent.putExtra("piID", requestCode);
        // The action is part of PendingIntent matching, so alarms set with the same code and this
        // action replace each other.
        intent.setAction("drarinix.action.synchmen.receiveAlarm");

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // The prealarm passes the given specific time...the real alarm passes the calendar-timeInMillis
        Calendar specificCalendar = new GregorianCalendar();
        // specificCalendar holds the trigger time. For PreAlarmReceiver and any other class it
        // stays at timeInMillis, seconds included.
        specificCalendar.setTimeInMillis(timeInMillis);
        // If we set a prealarm
        if (classToDisplay.equals(PreAlarmReceiver.class)) {
            // For a prealarm, ExtraTime is the specificTime given by the caller, not the trigger
            // time.
            intent.putExtra("ExtraTime", specificTime);
            // If we set a alarm
        } else if (classToDisplay.equals(AlarmReceiver.class)) {
            // For the main alarm, ExtraTime is the rounded minute of the reminder itself.
            intent.putExtra("ExtraTime", calendar.getTimeInMillis());
            // Go 3 min back in time
            specificCalendar.set(Calendar.SECOND, 0);
            specificCalendar.set(Calendar.MILLISECOND, 0);
            // The main alarm fires three minutes early. Example: timeInMillis 14:30:45 gives
            // ExtraTime 14:30:00 and a trigger at 14:27:00.
            specificCalendar.add(Calendar.MINUTE, -3);
            Log.i(this.getClass().getName(), "Specific Time: " + sdf.format(specificCalendar.getTimeInMillis()));
        }
        Log.i(this.getClass().getName(), "SpecificTime: " + sdf.format(specificTime));

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this code and replaces its
        // extras with the new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 23 the alarm also fires in Doze idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(this.getClass().getName(), "SDK: 23>=");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, specificCalendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(this.getClass().getName(), "SDK: 19 - 22");
            // API 19 to 22 use setExact; below API 19 neither branch runs and no alarm is set.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, specificCalendar.getTimeInMillis(), pendingIntent);

        }
    }

    /**
     * Counts the active one-time reminders of the user on passedDate whose Timeout_Uhrzeit is
     * later than the current time reported by AlarmDayInfo.
     */
    public int countDueReminders(String user, String passedDate) {
        int remindersBeforeShown = -1;
        try {
            Log.i("ErledigenDatum:", "" + passedDate);

            // The cursor already excludes repeating rows because of Wiederholen=0 in its query.
            Cursor cursor = this.getRemindersAfterTime(user, new AlarmDayInfo(this.context, user).getTime(), passedDate);
            ReminderCursorReader reader = new ReminderCursorReader(this.context, user);
            List<Reminder> liste = reader.readReminders(cursor);
            Log.i(this.getClass().getName(), "LISTSIZE" + liste.size());
            for (int i = 0; i < liste.size(); i++) {
                if (liste.get(i).getRepeat() == 1) {
                    Log.e(this.getClass().getName(), "Lösche erinnerung");
                    liste.remove(i);
                }
            }
            // The count after the loop is the result; -1 stays only when a step threw, so callers
            // can tell failure from zero reminders.
            remindersBeforeShown = liste.size();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Exception: " + e);
        }

        return remindersBeforeShown;
    }

    /**
     * Finds active one-time reminders whose date equals date and whose Timeout_Uhrzeit equals
     * timeout exactly. Returns null if the query throws.
     */
    public Cursor getReminderForTime(String user, String date, int timeout) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            // get all the credentials to show the reminders that has expired at this time and day
            daten = db.rawQuery("SELECT Sound, Millis, ID, Active, ALARM_MODE, Wiederholen, Montag, Dienstag, Mittwoch, Donnerstag, Freitag, Samstag, Sonntag, Titel, Details, Timeout_Datum, Timeout_Uhrzeit, Erstellt FROM Erinnerungen WHERE Autor=? AND Timeout_Datum=? AND Timeout_Uhrzeit=" + timeout + " AND Active=1 AND Wiederholen=0", new String[]{user, date});
        } catch (Exception e) {
        }
        // The caller owns the returned cursor and must close it.
        return daten;
    }

    /**
     * Uses a strict greater-than on Timeout_Uhrzeit, so a reminder exactly at time is not
     * included. Exceptions show a toast and return null.
     */
    public Cursor getRemindersAfterTime(String user, int time, String date) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT * FROM Erinnerungen WHERE Autor=? AND Active=1 AND Timeout_Uhrzeit>" + time + " AND Timeout_Datum=? AND Wiederholen=0", new String[]{user, date});
        } catch (Exception e) {
            Toast.makeText(context, "getErlLog.i(getClass().getName(), \"checkErinnerungenData()\");edigenDataForHandler(): " + e, Toast.LENGTH_LONG).show();
        }
        return daten;
    }

    // Get all the active one-time reminders
    public Cursor getActiveReminders(String user) {
        // Selects fewer columns than getActiveOneTimeReminders with the same filter; Autor, Sound
        // and the countdown columns are absent.
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT Millis, ID, Active, ALARM_MODE, Wiederholen, Montag, Dienstag, Mittwoch, Donnerstag, Freitag, Samstag, Sonntag, Titel, Details, Timeout_Datum, Timeout_Uhrzeit, Erstellt FROM Erinnerungen WHERE Autor=? AND Active=1 AND Wiederholen=0", new String[]{user});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * Repeating reminders not yet marked as shown. This query does not filter on Active, so
     * deactivated repeating rows are returned too.
     */
    public Cursor getRepeatingReminders(String user) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            // Unlike the weekday query, no day column is checked here.
            daten = db.rawQuery("SELECT * FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND ShownToday=0", new String[]{user});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * dow must be a Calendar.DAY_OF_WEEK constant and shownToday 0 or 1. Example: MONDAY with 0
     * returns active repeating rows with Montag=1 that have not fired today. There is no try, so
     * database errors reach the caller.
     */
    public Cursor getRepeatingRemindersForDay(String user, int dow, int shownToday) {
        Cursor daten = null;
        SQLiteDatabase db = super.getWritableDatabase();
        // Each case differs only in the weekday column it tests.
        switch (dow) {
            case Calendar.SUNDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Sonntag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.MONDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Montag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.TUESDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Dienstag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.WEDNESDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Mittwoch=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.THURSDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Donnerstag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.FRIDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Freitag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
            case Calendar.SATURDAY:
                daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=? AND Wiederholen=1 AND Samstag=1 AND ShownToday=" + shownToday + " AND Active=1", new String[]{user});
                break;
        }
        // Any dow outside SUNDAY..SATURDAY matches no case, so the result is null.
        return daten;
    }

    /**
     * Returns every row for that author and date, active or not, repeating or not. It is null on
     * an exception.
     */
    public Cursor getRemindersForDate(String user, String date) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT * FROM Erinnerungen WHERE Autor=? AND Timeout_Datum=?", new String[]{user, date});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * Archived rows for the user with the given Timeout_Datum; Active=0 matches every row from
     * insertArchived.
     */
    public Cursor getArchivedReminders(String user, String timeoutDate) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT ID, Sound, ALARM_MODE, Erstellt, Wiederholen, Titel, Details, Timeout_Uhrzeit, Timeout_Datum FROM Archiviert WHERE Autor=? AND Active=0 AND Timeout_Datum=?", new String[]{user, timeoutDate});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * ID, date and countdown hours and minutes of every active one-time reminder, enough to
     * rebuild a schedule.
     */
    public Cursor getReminderSchedule(String user) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT ID, Timeout_Datum, Ablauf_Stunden, Ablauf_Minuten FROM Erinnerungen WHERE Autor=? AND Active=1 AND Wiederholen=0", new String[]{user});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * Same filter as getActiveReminders but returns all columns.
     */
    public Cursor getActiveOneTimeReminders(String user) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT * FROM Erinnerungen WHERE Autor=? AND Active=1 AND Wiederholen=0", new String[]{user});
        } catch (Exception e) {
        }
        return daten;
    }

    /**
     * Every reminder row of the user, with no flag filter.
     */
    public Cursor getAllReminders(String user) {
        Cursor daten = null;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            daten = db.rawQuery("SELECT *  FROM Erinnerungen WHERE Autor=?", new String[]{user});
        } catch (Exception e) {
        }
        return daten;
    }

    // Sets the flag-value if an alarm for this reminder has fired
    public void setShownToday(String user, int requestCode, int timeoutTime, boolean status) {
        try {
            ContentValues values = new ContentValues();
            // The boolean is written as 1 or 0 so it matches the ShownToday=0 and =1 filters used
            // by the queries.
            if (status) {
                values.put("ShownToday", 1);
            } else {
                values.put("ShownToday", 0);
            }
            SQLiteDatabase db = this.getWritableDatabase();
            // The row must match author, ID and Timeout_Uhrzeit together; if nothing matches, no
            // row changes and nothing is reported.
            db.update("Erinnerungen", values, "Autor=? AND ID=" + requestCode + " AND Timeout_Uhrzeit=" + timeoutTime, new String[]{user});
        } catch (Exception e) {
        }
    }

    /**
     * Removes the account, then its archived rows, then its reminders, then clears the stored
     * session and refreshes the widget. Any exception shows a toast and returns false.
     */
    public boolean deleteAccount(String username) {
        boolean status = true;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            // All three deletes match on the author name, so only this user's rows go.
            db.delete("Accounts", "username=?", new String[]{username});
            db.delete("Archiviert", "Autor=?", new String[]{username});
            db.delete("Erinnerungen", "Autor=?", new String[]{username});
            // A new AccountManager is used, so the session store itself is cleared, not only this
            // helper's instance.
            new AccountManager(context).clear();
            updateWidget();
            db.close();
        } catch (Exception e) {
            Toast.makeText(this.context, "Delete Account: " + e, Toast.LENGTH_LONG).show();
            status = false;
        }
        return status;
    }

    /**
     * Stores a new salted hash; each call draws a new salt, so the stored string changes even when
     * the password is the same. Returns true whenever no exception occurs, even if no row matched.
     */
    public boolean changePassword(String username, String password) {
        boolean status = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("password", hashPassword(password));
            SQLiteDatabase db = super.getWritableDatabase();
            db.update("Accounts", cv, "username=?", new String[]{username});
            updateWidget();
            db.close();
        } catch (Exception e) {
            Toast.makeText(this.context, "Change Password: " + e, Toast.LENGTH_LONG).show();
            status = false;
        }
        return status;
    }

    /**
     * Removes the row matching author, title, ID and Timeout_Uhrzeit all at once. Returns true
     * when no exception occurs, whether or not a row was deleted.
     */
    public boolean deleteReminder(String username, String title, int timeoutTime, int id) {
        boolean status = false;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            db.delete("Erinnerungen", "Autor=? AND Titel=? AND ID=" + id + " AND Timeout_Uhrzeit=" + timeoutTime, new String[]{username, title});
            db.close();
            status = true;
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Exception: " + e);
        }
        return status;
    }

    // Markiert eine Erinnerung:
    //1 = ShownToday setzen
    //sonst = Erinnerung deaktivieren
    public boolean updateReminderStatus(String username, String title, int timeoutTime, int id, int shownToday) {
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Value 1 only marks the reminder as fired today. Any other value, for example 0, sets
            // Active=0, which removes it from every query that requires Active=1.
            if (shownToday == 1) {
                values.put("ShownToday", 1);
            } else {
                values.put("Active", 0);
            }
            // The update is limited to the row with this author, title, ID and time.
            db.update("Erinnerungen", values, "Autor=? AND Titel=? AND ID=" + id + " AND Timeout_Uhrzeit=" + timeoutTime, new String[]{username, title});
            db.close();
            return true;
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Exception: " + e);
        }
        return false;
    }

    // Diese Funktion löscht Meldungen aus der Datenbank
    public boolean deleteReminderByTime(String username, String title, int timeoutTime, int id) {
        boolean status = false;
        try {
            Log.i(this.getClass().getName(), "Lösche erinnerung...");
            Log.i(this.getClass().getName(), "Benutzername: " + username);
            Log.i(this.getClass().getName(), "Titel: " + title);
            Log.i(this.getClass().getName(), "Ablaufuhrzeit: " + timeoutTime);
            SQLiteDatabase db = super.getWritableDatabase();
            // Same conditions as deleteReminder, in a different order, with logging before the
            // delete.
            db.delete("Erinnerungen", "Autor=? AND Titel=? AND Timeout_Uhrzeit=" + timeoutTime + " AND ID=" + id, new String[]{username, title});
            db.close();
            status = true;
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Exception: " + e);
        }
        return status;
    }


    /**
     * Deletes an archived row by author, title and the archive ID assigned in insertArchived.
     */
    public boolean deleteArchived(String user, String title, int id) {
        boolean status = false;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            db.delete("Archiviert", "Autor=? AND Titel=? AND ID=" + id + " AND Active=0", new String[]{user, title});
            db.close();
            status = true;
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Exception: " + e);
        }
        return status;
    }

    /**
     * Same filter as deleteArchived, only with the conditions in another order.
     */
    public boolean deleteArchivedById(String user, String title, int id) {
        boolean status = false;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            db.delete("Archiviert", "Autor=? AND Titel=? AND Active=0 AND ID=" + id, new String[]{user, title});
            db.close();
            status = true;
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Exception: " + e);
        }
        return status;
    }

    /**
     * Changes only sound, alarm mode and the weekday flags. message is matched against Titel, and
     * the title, time and ID stay as they are, so the row keeps its identity. No alarm is
     * rescheduled here.
     */
    public boolean updateReminder(String user, String message, boolean sound, boolean alarmMode, int id, int timeoutTime, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        boolean status = false;
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Sound", sound);
            values.put("ALARM_MODE", alarmMode);
            values.put("Montag", monday);
            values.put("Dienstag", tuesday);
            values.put("Mittwoch", wednesday);
            values.put("Donnerstag", thursday);
            values.put("Freitag", friday);
            values.put("Samstag", saturday);
            values.put("Sonntag", sunday);
            // The row is found by author, title, time and ID; if none matches, nothing changes and
            // true is still returned.
            db.update("Erinnerungen", values, "Autor=? AND Titel=? AND Timeout_Uhrzeit=" + timeoutTime + " AND ID=" + id, new String[]{user, message});
            db.close();
            status = true;
        } catch (Exception e) {
            Toast.makeText(this.context, "Exception: " + e, Toast.LENGTH_LONG).show();
            status = false;
        }
        return status;
    }
}

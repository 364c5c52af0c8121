/*
 * Form and list for one account's one-time reminders, and the base class of WeeklyFragment. The
 * save button runs saveReminder, which parses the time and the day, packs the values into a
 * Bundle, hands it to store and reloads through showReminders. The protected hooks
 * getExecutionDay, store, loadReminders and describe are what a subclass overrides to change the
 * chosen day, how it is saved, which reminders are listed and how rows read. showReminders keeps
 * reminders and adapter rows in the same order, so list positions index reminders.
 */
package drarinix.freereminder.recall.reminders.list;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.data.reminder.ReminderCursorReader;
import drarinix.freereminder.recall.settings.AccountManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Erstellt einmalige Erinnerungen und listet die aktiven Erinnerungen des Accounts
 */
public class ReminderFragment extends Fragment {

    /**
     * Fields are protected because WeeklyFragment uses the views and data after calling this
     * onCreateView.
     */
    protected String account;
    protected ReminderDatabase database;
    protected ReminderCursorReader reader;
    protected View view;
    protected EditText titleInput, detailsInput, dateInput, timeInput;
    protected CheckBox alarmBox, soundBox;
    protected ListView listView;
    protected List<Reminder> reminders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        view = inflater.inflate(R.layout.fragment_reminder, container, false);
        // Taken from the fragment arguments when there are any, otherwise the username of the
        // selected account.
        account = getArguments() != null ? getArguments().getString("loggedAccountInSQL") : new AccountManager(getActivity()).getUsername();
        database = new ReminderDatabase(getActivity());
        reader = new ReminderCursorReader(getActivity(), account);
        titleInput = view.findViewById(R.id.editTextTitel);
        detailsInput = view.findViewById(R.id.editTextDetails);
        dateInput = view.findViewById(R.id.editTextDatum);
        timeInput = view.findViewById(R.id.editTextUhrzeit);
        alarmBox = view.findViewById(R.id.checkBoxAlarm);
        soundBox = view.findViewById(R.id.checkBoxSound);
        listView = view.findViewById(R.id.listViewErinnerungen);
        // The weekday check boxes belong to the weekly form; WeeklyFragment makes them visible
        // again.
        view.findViewById(R.id.layoutWochentage).setVisibility(View.GONE);
        view.findViewById(R.id.buttonSpeichern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminder();
            }
        });
        // Langes Drücken löscht die Erinnerung
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Reminder reminder = reminders.get(position);
                // Deletes by the title, packed time and id of the reminder at that position, then
                // reloads the list.
                database.deleteReminderByTime(account, reminder.getTitle(), reminder.getTime(), reminder.getId());
                showReminders();
                return true;
            }
        });
        showReminders();
        return view;
    }

    /**
     * Liest das Formular in das Bundle, das die ReminderDatabase liest
     */
    private void saveReminder() {
        // Stays null on any invalid input, which the check after the try turns into a message.
        Calendar execution = null;
        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // Non-lenient parsing rejects values such as 25:00 or 12:75 instead of rolling them
            // over; an unparseable time throws and skips the rest of the block.
            timeFormat.setLenient(false);
            Calendar time = Calendar.getInstance();
            time.setTime(timeFormat.parse(timeInput.getText().toString()));
            // An empty title leaves execution null, so no day is computed.
            if (!titleInput.getText().toString().isEmpty()) {
                execution = getExecutionDay();
            }
            if (execution != null) {
                // Only the hour and minute come from the parsed time; the day comes from
                // getExecutionDay, and seconds and milliseconds are zeroed so the stored millis
                // fall exactly on the minute.
                execution.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                execution.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                execution.set(Calendar.SECOND, 0);
                execution.set(Calendar.MILLISECOND, 0);
            }
        } catch (ParseException e) {
        }
        if (execution == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_BitteFelderAusfullen), Toast.LENGTH_SHORT).show();
            return;
        }
        // These keys must match the names that the database save methods read from the Bundle.
        Bundle extras = new Bundle();
        extras.putString("BundleDataKeyAufgabeErstellenTitel", titleInput.getText().toString());
        extras.putString("BundleDataKeyAufgabeErstellenDetails", detailsInput.getText().toString());
        extras.putBoolean("BundleKeyAlarmModes", alarmBox.isChecked());
        extras.putBoolean("BundleKeySound", soundBox.isChecked());
        extras.putString("passedData_DateKey", new SimpleDateFormat("dd.MM.yyyy").format(execution.getTime()));
        // Packed the same way as Reminder.getTime: 14:30 becomes 14 * 100 + 30 = 1430.
        extras.putInt("passedData_TimeKey", execution.get(Calendar.HOUR_OF_DAY) * 100 + execution.get(Calendar.MINUTE));
        extras.putInt("passedData_timeKeyHours", execution.get(Calendar.HOUR_OF_DAY));
        extras.putInt("passedData_timeKeyMinutes", execution.get(Calendar.MINUTE));
        // The full moment in milliseconds, built from the chosen day and time above.
        extras.putLong("ExecutionTime", execution.getTimeInMillis());
        // After a successful save only the title and details are cleared; the date and time fields
        // keep their text.
        if (store(extras)) {
            titleInput.setText("");
            detailsInput.setText("");
            showReminders();
        }
    }

    /**
     * Der Tag der Erinnerung, null wenn das Datum nicht stimmt
     */
    protected Calendar getExecutionDay() throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // Non-lenient parsing rejects day 32 or month 13; an invalid or empty date throws
        // ParseException, which saveReminder catches.
        dateFormat.setLenient(false);
        Calendar day = Calendar.getInstance();
        // The parsed date starts at midnight; saveReminder then sets the hour and minute.
        day.setTime(dateFormat.parse(dateInput.getText().toString()));
        return day;
    }

    protected boolean store(Bundle extras) {
        // Returns whether the database accepted the reminder; saveReminder clears the form only on
        // true.
        return database.saveOneTimeReminder(extras);
    }

    protected List<Reminder> loadReminders() {
        // Lists only the account's active one-time reminders.
        return read(database.getActiveOneTimeReminders(account));
    }

    protected List<Reminder> read(Cursor cursor) {
        List<Reminder> list = reader.readReminders(cursor);
        // Closes the cursor after reading, so callers never have to.
        cursor.close();
        return list;
    }

    protected String describe(Reminder reminder) {
        // Row layout: the stored date, "HH:mm", two spaces and the title, then the details on a
        // second line.
        return reminder.getDate() + " " + reminder.getTimeLabel() + "  " + reminder.getTitle() + "\n" + reminder.getDetails();
    }

    protected void showReminders() {
        reminders = loadReminders();
        List<String> rows = new ArrayList<>();
        for (Reminder reminder : reminders) {
            rows.add(describe(reminder));
        }
        // A new adapter on every reload; reminders was replaced just before, so positions match
        // the rows.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}

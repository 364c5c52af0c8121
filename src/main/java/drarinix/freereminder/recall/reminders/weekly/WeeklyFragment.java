/*
 * Turns the one-time reminder form into a weekly one: the date field is hidden, seven day boxes
 * choose the weekdays, and tapping a row loads that reminder for editing. It overrides the hooks
 * of ReminderFragment: the first day is the next checked weekday, saving inserts or updates
 * depending on editedReminder, and the list shows only reminders with repeat 1 together with their
 * day names. The day arrays and the days helper all run Monday to Sunday, so one index means the
 * same weekday everywhere.
 */
package drarinix.freereminder.recall.reminders.weekly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.data.reminder.Reminder;
import drarinix.freereminder.recall.reminders.list.ReminderFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Erstellt, ändert und listet die wöchentlichen Erinnerungen des Accounts
 */
public class WeeklyFragment extends ReminderFragment {

    // Montag bis Sonntag, wie die Spalten der Datenbank
    private static final String[] DAY_KEYS = {"passedDataMo", "passedDataDi", "passedDataMi", "passedDataDo", "passedDataFr", "passedDataSa", "passedDataSo"};
    private static final int[] DAY_BOXES = {R.id.checkBoxMo, R.id.checkBoxDi, R.id.checkBoxMi, R.id.checkBoxDo, R.id.checkBoxFr, R.id.checkBoxSa, R.id.checkBoxSo};
    private static final String[] DAY_NAMES = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    /**
     * Filled in onCreateView once the layout exists; getExecutionDay and store read them.
     */
    private CheckBox[] dayBoxes = new CheckBox[7];
    // Die Erinnerung, die gerade geändert wird
    private Reminder editedReminder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The base method inflates the layout, sets all shared fields and installs the save and
        // long-press delete listeners, so it must run first.
        super.onCreateView(inflater, container, b);
        view.findViewById(R.id.layoutWochentage).setVisibility(View.VISIBLE);
        dateInput.setVisibility(View.GONE);
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = view.findViewById(DAY_BOXES[i]);
        }
        // Antippen lädt die Erinnerung zum Ändern in das Formular
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Remembered so that the next save updates this reminder instead of adding a new
                // one.
                editedReminder = reminders.get(position);
                titleInput.setText(editedReminder.getTitle());
                detailsInput.setText(editedReminder.getDetails());
                timeInput.setText(editedReminder.getTimeLabel());
                alarmBox.setChecked(editedReminder.getType() == 1);
                // The sound box is checked when the stored value is 1.
                soundBox.setChecked(editedReminder.getIgnoreSound() == 1);
                int[] days = days(editedReminder);
                for (int i = 0; i < 7; i++) {
                    dayBoxes[i].setChecked(days[i] == 1);
                }
            }
        });
        return view;
    }

    private static int[] days(Reminder reminder) {
        return new int[]{reminder.getMonday(), reminder.getTuesday(), reminder.getWednesday(), reminder.getThursday(),
                reminder.getFriday(), reminder.getSaturday(), reminder.getSunday()};
    }

    /**
     * Der nächste gewählte Wochentag ab heute, null wenn keiner gewählt ist
     */
    @Override
    protected Calendar getExecutionDay() {
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            // DAY_OF_WEEK: Sonntag = 1, Montag = 2
            if (dayBoxes[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7].isChecked()) {
                return day;
            }
            day.add(Calendar.DATE, 1);
        }
        // Seven days without a checked box means no box is checked at all; saveReminder then shows
        // its fill-in message.
        return null;
    }

    @Override
    protected boolean store(Bundle extras) {
        for (int i = 0; i < 7; i++) {
            // The day flags are added on both paths; the insert path passes them to the database
            // in the Bundle.
            extras.putBoolean(DAY_KEYS[i], dayBoxes[i].isChecked());
        }
        if (editedReminder == null) {
            // Nothing is being edited, so a new weekly reminder is inserted from the Bundle.
            return database.saveReminder(extras);
        }
        // Passes the edited reminder's stored title, id and time together with the current sound
        // and alarm boxes and the day boxes in Monday-to-Sunday order.
        boolean updated = database.updateReminder(account, editedReminder.getTitle(), soundBox.isChecked(), alarmBox.isChecked(),
                editedReminder.getId(), editedReminder.getTime(), dayBoxes[0].isChecked(), dayBoxes[1].isChecked(),
                dayBoxes[2].isChecked(), dayBoxes[3].isChecked(), dayBoxes[4].isChecked(), dayBoxes[5].isChecked(), dayBoxes[6].isChecked());
        // Cleared whatever the result, so the following save inserts again.
        editedReminder = null;
        return updated;
    }

    @Override
    protected List<Reminder> loadReminders() {
        List<Reminder> weekly = new ArrayList<>();
        // Reads all of the account's reminders and keeps those with repeat 1.
        for (Reminder reminder : read(database.getAllReminders(account))) {
            if (reminder.getRepeat() == 1) {
                weekly.add(reminder);
            }
        }
        return weekly;
    }

    @Override
    protected String describe(Reminder reminder) {
        String text = reminder.getTimeLabel() + "  " + reminder.getTitle() + "\n";
        int[] days = days(reminder);
        for (int i = 0; i < 7; i++) {
            if (days[i] == 1) {
                // With the Monday and Wednesday flags set, the row ends in "Mo Mi ".
                text += DAY_NAMES[i] + " ";
            }
        }
        return text;
    }
}

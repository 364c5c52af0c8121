/*
 * Tests the one-time reminder form on the main board of a logged-in test account. enter fills
 * every field and presses save, and rows reads the list adapter back as one string; both are
 * public static so other test classes reuse them. The tests expect a valid save to be listed and
 * to get an AlarmReceiver alarm. A broken form must raise only the fill-in toast, and a long press
 * must remove the row from both the list and the database.
 */
package drarinix.freereminder.recall.reminders;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.hauptdateien.HauptBoard;
import drarinix.freereminder.recall.hauptdateien.HauptBoardTest;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class OneTimeReminderTest {

    /** Fills the reminder screen's form and saves it. */
    public static void enter(HauptBoard board, String title, String details, String date, String time, boolean alarm) {
        ((TextView) board.findViewById(R.id.editTextTitel)).setText(title);
        ((TextView) board.findViewById(R.id.editTextDetails)).setText(details);
        ((TextView) board.findViewById(R.id.editTextDatum)).setText(date);
        ((TextView) board.findViewById(R.id.editTextUhrzeit)).setText(time);
        ((CheckBox) board.findViewById(R.id.checkBoxAlarm)).setChecked(alarm);
        board.findViewById(R.id.buttonSpeichern).performClick();
    }

    public static String rows(HauptBoard board) {
        ListView list = (ListView) board.findViewById(R.id.listViewErinnerungen);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is followed by a bar, so an empty list gives "" and a single row X gives
            // "X|"; the asserts compare the whole string.
            rows += list.getAdapter().getItem(i) + "|";
        }
        return rows;
    }

    private HauptBoard board() {
        AppHost.account("anna", "geheim");
        return HauptBoardTest.board("anna");
    }

    private String tomorrow() {
        return new SimpleDateFormat("dd.MM.yyyy").format(AppHost.at(1, 0, 0));
    }

    @Test
    public void savedReminderIsListedAndItsAlarmSet() {
        HauptBoard board = board();
        enter(board, "Zahnarzt", "Kontrolle", tomorrow(), "10:05", false);
        assertEquals(tomorrow() + " 10:05  Zahnarzt\nKontrolle|", rows(board));
        // the alarm wakes three minutes ahead
        assertEquals(AppHost.at(1, 10, 2), AppHost.alarmsFor(AlarmReceiver.class).get(0).triggerAtTime);
    }

    @Test
    public void missingTitleOrBadDateOrTimeSavesNothing() {
        HauptBoard board = board();
        // Each form breaks one rule: an empty title, 31 February, hour 25, or a word in the date
        // field.
        String[][] forms = {{"", tomorrow(), "10:00"}, {"Zahnarzt", "31.02.2030", "10:00"}, {"Zahnarzt", tomorrow(), "25:00"}, {"Zahnarzt", "morgen", "10:00"}};
        for (String[] form : forms) {
            // Cleared before each save so the assert sees the toast of this pass and not one left
            // by the last.
            ShadowToast.reset();
            enter(board, form[0], "", form[1], form[2], false);
            assertEquals(app().getString(R.string.toast_BitteFelderAusfullen), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", rows(board));
        assertTrue(AppHost.alarmsFor(AlarmReceiver.class).isEmpty());
    }

    @Test
    public void longPressDeletesTheReminder() {
        HauptBoard board = board();
        enter(board, "Zahnarzt", "", tomorrow(), "10:00", false);
        enter(board, "Friseur", "", tomorrow(), "11:00", false);
        ListView list = (ListView) board.findViewById(R.id.listViewErinnerungen);
        // Long press on position 0, the 10:00 reminder saved first; the 11:00 one must be all that
        // is left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(tomorrow() + " 11:00  Friseur\n|", rows(board));
        Cursor left = new ReminderDatabase(app()).getActiveOneTimeReminders("anna");
        assertEquals(1, left.getCount());
    }
}

/*
 * Tests the archive and settings screens of the board and how stored settings reach delivery.
 * DeliveryTest.dueNow gives a board with a reminder titled Zahnarzt about to be delivered, and
 * HauptBoardTest.open switches screens. Settings are read back through AccountManager and
 * ReminderDatabase to check what was stored. Covered are the archive list and its delete, each
 * setting's toggle and reload, settings that change the notification and the archive, the
 * two-field password change, and account deletion.
 */
package drarinix.freereminder.recall.settings;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.hauptdateien.AccountTest;
import drarinix.freereminder.recall.hauptdateien.HauptBoard;
import drarinix.freereminder.recall.hauptdateien.HauptBoardTest;
import drarinix.freereminder.recall.hauptdateien.MainActivity;
import drarinix.freereminder.recall.meldeservice.DeliveryTest;
import drarinix.freereminder.recall.meldeservice.alarm.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class ArchiveAndSettingsTest {

    private HauptBoard settingsScreen() {
        AppHost.account("anna", "geheim");
        HauptBoard board = HauptBoardTest.board("anna");
        HauptBoardTest.open(board, R.id.nav_einstellungen);
        return board;
    }

    private void click(HauptBoard board, int box) {
        board.findViewById(box).performClick();
    }

    @Test
    public void archiveListsTodaysDeliveriesAndLongPressDeletes() {
        HauptBoard board = DeliveryTest.dueNow(false, "Zahnarzt");
        HauptBoardTest.open(board, R.id.nav_archiv);
        // Before any delivery the archive is empty and shows its empty text.
        assertEquals(View.VISIBLE, board.findViewById(R.id.textViewArchivLeer).getVisibility());
        DeliveryTest.deliver();
        // Leaving and reopening the archive makes the screen build its list again, now with the
        // delivered reminder.
        HauptBoardTest.open(board, R.id.nav_erinnerungen);
        HauptBoardTest.open(board, R.id.nav_archiv);
        ListView list = (ListView) board.findViewById(R.id.listViewArchiv);
        assertEquals(1, list.getAdapter().getCount());
        // Only the end is compared, because the row starts with a time-dependent prefix.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("  Zahnarzt\nKontrolle"));
        assertEquals(View.GONE, board.findViewById(R.id.textViewArchivLeer).getVisibility());
        // A long press must delete the entry from both the database and the list at once.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, DeliveryTest.archived("anna"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void settingsShowAndStoreEachValue() {
        HauptBoard board = settingsScreen();
        // All five boxes start ticked for a new account. Each click unticks one, and the sound box
        // turns the alarm sound to MUTED.
        int[] boxes = {R.id.checkBoxArchiv, R.id.checkBoxVibration, R.id.checkBoxAlarmVibration, R.id.checkBoxResumeVibration, R.id.checkBoxAlarmTon};
        for (int box : boxes) {
            assertTrue(((CheckBox) board.findViewById(box)).isChecked());
            click(board, box);
        }
        ((SeekBar) board.findViewById(R.id.seekBarLautstaerke)).setProgress(4);
        AccountManager settings = new AccountManager(app(), "anna");
        assertFalse(settings.isArchiveEnabled() || settings.isVibrationEnabled() || settings.isAlarmVibrationEnabled() || settings.isResumeVibrationEnabled());
        assertEquals("MUTED", settings.getAlarmSoundUri().toString());
        assertEquals(4, settings.getAlarmVolume());

        // Going to help and back rebuilds the settings screen, so its fields show what was stored,
        // not what was clicked.
        HauptBoardTest.open(board, R.id.nav_hilfe);
        HauptBoardTest.open(board, R.id.nav_einstellungen);
        assertFalse(((CheckBox) board.findViewById(R.id.checkBoxArchiv)).isChecked());
        assertEquals(4, ((SeekBar) board.findViewById(R.id.seekBarLautstaerke)).getProgress());
        click(board, R.id.checkBoxAlarmTon);
        // Ticking the sound box again stores the system default alarm sound, not the value held
        // before muting.
        assertEquals(android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI, settings.getAlarmSoundUri());
    }

    @Test
    public void changedSettingsChangeTheDelivery() {
        HauptBoard board = DeliveryTest.dueNow(false, "Zahnarzt");
        HauptBoardTest.open(board, R.id.nav_einstellungen);
        // Turns off archive, vibration and alarm sound; delivery must then add no vibration
        // pattern and no archive entry.
        click(board, R.id.checkBoxArchiv);
        click(board, R.id.checkBoxVibration);
        click(board, R.id.checkBoxAlarmTon);
        DeliveryTest.deliver();
        assertNull(DeliveryTest.notifications().get(0).vibrate);
        assertEquals(0, DeliveryTest.archived("anna"));

        // Even with the sound muted, an AlarmActivity started with this extra must stay open.
        Activity alarm = AppHost.start(new Intent(app(), AlarmActivity.class).putExtra("putExtraIngnoreSound", 1));
        assertFalse(alarm.isFinishing());
    }

    @Test
    public void passwordChangesOnlyWhenBothFieldsAgree() {
        HauptBoard board = settingsScreen();
        new ReminderDatabase(app()).registerAccount("anna", "geheim");
        // Both failing tries pair by index with their toasts: empty fields, then fields that
        // differ.
        String[][] tries = {{"", ""}, {"neu", "anders"}};
        int[] toasts = {R.string.toast_BitteFelderAusfullen, R.string.toast_PasswortStimmtNicht};
        for (int i = 0; i < tries.length; i++) {
            ((TextView) board.findViewById(R.id.editTextNeuesPasswort)).setText(tries[i][0]);
            ((TextView) board.findViewById(R.id.editTextNeuesPasswortWdh)).setText(tries[i][1]);
            click(board, R.id.buttonPasswortAendern);
            assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Neither failed try has changed the stored password.
        assertTrue(new ReminderDatabase(app()).checkPassword("anna", "geheim"));
        ((TextView) board.findViewById(R.id.editTextNeuesPasswort)).setText("neu");
        ((TextView) board.findViewById(R.id.editTextNeuesPasswortWdh)).setText("neu");
        click(board, R.id.buttonPasswortAendern);
        assertFalse(new ReminderDatabase(app()).checkPassword("anna", "geheim"));
        assertTrue(new ReminderDatabase(app()).checkPassword("anna", "neu"));
        // The stored form must not hold the new password as plain text.
        assertFalse(AccountTest.storedPassword("anna").contains("neu"));
    }

    @Test
    public void deletedAccountReturnsToLoginAndIsGone() {
        HauptBoard board = DeliveryTest.dueNow(false, "Zahnarzt");
        HauptBoardTest.open(board, R.id.nav_einstellungen);
        // Cleared so that the next started activity read below is the one the delete button opens.
        shadowOf(app()).clearNextStartedActivities();
        click(board, R.id.buttonAccountLoeschen);
        assertTrue(board.isFinishing());
        Activity login = AppHost.start(shadowOf(app()).getNextStartedActivity());
        assertEquals(MainActivity.class, login.getClass());
        assertFalse(login.isFinishing());
        assertEquals(0, new ReminderDatabase(app()).getAllReminders("anna").getCount());
        // Registering the same name again succeeds, so the account itself is gone, not only its
        // reminders.
        assertTrue(new ReminderDatabase(app()).registerAccount("anna", "neu"));
    }
}

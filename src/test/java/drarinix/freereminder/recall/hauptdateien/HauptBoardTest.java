/*
 * Tests the main board HauptBoard: the header greeting and due count, the drawer's screens and
 * toolbar titles, and the acceptance dialogs that a new or an existing account sees. board starts
 * the activity for an account with the same extra the login screen sets, and DeliveryTest reuses
 * it. open and accept drive the drawer and the dialogs as taps would.
 */
package drarinix.freereminder.recall.hauptdateien;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.agb.LiabilityDialog;
import drarinix.freereminder.recall.agb.NewsDialog;
import drarinix.freereminder.recall.agb.PrivacyDialog;
import drarinix.freereminder.recall.agb.TermsDialog;
import drarinix.freereminder.recall.agb.activityDatenschutz;
import drarinix.freereminder.recall.agb.activityHaftungsausschluss;
import drarinix.freereminder.recall.archive.today.ArchiveFragment;
import drarinix.freereminder.recall.imprint.ImprintFragment;
import drarinix.freereminder.recall.reminders.list.ReminderFragment;
import drarinix.freereminder.recall.reminders.weekly.WeeklyFragment;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.settings.SettingsFragment;
import drarinix.freereminder.recall.settings.help.HelpFragment;

@RunWith(RobolectricTestRunner.class)
public class HauptBoardTest {

    public static HauptBoard board(String account) {
        return (HauptBoard) AppHost.start(new Intent(app(), HauptBoard.class).putExtra("loggedAccountInSQL", account));
    }

    /** Chooses the drawer item as a tap would and waits for the fragment swap. */
    public static Object open(HauptBoard board, int item) {
        ((NavigationView) board.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        // 600 ms of real sleep before idling lets a swap that was posted late or from another
        // thread finish before the container is read.
        AppHost.idle(600);
        return board.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Dialog accept(Class<?> expected) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(expected, dialog.getClass());
        assertTrue(dialog.isShowing());
        // Pressing OK must store the acceptance; idle(0) then runs what the click posted, such as
        // showing the next dialog.
        dialog.findViewById(R.id.buttonDialogOk).performClick();
        AppHost.idle(0);
        return dialog;
    }

    @Test
    public void headerGreetsAndCountsTodaysDueReminders() {
        AppHost.account("anna", "geheim");
        Calendar later = Calendar.getInstance();
        Bundle due = new Bundle();
        // a one-time reminder still due today, unless the day is nearly over
        if (later.get(Calendar.HOUR_OF_DAY) < 23) {
            due.putString("passedData_DateKey", new java.text.SimpleDateFormat("dd.MM.yyyy").format(later.getTime()));
            // 2359 is 23:59 in the hour*100+minute form that AlarmDayInfo.getTime uses, so the
            // reminder is still ahead at any earlier time today.
            due.putInt("passedData_TimeKey", 2359);
            new ReminderDatabase(app()).saveOneTimeReminder(due);
        }
        HauptBoard board = board("anna");
        TextView count = (TextView) board.findViewById(R.id.textViewSwipBigNumber);
        // The expected count follows the same 23:00 cutoff as the save above: at 23:10 nothing is
        // saved and the count is "0".
        assertEquals(later.get(Calendar.HOUR_OF_DAY) < 23 ? "1" : "0", count.getText().toString());
        assertEquals("Willkommen anna", ((TextView) board.findViewById(R.id.textViewUsername)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTitles() {
        AppHost.account("anna", "geheim");
        HauptBoard board = board("anna");
        // Before any drawer item is chosen, the board shows the reminder list.
        assertEquals(ReminderFragment.class, board.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // Each row holds a drawer item, the fragment class expected in the container and the
        // toolbar title; the last row returns to the starting screen.
        Object[][] items = {
                {R.id.nav_wochen, WeeklyFragment.class, "Wöchentlich"},
                {R.id.nav_archiv, ArchiveFragment.class, "Archiv heute"},
                {R.id.nav_einstellungen, SettingsFragment.class, "Einstellungen"},
                {R.id.nav_hilfe, HelpFragment.class, "Hilfe"},
                {R.id.nav_about, AboutFragment.class, "Über Recall"},
                {R.id.nav_impressum, ImprintFragment.class, "Impressum"},
                {R.id.nav_erinnerungen, ReminderFragment.class, "Erinnerungen"}};
        for (Object[] item : items) {
            assertEquals(item[1], open(board, (Integer) item[0]).getClass());
            assertEquals(item[2], board.getToolbar().getTitle().toString());
        }
        // The links on the about screen start the liability and privacy activities.
        open(board, R.id.nav_about);
        board.findViewById(R.id.textViewHaftung).performClick();
        assertEquals(activityHaftungsausschluss.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        board.findViewById(R.id.textViewDatenschutz).performClick();
        assertEquals(activityDatenschutz.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunShowsTermsPrivacyLiabilityThenNewsOnce() {
        board("anna");
        // Without AppHost.account the account has no settings, so all four first-run dialogs
        // appear in this order, each one after the previous one is accepted.
        accept(TermsDialog.class);
        accept(PrivacyDialog.class);
        accept(LiabilityDialog.class);
        Dialog news = accept(NewsDialog.class);
        AccountManager settings = new AccountManager(app(), "anna");
        assertTrue(settings.isPrivacyAccepted());
        assertTrue(settings.isDisclaimerAccepted());
        assertFalse(settings.shouldShowNews());

        // A second board for the same account shows no new dialog, so the latest dialog is still
        // the news dialog from the first run.
        board("anna");
        assertEquals(news, ShadowDialog.getLatestDialog());
    }

    @Test
    public void existingAccountSeesOnlyTheMissingAcceptance() {
        AppHost.account("anna", "geheim");
        AccountManager settings = new AccountManager(app(), "anna");
        settings.setPrivacyAccepted(true);
        // With privacy accepted and news turned off, only the liability dialog remains to be
        // shown.
        settings.setShowNews(false);
        board("anna");
        accept(LiabilityDialog.class);
        assertTrue(settings.isDisclaimerAccepted());
        // No privacy dialog may have been shown at any point in this test.
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PrivacyDialog).findAny().orElse(null));
    }
}

/*
 * Tests registration, login, saved login and logout through the login screen MainActivity,
 * checking toasts, started intents and the Accounts table. The helpers drive the real views.
 * register opens the registration dialog from the login screen and submits it. logIn fills in the
 * form and returns the activity that the click started, or null if the login was refused.
 * Robolectric gives each test a fresh application, so each test registers its own accounts.
 */
package drarinix.freereminder.recall.hauptdateien;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.agb.activityImpressum;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Activity login() {
        return AppHost.start(new Intent(app(), MainActivity.class));
    }

    private Dialog register(Activity login, String name, String password, String repeat) {
        login.findViewById(R.id.textViewMainRegistrieren).performClick();
        // The latest dialog is the one the click just showed; its fields are filled in before its
        // confirm button is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.inputUserRegister)).setText(name);
        ((TextView) dialog.findViewById(R.id.inputPasswordRegister)).setText(password);
        ((TextView) dialog.findViewById(R.id.inputPasswordReplyRegister)).setText(repeat);
        dialog.findViewById(R.id.textViewRegisterMe).performClick();
        return dialog;
    }

    private Intent logIn(Activity login, String name, String password, boolean save) {
        ((TextView) login.findViewById(R.id.mainNameInput)).setText(name);
        ((TextView) login.findViewById(R.id.mainIDPasswordInput)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBoxSaveLoginData)).setChecked(save);
        login.findViewById(R.id.buttonMainActivityLogin).performClick();
        // getNextStartedActivity removes the intent it returns from the record, so each start is
        // seen only once; null means the click started nothing.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static String storedPassword(String name) {
        // Reads the raw column rather than going through checkPassword, so tests see exactly what
        // is stored; the name must exist or the cursor has no row to read.
        Cursor stored = new ReminderDatabase(app()).getReadableDatabase().rawQuery("SELECT password FROM Accounts WHERE username=?", new String[]{name});
        stored.moveToFirst();
        return stored.getString(0);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerCreatesTheAccount() {
        Dialog dialog = register(login(), "anna", "geheim", "geheim");
        assertEquals(app().getString(R.string.toast_accountErstellt), toast());
        assertFalse(dialog.isShowing());
        assertTrue(new ReminderDatabase(app()).checkPassword("anna", "geheim"));
        // The stored value must not contain the typed password, which shows that registration
        // stores something other than the plain text.
        assertFalse(storedPassword("anna").contains("geheim"));
    }

    @Test
    public void accountWithAPlainStoredPasswordLogsInAndIsHashed() {
        // Writes a row with a plain-text password directly, without going through registerAccount.
        ContentValues old = new ContentValues();
        old.put("username", "bert");
        old.put("password", "alt");
        new ReminderDatabase(app()).getWritableDatabase().insert("Accounts", null, old);
        assertTrue(new ReminderDatabase(app()).checkPassword("bert", "alt"));
        // The first successful check must have replaced the plain value. Afterwards the plain
        // password still works, and the stored value itself is not accepted as a password.
        assertNotEquals("alt", storedPassword("bert"));
        assertTrue(new ReminderDatabase(app()).checkPassword("bert", "alt"));
        assertFalse(new ReminderDatabase(app()).checkPassword("bert", storedPassword("bert")));
    }

    @Test
    public void registerRefusesEmptyMismatchedAndTakenNames() {
        Activity login = login();
        // Every call opens a new registration dialog from the same login screen, and each check
        // reads the latest toast.
        register(login, "anna", "", "geheim");
        assertEquals(app().getString(R.string.toast_BitteFelderAusfullen), toast());
        register(login, "anna", "geheim", "anders");
        assertEquals(app().getString(R.string.toast_PasswortStimmtNicht), toast());
        register(login, "anna", "geheim", "geheim");
        Dialog taken = register(login, "anna", "zweites", "zweites");
        assertEquals(app().getString(R.string.toast_AccountExistiertBereits), toast());
        // A taken name leaves the dialog open and keeps the first password, so "zweites" is not
        // accepted.
        assertTrue(taken.isShowing());
        assertFalse(new ReminderDatabase(app()).checkPassword("anna", "zweites"));
    }

    @Test
    public void loginOpensTheBoardOnlyForTheRightPassword() {
        Activity login = login();
        register(login, "anna", "geheim", "geheim");
        // Each refused login must start no activity, so logIn returns null.
        assertNull(logIn(login, "", "geheim", false));
        assertEquals(app().getString(R.string.toast_BitteFelderAusfullen), toast());
        assertNull(logIn(login, "bert", "geheim", false));
        assertEquals(app().getString(R.string.toast_userNotRegistred), toast());
        assertNull(logIn(login, "anna", "falsch", false));
        assertEquals(app().getString(R.string.toast_falschenPasswort), toast());
        // A wrong password colours both the name field and the password field red.
        assertEquals(Color.RED, ((TextView) login.findViewById(R.id.mainNameInput)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) login.findViewById(R.id.mainIDPasswordInput)).getCurrentTextColor());
        Intent board = logIn(login, "anna", "geheim", false);
        assertEquals(HauptBoard.class.getName(), board.getComponent().getClassName());
        assertEquals("anna", board.getStringExtra("loggedAccountInSQL"));
        // A successful login finishes the login screen and passes the account name in the
        // loggedAccountInSQL extra.
        assertTrue(login.isFinishing());
    }

    @Test
    public void savedLoginSkipsTheFormUntilLogout() {
        Activity login = login();
        register(login, "anna", "geheim", "geheim");
        // Logging in with the save box checked and starting the board puts the app into the
        // saved-login state.
        HauptBoard board = (HauptBoard) AppHost.start(logIn(login, "anna", "geheim", true));

        // On the next launch, follow starts MainActivity, which finishes itself at once and
        // records a start of the board. launch returns that finishing login screen, and the board
        // intent stays in the record.
        Activity next = AppHost.launch();
        Intent redirect = shadowOf(app()).getNextStartedActivity();
        assertTrue(next.isFinishing());
        assertEquals(HauptBoard.class.getName(), redirect.getComponent().getClassName());
        assertEquals("anna", redirect.getStringExtra("loggedAccountInSQL"));

        // Logging out starts the login screen and drops the saved login, so the next launch keeps
        // the form open and starts nothing.
        board.findViewById(R.id.buttonAbmelden).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Activity afterLogout = AppHost.launch();
        assertFalse(afterLogout.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void loginWithoutSaveShowsTheFormNextTime() {
        Activity login = login();
        register(login, "anna", "geheim", "geheim");
        AppHost.start(logIn(login, "anna", "geheim", false));
        // Without the save box, the next launch keeps the login form open.
        assertFalse(AppHost.launch().isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOpensTheImprint() {
        // The forgot-password link starts activityImpressum.
        login().findViewById(R.id.textViewMainPasswordForgotten).performClick();
        assertEquals(activityImpressum.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}

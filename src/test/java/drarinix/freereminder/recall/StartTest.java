/*
 * Launches the app through AppHost and prints the class and visible texts of the screen that
 * follows the splash. It then checks that this screen is the login form, with its hints and
 * buttons.
 */
package drarinix.freereminder.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start command: launches the app as Android would and prints the screen after the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToLoginForm() {
        Activity screen = AppHost.launch();
        List<String> texts = AppHost.texts(screen);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertEquals("MainActivity", screen.getClass().getSimpleName());
        // Bracketed entries are the hints of empty fields, as AppHost.texts reports them;
        // containsAll ignores order and extra texts.
        assertTrue(texts.containsAll(List.of("[Benutzername]", "[Passwort]", "Anmeldung speichern", "Anmelden", "Registrieren", "Passwort vergessen?")));
    }
}

/*
 * Checks the home-screen widget of today's reminders under Robolectric. A widget created for a new
 * account first shows the empty-day text. Once a one-time reminder dated today is saved straight
 * into ReminderDatabase and the looper has run, the same widget view must show that reminder's
 * time and title.
 */
package drarinix.freereminder.recall.recallwidget;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecallTodoListTest {

    @Test
    public void widgetShowsTodaysRemindersAfterTheUpdateBroadcast() {
        AppHost.account("anna", "geheim");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(RecallTodoList.class, R.layout.recall_todo_list);
        assertEquals("Heute keine Erinnerungen.", ((TextView) widgets.getViewFor(id)).getText().toString());

        Bundle extras = new Bundle();
        extras.putString("BundleDataKeyAufgabeErstellenTitel", "Zahnarzt");
        extras.putString("passedData_DateKey", new SimpleDateFormat("dd.MM.yyyy").format(System.currentTimeMillis()));
        // The time is an int in hhmm form: 2359 must come out as 23:59 in the row, followed by two
        // spaces and the title.
        extras.putInt("passedData_TimeKey", 2359);
        new ReminderDatabase(app()).saveOneTimeReminder(extras);
        AppHost.idle(0);
        assertEquals("23:59  Zahnarzt", ((TextView) widgets.getViewFor(id)).getText().toString());
    }
}

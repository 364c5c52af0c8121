/*
 * Tests weekly reminders through the board's weekly screen and the services that turn them into
 * alarms. enter ticks only the given weekday boxes, so an empty day list means none. clearAlarms
 * drops what saving scheduled, so setTodaysAlarms alone decides which AlarmReceiver alarms exist.
 * The tests cover editing and deleting a row, and rejecting a form with no day or a bad time. They
 * also cover scheduling only today's reminders, a single delivery per day marked in ShownToday and
 * cleared by the midnight check, and the wake lock held by midnightWaiter.
 */
package drarinix.freereminder.recall.reminders;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.hauptdateien.HauptBoard;
import drarinix.freereminder.recall.hauptdateien.HauptBoardTest;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;
import drarinix.freereminder.recall.meldeservice.DeliveryTest;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetDalyRepeatingBroadcast;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetRepeatingAlarms;
import drarinix.freereminder.recall.meldeservice.wiederholungen.midnightWaiter;
import drarinix.freereminder.recall.startuproutine.ReminderRestorer;

@RunWith(RobolectricTestRunner.class)
public class WeeklyReminderTest {

    private static final int[] DAYS = {R.id.checkBoxMo, R.id.checkBoxDi, R.id.checkBoxMi, R.id.checkBoxDo, R.id.checkBoxFr, R.id.checkBoxSa, R.id.checkBoxSo};

    /** Today's box, then the others: index 0 is today, 1 tomorrow... */
    private static int day(int fromToday) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7 while DAYS starts on Monday, so adding 5
        // shifts it. Monday gives (2 + 5 + 0) % 7 = 0, Mo, and Sunday with fromToday 1 gives (1 +
        // 5 + 1) % 7 = 0, Mo as well.
        return DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + fromToday) % 7];
    }

    private HauptBoard weekly() {
        AppHost.account("anna", "geheim");
        HauptBoard board = HauptBoardTest.board("anna");
        HauptBoardTest.open(board, R.id.nav_wochen);
        return board;
    }

    private void enter(HauptBoard board, String title, String time, int... days) {
        ((TextView) board.findViewById(R.id.editTextTitel)).setText(title);
        ((TextView) board.findViewById(R.id.editTextUhrzeit)).setText(time);
        // Clearing all boxes first makes the ticked set exactly days, whatever the form showed
        // before.
        for (int box : DAYS) {
            ((CheckBox) board.findViewById(box)).setChecked(false);
        }
        for (int box : days) {
            ((CheckBox) board.findViewById(box)).setChecked(true);
        }
        board.findViewById(R.id.buttonSpeichern).performClick();
    }

    private void clearAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : AppHost.alarmsFor(AlarmReceiver.class)) {
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
    }

    private void setTodaysAlarms(String action) {
        app().startService(new Intent(app(), SetRepeatingAlarms.class).setAction(action));
        AppHost.runServices(500);
    }

    /**
     * Reads ShownToday from the first row the account has; each test that calls it saves a single
     * reminder.
     */
    private int shownToday() {
        Cursor cursor = new ReminderDatabase(app()).getAllReminders("anna");
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex("ShownToday"));
    }

    @Test
    public void weeklyReminderIsListedWithItsDaysAndEdited() {
        HauptBoard board = weekly();
        enter(board, "Joggen", "07:30", R.id.checkBoxMo, R.id.checkBoxMi);
        assertEquals("07:30  Joggen\nMo Mi |", OneTimeReminderTest.rows(board));

        ListView list = (ListView) board.findViewById(R.id.listViewErinnerungen);
        // A click on the row loads it back into the form; saving then changes that reminder rather
        // than adding one, as the single row after the save shows.
        list.performItemClick(null, 0, 0);
        assertEquals("Joggen", ((TextView) board.findViewById(R.id.editTextTitel)).getText().toString());
        ((CheckBox) board.findViewById(R.id.checkBoxMo)).setChecked(false);
        ((CheckBox) board.findViewById(R.id.checkBoxFr)).setChecked(true);
        board.findViewById(R.id.buttonSpeichern).performClick();
        assertEquals("07:30  Joggen\nMi Fr |", OneTimeReminderTest.rows(board));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("", OneTimeReminderTest.rows(board));
    }

    @Test
    public void noWeekdayOrBadTimeSavesNothing() {
        HauptBoard board = weekly();
        enter(board, "Joggen", "07:30");
        assertEquals(app().getString(R.string.toast_BitteFelderAusfullen), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        enter(board, "Joggen", "7 Uhr", R.id.checkBoxMo);
        assertEquals(app().getString(R.string.toast_BitteFelderAusfullen), ShadowToast.getTextOfLatestToast());
        assertEquals("", OneTimeReminderTest.rows(board));
    }

    @Test
    public void alarmsAreSetOnlyOnChosenDays() {
        HauptBoard board = weekly();
        enter(board, "Heute", "07:30", day(0));
        enter(board, "Morgen", "07:40", day(1), day(2));
        // Cancels the alarms that saving may have set, so the count below comes only from
        // SetRepeatingAlarms.
        clearAlarms();
        setTodaysAlarms("SetWiederholenAlarm");
        assertEquals(1, AppHost.alarmsFor(AlarmReceiver.class).size());
        // Only Heute has today's box, and Morgen's later days get no alarm. 07:30 less the
        // three-minute lead gives 07:27.
        assertEquals(AppHost.at(0, 7, 27), AppHost.alarmsFor(AlarmReceiver.class).get(0).triggerAtTime);
    }

    @Test
    public void dueWeeklyReminderIsDeliveredOnceAndResetAtMidnight() {
        HauptBoard board = weekly();
        // The time is the current minute, so the reminder is due at once when its alarm is
        // delivered.
        enter(board, "Joggen", new SimpleDateFormat("HH:mm").format(AppHost.now().getTime()), day(0));
        clearAlarms();
        setTodaysAlarms("SetWiederholenAlarm");
        DeliveryTest.deliver();
        assertEquals(1, DeliveryTest.notifications().size());
        assertEquals("Recall: Joggen", DeliveryTest.notifications().get(0).extras.getString("android.title"));
        assertEquals(1, shownToday());
        assertEquals(1, DeliveryTest.archived("anna"));

        // Setting today's alarms again and delivering must add no second notification while
        // ShownToday is 1.
        setTodaysAlarms("SetWiederholenAlarm");
        DeliveryTest.deliver();
        assertEquals(1, DeliveryTest.notifications().size());

        // the 23:57 check waits for midnight and clears the marks of the new day's reminders
        new ReminderRestorer(app()).scheduleDailyCheck();
        // Fires the broadcast that scheduleDailyCheck set up. After the services run, the mark is
        // back to 0 and today's alarm is set again.
        AppHost.fire(SetDalyRepeatingBroadcast.class);
        AppHost.runServices(1000);
        assertEquals(0, shownToday());
        assertEquals(1, AppHost.alarmsFor(AlarmReceiver.class).size());
    }

    @Test
    public void waitForMidnightKeepsTheDeviceAwakeUntilTheUpdateStarts() {
        // With a delay of 1000, the lock must still be held at 300. By 1200 it must be released,
        // once the UpdateWiederholungen service has been started.
        Robolectric.buildService(midnightWaiter.class, new Intent(app(), midnightWaiter.class).putExtra("drarinix.intent.timedelay", 1000L)).create().startCommand(0, 1);
        AppHost.idle(300);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHost.idle(1200);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("UpdateWiederholungen", shadowOf(app()).getNextStartedService().getAction());
    }
}

/*
 * Tests what the app does after a boot, an app update and a time-zone change. reminders saves a
 * past and a future one-time reminder and a weekly one for today, cancels all alarms, and returns
 * the future reminder's time. assertRescheduled then checks the AlarmReceiver alarms and the
 * repeating daily check. Boot and update must also report the missed reminders as notifications,
 * while a time-zone change only sets alarms. The last test checks that each IntentService lets go
 * of its wake lock when intents queue up.
 */
package drarinix.freereminder.recall.startuproutine;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;
import drarinix.freereminder.recall.meldeservice.DeliveryTest;
import drarinix.freereminder.recall.meldeservice.UpdateAlarm;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetDalyRepeatingBroadcast;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetRepeatingAlarms;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * Indexed by DAY_OF_WEEK minus 1: Sunday is 1 and maps to passedDataSo, and Saturday, 7, maps
     * to passedDataSa.
     */
    private static final String[] DAY_KEYS = {"passedDataSo", "passedDataMo", "passedDataDi", "passedDataMi", "passedDataDo", "passedDataFr", "passedDataSa"};

    /** One past and one future one-time reminder, and a weekly one for today at 00:00; no alarm set. */
    private long reminders() {
        AppHost.account("anna", "geheim");
        ReminderDatabase database = new ReminderDatabase(app());
        String[] titles = {"Gestern", "Morgen"};
        for (int i = 0; i < 2; i++) {
            // i * 2 - 1 gives -1 then 1, so the first reminder is yesterday at 10:00 and the
            // second tomorrow at 10:00.
            long day = AppHost.at(i * 2 - 1, 10, 0);
            Bundle extras = new Bundle();
            extras.putString("BundleDataKeyAufgabeErstellenTitel", titles[i]);
            extras.putString("BundleDataKeyAufgabeErstellenDetails", "");
            extras.putString("passedData_DateKey", new SimpleDateFormat("dd.MM.yyyy").format(day));
            extras.putInt("passedData_TimeKey", 1000);
            extras.putInt("passedData_timeKeyHours", 10);
            extras.putLong("ExecutionTime", day);
            database.saveOneTimeReminder(extras);
        }
        Bundle weekly = new Bundle();
        weekly.putString("BundleDataKeyAufgabeErstellenTitel", "Joggen");
        weekly.putString("passedData_DateKey", "01.01.2020");
        weekly.putBoolean(DAY_KEYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], true);
        database.saveReminder(weekly);
        // Every alarm the saves set is cancelled, so the alarms seen after the broadcast come from
        // the restore alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : AppHost.alarms().getScheduledAlarms()) {
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        return AppHost.at(1, 10, 0);
    }

    /** The alarm of the future reminder, among count reminder alarms, and the 23:57 daily check. */
    private void assertRescheduled(long future, int count) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = AppHost.alarmsFor(AlarmReceiver.class);
        assertEquals(count, alarms.size());
        // Three minutes are 3 * 60000 ms, so a reminder at 10:00 needs an alarm at 09:57.
        assertTrue(alarms.stream().anyMatch(alarm -> alarm.triggerAtTime == future - 3 * 60000));
        ShadowAlarmManager.ScheduledAlarm daily = AppHost.alarmsFor(SetDalyRepeatingBroadcast.class).get(0);
        assertEquals(AppHost.at(0, 23, 57), daily.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
    }

    @Test
    public void bootReportsMissedRemindersAndSetsTheAlarmsAgain() {
        long future = reminders();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.runServices(500);

        List<Notification> missed = DeliveryTest.notifications();
        // Two notifications are expected: yesterday's reminder and today's weekly one at 00:00,
        // both already past; the future one is not reported.
        assertEquals(2, missed.size());
        String tickers = missed.get(0).tickerText + " " + missed.get(1).tickerText;
        assertTrue(tickers.contains("Gestern") && tickers.contains("Joggen"));
        // The notifications may come in either order, so the one whose ticker is Gestern is picked
        // before its text is checked.
        assertEquals("10:00 (verpasst)", missed.get(missed.get(0).tickerText.equals("Gestern") ? 0 : 1).extras.getString(Notification.EXTRA_TEXT));

        ReminderDatabase database = new ReminderDatabase(app());
        Cursor active = database.getActiveOneTimeReminders("anna");
        active.moveToFirst();
        assertEquals(1, active.getCount());
        // Only the future reminder stays active; yesterday's no longer counts once it has been
        // reported.
        assertEquals("Morgen", active.getString(active.getColumnIndex("Titel")));
        assertEquals(0, database.getRepeatingRemindersForDay("anna", Calendar.getInstance().get(Calendar.DAY_OF_WEEK), 0).getCount());
        // One reminder alarm: only tomorrow's reminder is still ahead.
        assertRescheduled(future, 1);
    }

    @Test
    public void appUpdateRunsTheSameRestore() {
        long future = reminders();
        // setPackage addresses the broadcast to this app, since MY_PACKAGE_REPLACED is sent only
        // to the replaced package.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        AppHost.runServices(500);
        assertEquals(2, DeliveryTest.notifications().size());
        assertRescheduled(future, 1);
    }

    @Test
    public void timeZoneChangeSetsTheAlarmsAgain() {
        long future = reminders();
        app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        AppHost.runServices(500);
        // missed reminders are not checked here: the past one and today's weekly one get alarms too
        assertTrue(DeliveryTest.notifications().isEmpty());
        // Three alarms: tomorrow's, yesterday's and today's weekly one, all scheduled again.
        assertRescheduled(future, 3);
    }

    @Test
    public void intentsQueuedTogetherLeaveNoWakeLockHeld() {
        AppHost.account("anna", "geheim");
        for (Class<? extends IntentService> type : List.of(UpdateAlarm.class, SetRepeatingAlarms.class)) {
            // Two intents are handled, each with its own wake lock; the lock from the first must
            // be released after the second intent and destroy.
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, new Intent(app(), type).setAction("SetWiederholenAlarm")).create().handleIntent();
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            service.handleIntent().destroy();
            assertFalse(type.getName(), first.isHeld());
        }
    }
}

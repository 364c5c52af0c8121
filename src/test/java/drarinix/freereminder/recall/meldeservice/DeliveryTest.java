/*
 * Tests how a due reminder reaches the user: as a notification, or as the full-screen
 * AlarmActivity, and what a swipe or a volume key does there. dueNow enters reminders for the
 * current minute on the board. deliver then fires the recorded alarms and runs the services they
 * start. The tests then read the notifications, started activities, scheduled alarms and the
 * database.
 */
package drarinix.freereminder.recall.meldeservice;

import static drarinix.freereminder.recall.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import drarinix.freereminder.recall.AppHost;
import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.hauptdateien.HauptBoard;
import drarinix.freereminder.recall.hauptdateien.HauptBoardTest;
import drarinix.freereminder.recall.meldeservice.alarm.AlarmActivity;
import drarinix.freereminder.recall.reminders.OneTimeReminderTest;
import drarinix.freereminder.recall.settings.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /** Runs the chain that the reminder alarms start: AlarmReceiver, PreAlarmReceiver, FinalMessageService, SynchMen. */
    public static void deliver() {
        // The order matters: AlarmReceiver's alarms fire first, then PreAlarmReceiver's, and only
        // then are the started services run, each with up to 1500 ms for it to start more.
        AppHost.fire(AlarmReceiver.class);
        AppHost.fire(PreAlarmReceiver.class);
        AppHost.runServices(1500);
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static int archived(String account) {
        Calendar today = Calendar.getInstance();
        // Counts the account's reminders archived under today's date, in the dd.MM.yyyy form that
        // the database stores.
        return new ReminderDatabase(app()).getArchivedReminders(account, new SimpleDateFormat("dd.MM.yyyy").format(today.getTime())).getCount();
    }

    /** A board with reminders due this minute, entered on the reminder screen. */
    public static HauptBoard dueNow(boolean alarm, String... titles) {
        AppHost.account("anna", "geheim");
        HauptBoard board = HauptBoardTest.board("anna");
        // now() avoids the last 10 seconds of a minute, so the HH:mm entered is still the current
        // minute when delivery runs.
        Calendar now = AppHost.now();
        for (String title : titles) {
            // Each title is entered with the details "Kontrolle", today's date and the current
            // time; alarm picks the alarm screen instead of a notification.
            OneTimeReminderTest.enter(board, title, "Kontrolle", new SimpleDateFormat("dd.MM.yyyy").format(now.getTime()),
                    new SimpleDateFormat("HH:mm").format(now.getTime()), alarm);
        }
        return board;
    }

    @Test
    public void dueReminderBecomesANotificationAndIsArchived() {
        dueNow(false, "Zahnarzt");
        deliver();
        Notification notification = notifications().get(0);
        assertEquals("Recall: Zahnarzt", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kontrolle, anna - Recall", notification.extras.getString(Notification.EXTRA_TEXT));
        // Delivery moves the reminder out of the active list and into today's archive.
        assertEquals(0, new ReminderDatabase(app()).getActiveOneTimeReminders("anna").getCount());
        assertEquals(1, archived("anna"));
    }

    @Test
    public void alarmsDueTogetherMergeIntoOneAlarmScreen() {
        dueNow(true, "Zahnarzt", "Friseur");
        deliver();
        Intent alarm = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        // Both titles arrive in one AlarmActivity, each followed by a newline, with no second
        // alarm screen and no notification.
        assertEquals("Zahnarzt\nFriseur\n", alarm.getStringExtra("putExtraAlarmTitle"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
    }

    private Activity alarmScreen() {
        AppHost.account("anna", "geheim");
        // The screen is started directly, without any delivery, with the title, the details and
        // putExtraIngnoreSound set to 1.
        return AppHost.start(new Intent(app(), AlarmActivity.class).putExtra("putExtraAlarmTitle", "Zahnarzt")
                .putExtra("putExtraAlarmDetails", "Kontrolle").putExtra("putExtraIngnoreSound", 1));
    }

    private void swipe(Activity alarm, float toX) {
        View button = alarm.findViewById(R.id.alarmSwipeButton);
        // A press at x 200 and a release at toX, both at y 10 and 10 ms apart, form the swipe: toX
        // 400 moves right and 0 moves left.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void alarmScreenShowsTheReminderAndSwipeRightRepeatsInFiveMinutes() {
        Activity alarm = alarmScreen();
        List<String> texts = AppHost.texts(alarm);
        assertTrue(texts.containsAll(List.of("Zahnarzt", "Kontrolle", new SimpleDateFormat("HH:mm").format(System.currentTimeMillis()))));
        swipe(alarm, 400);
        assertTrue(alarm.isFinishing());
        // The snooze alarm must lie between 4 and 5 minutes ahead, which is now plus 300000 ms
        // less the few milliseconds the test has taken.
        long inFive = AppHost.alarmsFor(AlarmReceiver.class).get(0).triggerAtTime - System.currentTimeMillis();
        assertTrue(inFive > 4 * 60000 && inFive <= 5 * 60000);

        // Firing the snooze alarm opens the alarm screen again with the same title.
        AppHost.fire(AlarmReceiver.class);
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Zahnarzt", again.getStringExtra("putExtraAlarmTitle"));

        // a later alarm's snooze repeats that alarm, not the first one
        swipe(AppHost.start(new Intent(app(), AlarmActivity.class).putExtra("putExtraAlarmTitle", "Friseur")), 400);
        AppHost.fire(AlarmReceiver.class);
        // After the second swipe, the fired alarm must carry Friseur's title.
        assertEquals("Friseur", shadowOf(app()).getNextStartedActivity().getStringExtra("putExtraAlarmTitle"));
    }

    @Test
    public void swipeLeftOrAVolumeKeyEndsTheAlarm() {
        Activity alarm = alarmScreen();
        swipe(alarm, 0);
        assertTrue(alarm.isFinishing());
        Activity other = alarmScreen();
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(other.isFinishing());
        // Ending the alarm leaves no AlarmReceiver alarm scheduled.
        assertTrue(AppHost.alarmsFor(AlarmReceiver.class).isEmpty());
    }
}

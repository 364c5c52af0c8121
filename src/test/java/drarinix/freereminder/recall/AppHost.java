/*
 * Runs the app inside Robolectric the way Android would, so tests can launch activities, run
 * started services, fire scheduled alarms and read the screen's text. Activities and services that
 * the code under test starts are only recorded by Robolectric. nextActivity and runServices poll
 * those records and idle the main looper between polls, so work posted by background threads gets
 * run. launch chains start and follow to get past the splash screen. account prepares the database
 * rows and settings that a logged-in board needs.
 */
package drarinix.freereminder.recall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import drarinix.freereminder.recall.settings.AccountManager;

/**
 * Runs the app in Robolectric as Android would: the launcher activity, started activities and
 * services, alarms and the main thread. Used by the tests and, through StartTest, as the start
 * command.
 */
public class AppHost {

    /**
     * The default settings use this as the alarm tone, and it is also the media source registered
     * with ShadowMediaPlayer, so the two must stay the same.
     */
    public static final String ALARM_SOUND = "content://settings/system/alarm_alert";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what other threads posted to the main thread, after giving them millis to do so. */
    public static void idle(long millis) {
        try {
            // Sleeping first gives worker threads real time to post to the main looper before idle
            // runs its queue; an interruption is rethrown unchecked.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the manifest's launcher activity and follows the splash to the next screen. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first activity in this package that resolves for MAIN/LAUNCHER; get(0) throws
        // if the manifest declares none.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), info.activityInfo.name);
        Activity splash = start(main);
        // The splash gets 3000 ms to start its successor; if it starts none, launch returns null.
        return follow(splash, 3000);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class is loaded from the intent's component, so the intent must be explicit.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // setup runs create, start and resume; idling the main looper afterwards runs whatever
            // those callbacks posted.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to millis for the next activity that the app starts and starts it; null if none. */
    public static Activity follow(Activity from, long millis) {
        Intent next = nextActivity(millis);
        return next == null ? null : start(next);
    }

    public static Intent nextActivity(long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        // Polls every 20 ms until an activity start is recorded or the deadline passes, so millis
        // 3000 gives at most about 150 polls.
        while ((next = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        return next;
    }

    /** Runs every service that the app started, and those that they start, waiting up to millis for each. */
    @SuppressWarnings("unchecked")
    public static void runServices(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline restarts after each service has run, so the loop ends only once millis pass
        // with no new start; a service that starts another keeps the loop going.
        while (true) {
            idle(20);
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                continue;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // IntentService subclasses run onHandleIntent on this thread through handleIntent
                // and are then destroyed. Other services only get onCreate and onStartCommand with
                // flags 0 and start id 1, and they stay alive.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            end = System.currentTimeMillis() + millis;
        }
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms that are set for the receiver. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matching compares the class name in the PendingIntent's saved intent with the
            // receiver's full name, so only alarms with explicit intents are found.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Fires the receiver's alarms, as the AlarmManager does at their time. */
    public static void fire(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsFor(receiver)) {
            alarms().fireAlarm(alarm);
        }
        // idle(0) runs the main-thread work that the fired receivers posted before the caller
        // checks the results.
        idle(0);
    }

    /** The texts a person sees on the screen: visible text views, and hints of empty fields. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the list follows the order of
            // the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Registers the account and logs in the way HauptBoard does, with the first-run settings. */
    public static void account(String name, String password) {
        new ReminderDatabase(app()).registerAccount(name, password);
        AccountManager manager = new AccountManager(app(), name);
        manager.selectAccount(name);
        // The first-run settings get a notification sound URI and ALARM_SOUND as the alarm tone.
        manager.createDefaultSettings(name, "content://settings/system/notification_sound", ALARM_SOUND);
        // This gives ShadowMediaPlayer media info for the alarm tone, with a duration of 1000 ms
        // and no preparation delay, so playing the tone in tests has a known source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(ALARM_SOUND)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The millis of the day fromToday days away at hour:minute. */
    public static long at(int fromToday, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        // fromToday may be negative, and Calendar rolls over months and years: on 31 December,
        // at(1, 8, 30) gives 1 January 08:30:00.000 local time.
        day.add(Calendar.DATE, fromToday);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Waits for a fresh minute when fewer than 10 seconds are left, so that "now" stays one minute. */
    public static Calendar now() {
        // From second 50 on it sleeps until the next minute; at second 55 it waits 5000 ms, so a
        // reminder entered for "now" does not fall into the past before the test uses it.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 50) {
            idle((60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L);
        }
        return Calendar.getInstance();
    }
}

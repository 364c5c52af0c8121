/*
 * Handles alarm broadcasts under a partial wake lock that is held for the length of onReceive. A
 * receiveAlarm broadcast is booked again through the database, 25 seconds before its ExtraTime and
 * this time aimed at PreAlarmReceiver, which carries the chain on. A repeat broadcast opens
 * AlarmActivity at once with the title, details and sound flag it carries.
 */
package drarinix.freereminder.recall.meldeservice;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.meldeservice.alarm.AlarmActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>Empfängt die Alarm-Broadcasts</p>
 * <p>Setzt den Vor-Alarm oder startet den wiederholten Alarm</p>
 */

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The lock keeps the CPU running while the database is written or the activity is started,
        // and the last line releases it for both branches and for an unknown action alike.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmReceiverWakeLock");
        wakeLock.acquire();

        Log.i(getClass().getName(), "Received Broadcast");
        Log.i("Final:", "Deine uhrzeit: " + intent.getExtras().getLong("ExtraTime"));

        if(intent.getAction().equals("drarinix.action.synchmen.receiveAlarm")) {
            Log.i(getClass().getName(), "Setzte onShotMin Alarm");

            ReminderDatabase database = new ReminderDatabase(context);
/**
*@Argumente: MillisZumFeuern, piID, BroadcastReceiver, final Timestamp
*/
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(intent.getExtras().getLong("ExtraTime"));
            Log.i(getClass().getName(), "EndZeit: " + calendar.get(Calendar.MINUTE));
            // Moving the time earlier gives the pre-alarm a head start: an ExtraTime of 08:00:00
            // books PreAlarmReceiver for 07:59:35, while the unchanged ExtraTime is passed on as
            // the last argument.
            calendar.add(Calendar.SECOND, -25);
            Log.i(getClass().getName(), "EndZeit(Neu): " + calendar.get(Calendar.MINUTE));

            database.setAlarm(calendar.getTimeInMillis(), intent.getExtras().getInt("piID"), new PreAlarmReceiver(), intent.getExtras().getLong("ExtraTime"));
        } else if(intent.getAction().equals("drarinix.action.alarm.repeat")){
            Log.i(getClass().getName(), "5 Minuten-Alarm");

            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra("putExtraAlarmTitle", intent.getStringExtra("putExtraAlarmTitle"));
            alarmIntent.putExtra("putExtraAlarmDetails", intent.getStringExtra("putExtraAlarmDetails"));
            // When the broadcast has no sound flag, 1 is passed on.
            alarmIntent.putExtra("putExtraIngnoreSound", intent.getIntExtra("putExtraIngnoreSound", 1));
            context.startActivity(alarmIntent);

        }
        wakeLock.release();
    }

}

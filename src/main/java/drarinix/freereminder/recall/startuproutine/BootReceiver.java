/*
 * Rebuilds the app's scheduling after a broadcast. Missed and due reminders are handled through
 * ReminderRestorer, and then the repeating-alarm and update services are started. SetupUpdate also
 * sends to this receiver, so it runs this same routine.
 */
package drarinix.freereminder.recall.startuproutine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import drarinix.freereminder.recall.meldeservice.UpdateAlarm;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetRepeatingAlarms;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getName(), "BOOTING");


        // Today's repeating reminders are marked before one-time reminders are checked, and both
        // steps may post missed notifications.
        ReminderRestorer restorer = new ReminderRestorer(context);
        restorer.scheduleTodayReminders();
        restorer.checkMissedReminders();
        restorer.scheduleDailyCheck();


        //Set Serie Reminders Alarms
        Intent setIt = new Intent(context, SetRepeatingAlarms.class);
        setIt.setAction("SetWiederholenAlarm");
        context.startService(setIt);


        //Starte den Update Alarm
        Intent updateIt = new Intent(context, UpdateAlarm.class);
        context.startService(updateIt);

    }
}

/*
 * Re-arms time-based scheduling when the device time zone changes. The daily check alarm is
 * recomputed in the new default zone, and the repeating-alarm and update services are restarted.
 */
package drarinix.freereminder.recall.startuproutine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.meldeservice.UpdateAlarm;
import drarinix.freereminder.recall.meldeservice.wiederholungen.SetRepeatingAlarms;

public class timeZoneChanging extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {

        try {
            // Any other action is ignored. A null action throws here and, like any failure in this
            // block, ends in the toast below.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                ReminderRestorer restorer = new ReminderRestorer(c);

                restorer.scheduleDailyCheck();


                Intent setIt = new Intent(c, SetRepeatingAlarms.class);
                setIt.setAction("SetWiederholenAlarm");
                c.startService(setIt);

                //Starte den Update Alarm
                Intent updateIt = new Intent(c, UpdateAlarm.class);
                c.startService(updateIt);
            }

        } catch (Exception e) {
            Toast.makeText(c, c.getResources().getString(R.string.toast_timeZoneChanged), Toast.LENGTH_LONG).show();
        }
    }
}

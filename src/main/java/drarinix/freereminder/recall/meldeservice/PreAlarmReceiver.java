/*
 * Receives the pre-alarm that AlarmReceiver books 25 seconds early and hands its ExtraTime to
 * FinalMessageService, which waits out the rest; a broadcast with any other action is ignored.
 */
package drarinix.freereminder.recall.meldeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PreAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("drarinix.action.synchmen.receiveAlarm")) {
            Intent startFinalMessage = new Intent(context, FinalMessageService.class);
            startFinalMessage.setAction("drarinix.action.synchmen.startsynch");
            startFinalMessage.putExtra("ExtraTime", intent.getExtras().getLong("ExtraTime"));

            context.startService(startFinalMessage);
        }
    }
}

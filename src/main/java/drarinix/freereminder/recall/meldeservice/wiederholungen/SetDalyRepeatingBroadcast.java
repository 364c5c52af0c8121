/*
 * On the "drarinix.action.synchmen.setrepeating" broadcast, computes the milliseconds to the
 * coming midnight and starts midnightWaiter with that delay. A partial wake lock is held only
 * around the start call, and other actions are ignored.
 */
package drarinix.freereminder.recall.meldeservice.wiederholungen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SetDalyRepeatingBroadcast extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals("drarinix.action.synchmen.setrepeating")){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivityDaily");
			wakeLock.acquire();
			
			Intent myIntent = new Intent(context, midnightWaiter.class);
			
			Calendar calendar = new GregorianCalendar();
			// Clearing seconds, minutes and hours and then adding one day gives the next midnight;
			// at 23:58:30 the delay is 90000 ms. Milliseconds are not cleared, so the delay can
			// differ by under a second.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.add(Calendar.DATE, 1);
			
			
			// Delay until the coming midnight
			myIntent.putExtra("drarinix.intent.timedelay", (calendar.getTimeInMillis()-System.currentTimeMillis()));
			
			context.startService(myIntent);
			
			if (wakeLock.isHeld())wakeLock.release();
		}
		
		
	}

}

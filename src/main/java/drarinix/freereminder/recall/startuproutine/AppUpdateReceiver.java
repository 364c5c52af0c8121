/*
 * Starts the SetupUpdate service, which holds a partial wake lock while it sends an explicit
 * broadcast to BootReceiver, so the boot routine runs again.
 */
package drarinix.freereminder.recall.startuproutine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getName(), "Preparing for update...");

        Intent setupService = new Intent(context, SetupUpdate.class);
        context.startService(setupService);
    }

}

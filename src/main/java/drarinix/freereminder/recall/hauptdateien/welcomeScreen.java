package drarinix.freereminder.recall.hauptdateien;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import drarinix.freereminder.recall.R;

/**
 * Der Inhalt dieses Activitys wird geladen und kurz angezeigt.
 * Danach startet die App die Activity MainActivity und dieser Task wird beendet.
 */
public class welcomeScreen extends Activity {
    /**
     * Sleeps 1200 ms off the main thread, then starts MainActivity and closes the splash. If
     * interrupted, it only logs and the splash stays open.
     */
    Runnable delayedStartTask=new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1200);
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                finish();
            }catch (Exception ex){
                Log.i(getClass().getName(),""+ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        // The thread is not tied to the lifecycle, so MainActivity starts after the delay even if
        // the splash was left earlier.
        new Thread(delayedStartTask).start();
    }
}

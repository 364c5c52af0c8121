/*
 * Full-screen alarm screen. It switches the screen on over the lock screen and holds a partial
 * wake lock. It plays the configured sound in a loop on the alarm stream, vibrates, and blinks
 * four arrow images until the user swipes the button. A right swipe calls snoozeAlarm, which
 * schedules a broadcast to AlarmReceiver five minutes ahead with the same title, details and sound
 * extras. A left swipe, or one of the keys caught in dispatchKeyEvent, ends the alarm instead.
 * Each of these exit paths stops blinking, vibration and playback and releases the wake lock
 * before finish, and onDestroy then releases the player.
 */
package drarinix.freereminder.recall.meldeservice.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.time.AlarmDayInfo;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.meldeservice.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmActivity extends Activity {

    private TextView titleView, detailsView, timeView, dayView;
    private Button swipeButton;

    private AccountManager settings;
    private PowerManager.WakeLock wakeLock;

    private AlarmDayInfo dayInfo;

    private Animation blinkAnimation, slowBlinkAnimation;

    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    /**
     * The two "Down" images blink with the fast animation and the other two with the slow one,
     * each pair driven by its own handler below.
     */
    private ImageView Right, RightDown, Left, LeftDown;
    /**
     * Each handler carries only its own self-reposting blink runnable, so stopBlinking can clear
     * it with removeCallbacksAndMessages(null).
     */
    private Handler leftHandler = new Handler();
    private Handler rightHandler = new Handler();

    /**
     * Used with repeat index 0, so the device waits 2000 ms, vibrates 2000 ms, pauses 2000 ms,
     * vibrates 2000 ms and starts over until vibrator.cancel.
     */
    private long[] ToggleVibrationPattern = {2000, 2000, 2000, 2000};

    /**
     * X positions from the last ACTION_DOWN and ACTION_UP on the swipe button; only their
     * difference decides a swipe.
     */
    private float TouchDownX = 0.0f, TouchUpX = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // These flags let the window show over the keyguard, switch the display on and keep it on
        // while the alarm is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is not reference counted, so one release in any exit path frees it however
        // often acquire ran. It keeps the CPU awake while sound and vibration run.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmWakeLock");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();


        slowBlinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_animation_alarm_slow);
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_animation_alarm);

        Right = findViewById(R.id.imageViewAlarmRight);
        RightDown = findViewById(R.id.imageViewAlarmRight2);
        Left = findViewById(R.id.imageViewAlarmLeft);
        LeftDown = findViewById(R.id.imageViewAlarmLeft2);
        detailsView = findViewById(R.id.textViewAlarmDetails);
        titleView = findViewById(R.id.textViewAlarmTitel);
        timeView = findViewById(R.id.textViewAlarmUhrzeit);
        dayView = findViewById(R.id.textViewAlarmAktuellerTag);

        settings = new AccountManager(getApplicationContext());
        dayInfo = new AlarmDayInfo(getApplicationContext(), settings.getUsername());

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        // Title and details come from the launching intent's extras. The shown time is the current
        // clock time as hours and minutes, e.g. 07:05, not the scheduled time.
        showAlarmInfo(getIntent()
                .getStringExtra("putExtraAlarmTitle"), getIntent()
                .getStringExtra("putExtraAlarmDetails"), sdf
                .format(System.currentTimeMillis()));

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        swipeButton = findViewById(R.id.alarmSwipeButton);

        // The player is created once per activity and reused by onResume; startAlarmSound loads
        // and starts it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            startAlarmSound();
        }

        swipeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        TouchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        TouchUpX = event.getX();

                        // A horizontal travel of more than 150 px counts as a swipe. Right runs
                        // snoozeAlarm, which reschedules the alarm five minutes ahead. Left runs
                        // dismissAlarm, which ends the alarm without rescheduling.
                        if (Math.abs(TouchUpX - TouchDownX) > 150) {
                            if (TouchUpX > TouchDownX) {
                                Log.i(getClass().getName(), "RECHTS.");
                                vibrator.cancel();
                                vibrator.vibrate(new long[100], 5);
                                snoozeAlarm();
                            } else {
                                Log.i(getClass().getName(), "LINKS.");
                                vibrator.cancel();
                                vibrator.vibrate(100);
                                dismissAlarm();
                            }
                        }
                        break;
                }
                // Returning false leaves every event to the button's own touch handling; the swipe
                // is judged only at ACTION_UP.
                return false;
            }
        });

        startBlinking();
    }

    /**
     * Starts the repeating vibration if enabled. Then, unless the sound URI reads "MUTED", it
     * loads and starts the sound. Any failure while loading or preparing is logged and swallowed,
     * so the alarm screen still shows, with vibration only.
     */
    private void startAlarmSound() {
        Log.i(this.getClass().getName(), "Starting Alarm");

        if (settings.isAlarmVibrationEnabled()) {
            vibrator.vibrate(ToggleVibrationPattern, 0);
        }

        if (!settings.getAlarmSoundUri().toString().equals("MUTED")) {
            try {

                // The setting is scaled by 0.066, so a value of 10 gives 0.66 and 5 gives 0.33. An
                // extra "putExtraIngnoreSound" of 0 sets the volume to 0; a missing extra does the
                // same, because getInt then returns 0.
                float volume = settings.getAlarmVolume() * 0.66f / 10f;
                if (this.getIntent().getExtras().getInt("putExtraIngnoreSound") == 0)
                    volume = 0f;

                mediaPlayer.setDataSource(this, settings.getAlarmSoundUri());
                mediaPlayer.setVolume(volume, volume);

                Log.i(this.getClass().getName(), "Setting Volume to: " + volume);

                AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // If the user's alarm stream volume is zero, the player is never prepared or
                // started, so nothing plays.
                if (manager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                Log.i(this.getClass().getName(), "Alarm Exception: " + e);
            }
        }
    }

    /**
     * The lower images blink every 1000 ms starting after 1000 ms, and the upper ones every 1000
     * ms starting after 1200 ms, so the two pairs stay 200 ms apart.
     */
    private void startBlinking() {
        Runnable updateRightBlinking = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RightDown.startAnimation(blinkAnimation);
                        LeftDown.startAnimation(blinkAnimation);
                    }
                });
                rightHandler.postDelayed(this, 1000);
            }
        };
        rightHandler.postDelayed(updateRightBlinking, 1000);


        Runnable updateLeftBlinking = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Left.startAnimation(slowBlinkAnimation);
                        Right.startAnimation(slowBlinkAnimation);
                    }
                });
                leftHandler.postDelayed(this, 1000);
            }
        };
        leftHandler.postDelayed(updateLeftBlinking, 1200);
    }

    private void showAlarmInfo(String Titel, String Details, String Uhrzeit) {

        titleView.setText(Titel);
        detailsView.setText(Details);

        dayView.setText(dayInfo.getWeekday() + ", " + dayInfo.getDate());
        timeView.setText(Uhrzeit);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sound and vibration stop only when the window has lost focus; a pause while focus is
        // still held leaves them running. Vibration is cancelled only together with sound that is
        // playing.
        if (!hasWindowFocus()) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                vibrator.cancel();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Playback restarts on every resume, unless the alarm sound is muted and the player never
        // got a sound. Vibration restarts only if resume vibration is enabled.
        if (!mediaPlayer.isPlaying() && !settings.getAlarmSoundUri().toString().equals("MUTED")) {
            mediaPlayer.start();
        }


        if (settings.isResumeVibrationEnabled()) {
            vibrator.vibrate(ToggleVibrationPattern, 0);
        }
    }

    /**
     * Schedules the five-minute repeat, then tears down in the same order as dismissAlarm. If any
     * step throws, the catch runs the stops first and schedules again before releasing and
     * finishing.
     */
    private void snoozeAlarm() {

        try {
            stopBlinking();
            scheduleSnoozeAlarm();
            vibrator.cancel();
            mediaPlayer.stop();
            wakeLock.release();
            finish();
        } catch (Exception e) {
            stopBlinking();
            vibrator.cancel();
            mediaPlayer.stop();
            scheduleSnoozeAlarm();
            wakeLock.release();
            finish();
        }
    }

    /**
     * Same teardown without rescheduling; if a step throws, the catch runs the steps again so that
     * finish is still reached.
     */
    private void dismissAlarm() {
        try {
            stopBlinking();
            vibrator.cancel();
            mediaPlayer.stop();
            wakeLock.release();
            finish();
        } catch (Exception e) {
            stopBlinking();
            vibrator.cancel();
            mediaPlayer.stop();
            wakeLock.release();
            finish();
        }

    }

    private void stopBlinking() {
        // Both handlers only carry the self-reposting blink runnables
        rightHandler.removeCallbacksAndMessages(null);

        leftHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Left empty so Back does nothing; the alarm ends only by a swipe or a key caught in
     * dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.i(getClass().getName(), "KeyEvent");

        // Each of these keys ends the alarm like a left swipe, without snooze, and consumes the
        // event; all other keys go to normal dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                vibrator.cancel();
                mediaPlayer.stop();
                stopBlinking();
                wakeLock.release();
                finish();
                Log.i(getClass().getName(), "KeyEvent:Catched");
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Trace: at 07:42:37 the seconds are cleared to 07:42:00 and five minutes are added, giving
     * 07:47:00. The current milliseconds remain, because MILLISECOND is left unchanged.
     */
    private void scheduleSnoozeAlarm() {

        Calendar snoozeTime = new GregorianCalendar();
        snoozeTime.setTimeInMillis(System.currentTimeMillis());
        snoozeTime.set(Calendar.SECOND, 0);
        snoozeTime.add(Calendar.MINUTE, 5);

        Log.i("RCService: ", "Alarm wird gesetzt.");
        AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent alarmInt = new Intent(getApplicationContext(),
                AlarmReceiver.class);
        // The repeat action and the copied extras make AlarmReceiver show the same alarm again;
        // the sound extra defaults to 0 if it is absent.
        alarmInt.setAction("drarinix.action.alarm.repeat");
        alarmInt.putExtra("putExtraAlarmTitle", getIntent()
                .getStringExtra("putExtraAlarmTitle"));
        alarmInt.putExtra("putExtraAlarmDetails", getIntent()
                .getStringExtra("putExtraAlarmDetails"));
        alarmInt.putExtra("putExtraIngnoreSound", getIntent().getIntExtra("putExtraIngnoreSound", 0));

        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.toast_AlarmWurdeVerschoben), Toast.LENGTH_LONG).show();

        // With request code 0 an equal intent returns the existing PendingIntent; FLAG_UPDATE_CURRENT
        // gives it this alarm's extras.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, alarmInt, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("RCService: ", "Alarm wurde gesetzt: " + snoozeTime.getTimeInMillis());

        // From API 23 on, setExactAndAllowWhileIdle fires even while the device idles in Doze; API
        // 19 to 22 use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(this.getClass().getName(), "SDK: 23>=");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    snoozeTime.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(this.getClass().getName(), "SDK: 19 - 23");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    snoozeTime.getTimeInMillis(), alarmIntent);
        }
    }

}

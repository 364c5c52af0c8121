/*
 * Reads and writes per-account settings in a SharedPreferences file named after the account, and
 * keeps the name of the selected account in a shared file. Each instance holds one editor for its
 * account file; every setter puts one value and commits at once, so the value is written when the
 * setter returns. The getter defaults match what createDefaultSettings writes, so a missing key
 * reads like a new account, except for the two acceptance flags and showNews, which
 * createDefaultSettings does not set.
 */
package drarinix.freereminder.recall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Die Einstellungen eines Accounts, gespeichert in den SharedPreferences "Account_" + Name.
 * Der zuletzt mit selectAccount gewählte Account steht in den SharedPreferences "RecallAccounts".
 */
public class AccountManager {

    /**
     * Kept for selectAccount and clear, which write to the shared account file.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * One editor for the lifetime of the instance; values put without save stay pending until the
     * next commit.
     */
    private SharedPreferences.Editor editor;

    /**
     * Öffnet den zuletzt gewählten Account
     */
    public AccountManager(Context context) {
        // Opens the file of the account stored under selectedAccount.
        this(context, context.getSharedPreferences("RecallAccounts", Context.MODE_PRIVATE).getString("selectedAccount", ""));
    }

    public AccountManager(Context context, String username) {
        this.context = context;
        preferences = context.getSharedPreferences("Account_" + username, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void selectAccount(String username) {
        // Later AccountManager(Context) instances, including the one TermsDialog builds on OK,
        // then open this account.
        context.getSharedPreferences("RecallAccounts", Context.MODE_PRIVATE).edit().putString("selectedAccount", username).commit();
    }

    /**
     * Legt die Standardeinstellungen eines neuen Accounts an
     */
    public void createDefaultSettings(String username, String notificationUri, String alarmUri) {
        // Writes all the defaults with a single commit at the end.
        editor.putString("username", username);
        editor.putString("notificationSound", notificationUri);
        editor.putString("alarmSound", alarmUri);
        editor.putBoolean("loginRequired", true);
        editor.putBoolean("vibration", true);
        editor.putBoolean("archive", true);
        editor.putBoolean("alarmVibration", true);
        editor.putBoolean("resumeVibration", true);
        editor.putInt("alarmVolume", 10);
        editor.putInt("notificationSettings", 0);
        save();
    }

    public void save() {
        // commit writes synchronously, so a new instance created afterwards reads the stored
        // value.
        editor.commit();
    }

    /**
     * Entfernt die Einstellungen des Accounts und die Wahl des Accounts
     */
    public void clear() {
        editor.clear();
        save();
        // Clearing the whole shared file also forgets which account was selected.
        context.getSharedPreferences("RecallAccounts", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public String getUsername() {
        // When the account file has no username, this marker string is returned, and callers such
        // as ArchiveFragment use it as the account name.
        return preferences.getString("username", "ERROR:USERNAME");
    }

    public boolean isLoginRequired() {
        // Defaults to true when the key is missing.
        return preferences.getBoolean("loginRequired", true);
    }

    public void setLoginRequired(boolean required) {
        editor.putBoolean("loginRequired", required);
        save();
    }

    public boolean isPrivacyAccepted() {
        return preferences.getBoolean("privacyAccepted", false);
    }

    public void setPrivacyAccepted(boolean accepted) {
        editor.putBoolean("privacyAccepted", accepted);
        save();
    }

    public boolean isDisclaimerAccepted() {
        return preferences.getBoolean("disclaimerAccepted", false);
    }

    public void setDisclaimerAccepted(boolean accepted) {
        editor.putBoolean("disclaimerAccepted", accepted);
        save();
    }

    public boolean shouldShowNews() {
        return preferences.getBoolean("showNews", true);
    }

    public void setShowNews(boolean show) {
        editor.putBoolean("showNews", show);
        save();
    }

    public boolean isVibrationEnabled() {
        return preferences.getBoolean("vibration", true);
    }

    public void setVibrationEnabled(boolean enabled) {
        editor.putBoolean("vibration", enabled);
        save();
    }

    public boolean isArchiveEnabled() {
        return preferences.getBoolean("archive", true);
    }

    public void setArchiveEnabled(boolean enabled) {
        editor.putBoolean("archive", enabled);
        save();
    }

    public boolean isAlarmVibrationEnabled() {
        return preferences.getBoolean("alarmVibration", true);
    }

    public void setAlarmVibrationEnabled(boolean enabled) {
        editor.putBoolean("alarmVibration", enabled);
        save();
    }

    public boolean isResumeVibrationEnabled() {
        return preferences.getBoolean("resumeVibration", true);
    }

    public void setResumeVibrationEnabled(boolean enabled) {
        editor.putBoolean("resumeVibration", enabled);
        save();
    }

    /**
     * Lautstärke des Alarms von 0 bis 10
     */
    public int getAlarmVolume() {
        return preferences.getInt("alarmVolume", 10);
    }

    public void setAlarmVolume(int volume) {
        editor.putInt("alarmVolume", volume);
        save();
    }

    /**
     * "MUTED" bedeutet: kein Alarmton
     */
    public Uri getAlarmSoundUri() {
        // With no sound stored, the result is the "MUTED" marker; SettingsFragment compares its
        // string form with that marker.
        return Uri.parse(preferences.getString("alarmSound", "MUTED"));
    }

    public void setAlarmSoundUri(String uri) {
        editor.putString("alarmSound", uri);
        save();
    }

    public Uri getSoundUri() {
        return Uri.parse(preferences.getString("notificationSound", ""));
    }

    /**
     * Die Notification-Defaults (Notification.DEFAULT_*)
     */
    public int getNotificationSettings() {
        // Bit flags that can be combined; 0, the default, selects none of them.
        return preferences.getInt("notificationSettings", 0);
    }
}

/*
 * Settings screen for one account with check boxes, a volume slider, a password change and account
 * deletion, each taking effect immediately. Each check box gets its stored value first and the
 * shared storeSetting listener afterwards; the listener switches on the box id and calls the
 * matching AccountManager setter. The account name comes from the fragment arguments or from the
 * selected account, and the same name goes to ReminderDatabase for the password change and
 * deletion.
 */
package drarinix.freereminder.recall.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.hauptdateien.MainActivity;

/**
 * Zeigt die Einstellungen des Accounts und speichert jede Änderung sofort
 */
public class SettingsFragment extends Fragment {

    private String account;
    private AccountManager settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        account = getArguments() != null ? getArguments().getString("loggedAccountInSQL") : new AccountManager(getActivity()).getUsername();
        // Opens the settings of exactly this account rather than the selected one, so the
        // arguments and the settings always refer to the same account.
        settings = new AccountManager(getActivity(), account);

        bind(v, R.id.checkBoxArchiv, settings.isArchiveEnabled());
        bind(v, R.id.checkBoxVibration, settings.isVibrationEnabled());
        bind(v, R.id.checkBoxAlarmVibration, settings.isAlarmVibrationEnabled());
        bind(v, R.id.checkBoxResumeVibration, settings.isResumeVibrationEnabled());
        // The box shows as on for any stored alarm sound other than the "MUTED" marker.
        bind(v, R.id.checkBoxAlarmTon, !settings.getAlarmSoundUri().toString().equals("MUTED"));

        SeekBar volume = v.findViewById(R.id.seekBarLautstaerke);
        // Set before the listener is attached, so restoring the value does not write it back.
        volume.setProgress(settings.getAlarmVolume());
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Commits on every step while dragging, not only when the finger is lifted.
                settings.setAlarmVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final EditText passwordInput = v.findViewById(R.id.editTextNeuesPasswort);
        final EditText passwordRepeatInput = v.findViewById(R.id.editTextNeuesPasswortWdh);
        v.findViewById(R.id.buttonPasswortAendern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordInput.getText().toString();
                // An empty password is rejected before the repeat field is compared.
                if (password.isEmpty()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_BitteFelderAusfullen), Toast.LENGTH_SHORT).show();
                } else if (!password.equals(passwordRepeatInput.getText().toString())) {
                    // On a mismatch both fields keep their text.
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_PasswortStimmtNicht), Toast.LENGTH_LONG).show();
                } else {
                    new ReminderDatabase(getActivity()).changePassword(account, password);
                    // The fields are cleared only after changePassword has been called.
                    passwordInput.setText("");
                    passwordRepeatInput.setText("");
                }
            }
        });
        v.findViewById(R.id.buttonAccountLoeschen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the account in the database, then starts MainActivity and finishes the
                // current activity, so the back key does not return to this screen.
                new ReminderDatabase(getActivity()).deleteAccount(account);
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });
        return v;
    }

    private void bind(View v, int id, boolean value) {
        CheckBox box = v.findViewById(id);
        // Checked before the listener is set, so the initial value does not trigger a write.
        box.setChecked(value);
        box.setOnCheckedChangeListener(storeSetting);
    }

    /**
     * Created together with the fragment object, so it exists before bind runs; it reads settings
     * only when a box changes, and by then onCreateView has set it.
     */
    private CompoundButton.OnCheckedChangeListener storeSetting = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            switch (button.getId()) {
                case R.id.checkBoxArchiv:
                    settings.setArchiveEnabled(checked);
                    break;
                case R.id.checkBoxVibration:
                    settings.setVibrationEnabled(checked);
                    break;
                case R.id.checkBoxAlarmVibration:
                    settings.setAlarmVibrationEnabled(checked);
                    break;
                case R.id.checkBoxResumeVibration:
                    settings.setResumeVibrationEnabled(checked);
                    break;
                // Aus speichert "MUTED", an den Standard-Alarmton
                case R.id.checkBoxAlarmTon:
                    // Concatenating with "" stores the URI's string form, which getAlarmSoundUri
                    // parses back into a Uri.
                    settings.setAlarmSoundUri(checked ? Settings.System.DEFAULT_ALARM_ALERT_URI + "" : "MUTED");
                    break;
            }
        }
    };
}

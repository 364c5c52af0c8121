package drarinix.freereminder.recall.hauptdateien;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.settings.AccountManager;

/**
 * Diese Klasse wird für den Registrier-Vorgang verwendet und wird von MainActivity aufgerufen.
 * Sie erstellt nach einer Zulbese der Eingaben einen Eintrag in die Datenbank.
 */

public class RegisterDialog extends Dialog {
    /**
     * Verweise auf die Datenbank
     */
    private ReminderDatabase database;
    /**
     * Die Eingabefelder für Benutzername und Passwort
     */
    private EditText userNameInput,passwordInput,passwordRepeatInput;
    /**
     * Wird in MainActivity für Animationen benutzt und hier ebenso.
     */
    private AlphaAnimation clickAnimation=new AlphaAnimation(1F,0.8F);

    /**
     * All setup happens in the constructor, so each new dialog starts with empty fields and its
     * own database helper.
     */
    public RegisterDialog(Context registerActivity){
        super(registerActivity);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_layout);
        database=new ReminderDatabase(getContext());
        /**
         * Weise Verweise zu
         */
        userNameInput=findViewById(R.id.inputUserRegister);
        passwordInput=findViewById(R.id.inputPasswordRegister);
        passwordRepeatInput=findViewById(R.id.inputPasswordReplyRegister);
        TextView registerNow=findViewById(R.id.textViewRegisterMe);
        TextView abort=findViewById(R.id.textViewAbbrechen);
        /**
         * Setze Buttonlistener
         */
        registerNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAnimation(clickAnimation);
                RegisterDialog.this.registerUser();
            }
        });
        abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAnimation(clickAnimation);
                RegisterDialog.this.dismiss();

            }
        });

    }

    /**
     * Prüft vor der Erstellung des Eintrages, ob alle Felder korrekt ausgefüllt wurden
     * und erstellt dann mit Hilfe der Datenbankklasse ReminderDatabase einen Eintrag.
     */
    private void registerUser(){
        // All three fields must be non-empty. Otherwise a toast is shown and no account is
        // created.
        if(!(userNameInput.getText().toString().isEmpty())&&!(passwordInput.getText().toString().isEmpty())&&!(passwordRepeatInput.getText().toString().isEmpty())){
            try{
                // On a mismatch, only a toast is shown and the input is kept for correction.
                if(!(passwordInput.getText().toString().equals(passwordRepeatInput.getText().toString()))){

                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.toast_PasswortStimmtNicht),Toast.LENGTH_LONG).show();
                }else if (database.registerAccount(userNameInput.getText().toString(),passwordInput.getText().toString())){
                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.toast_accountErstellt),Toast.LENGTH_LONG).show();
                    AccountManager manager=new AccountManager(getContext(),userNameInput.getText().toString());
                    RegisterDialog.this.dismiss();
                }else{
                    /* Sollte die Datenbank false, statt true zurückgeben, werden
                       die Eingabefelder geleert
                    */
                    userNameInput.setText("");
                    passwordInput.setText("");
                    passwordRepeatInput.setText("");
                }
            }catch (Exception ex){
                Toast.makeText(getContext(),"Exception: "+ex,Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.toast_BitteFelderAusfullen),Toast.LENGTH_SHORT).show();
        }
    }
}

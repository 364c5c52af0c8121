/*
 * Runs the login screen. On start it either forwards the stored account straight to HauptBoard,
 * closes with a warning when login is not required but getUsername gives its error marker, or
 * keeps the login form. A name and password accepted by ReminderDatabase start HauptBoard with the
 * account name, plus the SAVELOGIN flag when the checkbox is ticked, and this activity then
 * finishes. The register link opens RegisterDialog over this screen, and the other link starts
 * activityImpressum.
 */
package drarinix.freereminder.recall.hauptdateien;

import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.ReminderDatabase;
import drarinix.freereminder.recall.agb.activityImpressum;
import drarinix.freereminder.recall.settings.AccountManager;

/**
 * Diese Klasse zeigt das Anfangslayout an und dient als Übergang von AppStart zum Hauptteil der App
 * Die Klasse lädt das Layout activity_main.xml, welches alle Objekte zum einloggen beinhaltet
 *
 */

public class MainActivity extends AppCompatActivity {
    /**
     * Globale Variablen
     */
    private TextView nameInput;
    private TextView passwordInput;
    /**
     * Opened in onCreate and closed just before a successful login finishes this activity.
     */
    private ReminderDatabase database;
    private CheckBox saveLoginCheckBox;
    /**
     * Fades from full to 80 percent opacity; the register link and the login button share this
     * animation.
     */
    private AlphaAnimation clickAnimation=new AlphaAnimation(1F,0.8F);
    AccountManager loginManager;

    /**
     * Verweise auf Registrieren und Passwort vergessen
     */
    private TextView registerView;
    private TextView forgotPasswordView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        // Must exist before redirectIfLoggedIn below reads the stored user name and the login
        // flag.
        loginManager=new AccountManager(getApplicationContext());

        // Beende Startanimation für ein schöneren Übergang
        getWindow().setWindowAnimations(-1);
        // May start HauptBoard and call finish; the rest of onCreate still runs and binds the
        // views.
        redirectIfLoggedIn();

        /**
         * Setupt Buttonlistener und weise zugeörige Variablen zuw
         */
        saveLoginCheckBox=findViewById(R.id.checkBoxSaveLoginData);
        registerView=findViewById(R.id.textViewMainRegistrieren);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAnimation(clickAnimation);
                RegisterDialog dialog=new RegisterDialog(MainActivity.this);
                dialog.show();
            }
        });
        forgotPasswordView=findViewById(R.id.textViewMainPasswordForgotten);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(MainActivity.this,activityImpressum.class);

                startActivity(intent);
            }
        });

        /**
         * Der Listener für eine Standardanmeldung mit Namen und Passwort
         */
        final Button loginButton=findViewById(R.id.buttonMainActivityLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.setAnimation(clickAnimation);
                try{
                    // The database is asked only when both fields are non-empty; otherwise a short
                    // toast asks the user to fill them.
                    if(!(nameInput.getText().toString().isEmpty())&&!(passwordInput.getText().toString().isEmpty())){
                        // A false result colours both fields red, without saying which of the two
                        // was wrong.
                        if (database.checkPassword(nameInput.getText().toString(),passwordInput.getText().toString())){
                            database.close();
                            Intent intent= new Intent(MainActivity.this,HauptBoard.class);
                            // The extra is added only when the box is ticked;
                            // HauptBoard.loadAccount reads it with a false default and clears the
                            // login requirement only when it is true.
                            if(saveLoginCheckBox.isChecked()){
                                intent.putExtra("SAVELOGIN",true);
                            }
                            intent.putExtra("loggedAccountInSQL",nameInput.getText().toString());
                            startActivity(intent);
                            finish();
                        }else{
                            passwordInput.setTextColor(Color.RED);
                            nameInput.setTextColor(Color.RED);
                        }
                    }else{
                        Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.toast_BitteFelderAusfullen),Toast.LENGTH_SHORT).show();
                    }
                }catch (NumberFormatException numberEx){
                    Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.toast_BitteFelderAusfullen),Toast.LENGTH_LONG).show();
                }catch (CursorIndexOutOfBoundsException nullEx){
                    Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.toast_userNotRegistred),Toast.LENGTH_SHORT).show();
                }catch (Exception ex){
                    // Any other failure is shown as a long toast with the exception text.
                    Toast.makeText(MainActivity.this,"Exception"+ex,Toast.LENGTH_LONG).show();
                }
            }
        });


        // Weise zugehörige Variablen zu
        nameInput=findViewById(R.id.mainNameInput);
        // These views are looked up after the click listener is set; this works because the
        // listener reads them only on a click, after onCreate has returned.
        passwordInput=findViewById(R.id.mainIDPasswordInput);
        database=new ReminderDatabase(MainActivity.this);
    }

    private void redirectIfLoggedIn(){
        String lastAccount=loginManager.getUsername();
        // When login is required the form stays, and setContentView is called again with the
        // layout that is already set.
        if(loginManager.isLoginRequired()){
            setContentView(R.layout.activity_main);

        }else{
            // Login is not required, but the stored user name is the marker "ERROR:USERNAME": a
            // security-error toast appears and the activity closes without opening HauptBoard.
            if(lastAccount.equals("ERROR:USERNAME")){
                Toast.makeText(MainActivity.this.getApplicationContext(),MainActivity.this.getResources().getString(R.string.toast_Sicherheitsfehler),Toast.LENGTH_LONG).show();
                finish();
            }else{
                // The automatic login sends only the account name and no SAVELOGIN extra, so
                // HauptBoard leaves the login requirement as it is.
                Intent login=new Intent(MainActivity.this,HauptBoard.class);
                login.putExtra("loggedAccountInSQL",lastAccount);
                startActivity(login);
                finish();
            }
        }
    }

}

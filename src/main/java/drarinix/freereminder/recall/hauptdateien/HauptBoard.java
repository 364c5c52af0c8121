/*
 * Runs the main screen after login: a navigation drawer whose entries swap fragments into one
 * container, a header with a swipe count, a greeting and a logout button, and ads that are
 * switched remotely. onCreate takes the account name from the intent extra "loggedAccountInSQL"
 * and registers Firebase listeners for the banner and video ad switches. It then wires the drawer,
 * runs loadAccount for first-use settings and agreement dialogs, refreshes the widget, notifies
 * BootReceiver and shows the reminders fragment. Drawer selections go through selectDrawerItem,
 * which builds the fragment and hands it to FragmentLoader on a separate thread. toolbar,
 * accountName, navigationView and the pause and video-ad flags are static, so every instance of
 * this activity shares them.
 */
package drarinix.freereminder.recall.hauptdateien;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.agb.LiabilityDialog;
import drarinix.freereminder.recall.agb.NewsDialog;
import drarinix.freereminder.recall.agb.PrivacyDialog;
import drarinix.freereminder.recall.agb.TermsDialog;
import drarinix.freereminder.recall.archive.today.ArchiveFragment;
import drarinix.freereminder.recall.time.AlarmDayInfo;
import drarinix.freereminder.recall.imprint.ImprintFragment;
import drarinix.freereminder.recall.reminders.list.ReminderFragment;
import drarinix.freereminder.recall.reminders.weekly.WeeklyFragment;
import drarinix.freereminder.recall.settings.AccountManager;
import drarinix.freereminder.recall.settings.SettingsFragment;
import drarinix.freereminder.recall.settings.help.HelpFragment;
import drarinix.freereminder.recall.recallwidget.RecallTodoList;
import drarinix.freereminder.recall.startuproutine.BootReceiver;

/**
* Diese Klasse dient zum Handeln im Hauptboard der Anwendung.
 */
public class HauptBoard extends AppCompatActivity {
    /**
     * Variablen, die den int-Wert des gewählten Menüeintrages aus der Seitennavigation enthält
     */
    private int selectedMenuIndex;

    /**
     * Variablen, die auf verschiedene View verweisen
     */
    private View headerView;

    /**
     * Variablen, die sich auf die Toolbar beziehen und sie Darstellen
     */
    private static Toolbar toolbar;
    /**
     * Static, so it holds the account of the most recently created instance; onCreate sets it from
     * the intent extra before the drawer, logout or menu code read it.
     */
    private static String accountName;
    private DrawerLayout drawerLayout;
    private TextView usernameView;
    private TextView swipeNumberView;
    private ActionBarDrawerToggle drawerToggle;
    private static NavigationView navigationView;
    /**
     * Returns the static toolbar, which is the one found by the most recently created instance.
     */
    public Toolbar getToolbar(){
        return toolbar;
    }
    /**
     * Private Variablen, die die entsprechenden Objekte und Steuerelemente enthalten
     */
    private AlarmDayInfo swipeStatistics;
    private ReminderFragment reminderStore;
    private Button logoutButton;

    /**
     * Private Listener, die für Werbung zuständig sind; die Einstellungen kommen aus der Firebase-Datenbank
     */
    private ValueEventListener bannerAdListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The container is looked up on each callback, so both branches below act on the
            // current layout.
            RelativeLayout adViewLayoutContainer=findViewById(R.id.relativeLayoutAdView);
            // Called once with the current value and again on every change under
            // RecallFreeUser/Werbung/Banner; only the string "1" shows the banner, and any other
            // value hides it.
            if(snapshot.getValue().equals("1")){
                Log.i(getClass().getName(),"Webung aktiv");
                AdView ad=findViewById(R.id.adViewMain);
                // Wrap-content height pinned to the bottom centre lets the container take space
                // only while the ad is enabled.
                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
                adViewLayoutContainer.setLayoutParams(lp);
                ad.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);
            }else {
                findViewById(R.id.adViewMain).setVisibility(View.INVISIBLE);
                // A height of 0 collapses the container, so the invisible ad leaves no empty
                // strip; INVISIBLE alone would keep the ad view's space.
                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
                adViewLayoutContainer.setLayoutParams(lp);
            }
        }
        @Override
        public void onCancelled(DatabaseError error) {

        }
    };
    /**
     * Static listener that writes the static videoAdEnabled flag from
     * RecallFreeUser/Werbung/Video; isVideoAdEnabled reports the last value received, and false
     * before the first callback.
     */
    private static ValueEventListener videoAdListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if(snapshot.getValue().equals("1")){
                Log.i(getClass().getName(),"Video Werbung an.");
                videoAdEnabled=true;
            } else {
                Log.i(getClass().getName(),"Video Werbung aus.");
                videoAdEnabled=false;
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haupt_board_ads);
        /**
         * Binde die entsprechenden Steuerelemente und weise Werte zu
         */
        new Instabug.Builder(getApplication(),"YOUR_INSTABUG_TOKEN")
                .setInvocationEvent(InstabugInvocationEvent.SHAKE);
        // addValueEventListener keeps both listeners attached, so a change to either database
        // value switches the ads while this screen is open.
        FirebaseDatabase.getInstance().getReference().child("RecallFreeUser").child("Werbung").child("Banner").addValueEventListener(bannerAdListener);
        FirebaseDatabase.getInstance().getReference().child("RecallFreeUser").child("Werbung").child("Video").addValueEventListener(videoAdListener);
        reminderStore=new ReminderFragment();
        // MainActivity sets this extra both after a password login and when it skips the form for
        // the stored account.
        accountName=getIntent().getStringExtra("loggedAccountInSQL");
        swipeStatistics=new AlarmDayInfo(getApplicationContext(),accountName);
        drawerLayout=findViewById(R.id.main_content);
        navigationView=findViewById(R.id.nvView);
        headerView=navigationView.getHeaderView(0);
        swipeNumberView=headerView.findViewById(R.id.textViewSwipBigNumber);
        usernameView=headerView.findViewById(R.id.textViewUsername);
        logoutButton=headerView.findViewById(R.id.buttonAbmelden);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AccountManager(getApplicationContext(),accountName)).setLoginRequired(true);
                updateWidget();
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                finish();
            }
        });
        toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_swipe_button));


        // The toolbar becomes the action bar before the toggle is created, because this toggle
        // constructor works through the activity's action bar.
        setSupportActionBar(toolbar);
        setupNavigationView(navigationView);
        drawerToggle=createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        swipeNumberView.setText(swipeStatistics.getSwipeCount());
        usernameView.setText(getResources().getString(R.string.txt_willkommen)+" "+accountName);
        drawerLayout.addDrawerListener(drawerToggle);
        // Selects the account, applies the SAVELOGIN choice and decides which agreement and news
        // dialogs appear.
        loadAccount(accountName);
        swipeStatistics=new AlarmDayInfo(getApplicationContext(),accountName);
        updateWidget();
        // Shows the reminders list at once, without the 300 ms wait used for later drawer
        // selections.
        showInitialFragment();
        //Update BootReceiver
        Intent i=new Intent(this, BootReceiver.class);
        // The intent names BootReceiver explicitly, so only that receiver gets this custom setup
        // action.
        i.setAction("drarinix.free.recall.action.setup");
        getApplicationContext().sendBroadcast(i);
        //Enable add.

        Log.i(getClass().getName(),"Displaying Add");
        // A new interstitial is requested on every creation, and the listener shows it as soon as
        // loading finishes. If isPaused is set at that moment, this listener does not show it.
        interstitialAd=new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest=new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    if(!isPaused)
                    interstitialAd.show();
                }
            }
        });
    }

    /**
     * Set by onPause and cleared by onResume; the interstitial listener checks it before showing
     * the ad.
     */
    private static boolean isPaused=false;
    /**
     * Written only by videoAdListener and read through isVideoAdEnabled.
     */
    private static boolean videoAdEnabled=false;
    private InterstitialAd interstitialAd;

    /**
     * Erstellt einen Toggeler zum öffnen des Drawers
     * @return Toggler, welcher dann zum verwenden an den Drawer gebunden wird.
     */
    private ActionBarDrawerToggle createDrawerToggle(){
        // The two strings are the toggle's accessibility descriptions for opening and closing.
        // Each time the drawer opens, the header's swipe count and greeting are refreshed, and a
        // NullPointerException during that refresh is logged instead of ending the app.
        return  new ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_open,R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView){
                super.onDrawerOpened(drawerView);
                try{
                    reminderStore.setUserVisibleHint(true);
                    swipeNumberView.setText(swipeStatistics.getSwipeCount());
                    String username=getResources().getString(R.string.txt_willkommen)+" "+accountName;
                    usernameView.setText(username);
                }catch (NullPointerException nuller){
                    Log.i(getClass().getName(),"ActionBarDraweToggle kann den drawer nicht setupen(Open): "+nuller);
                }
            }

        };
    }

    /**
     * Weist für die einzelnen Menupunkte einen Listener zu und verarbeitet die Eingabe
     * @param navigationView
     */
    private void setupNavigationView(NavigationView navigationView){
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                // Returning true marks the item as handled, so the NavigationView shows it as the
                // selected entry.
                return true;
            }
        });
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the toggle icon matches whether the drawer was restored open or
        // closed.
        drawerToggle.syncState();
    }
    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        // The toggle receives configuration changes as well, so its indicator is updated with the
        // rest of the activity.
        drawerToggle.onConfigurationChanged(config);
    }

    /**
     * Lädt einen entsprechenden Fragment inhalt, wenn der Entsprechende Menüpunkt gewählt wurde
     * @param menuItem Der Menüpunkt der gewählt wurde
     */
    public void selectDrawerItem(MenuItem menuItem){
        Class fragmentClass;
        Bundle bundle=new Bundle();
        // Every fragment receives the account name under the same key this activity received it
        // with.
        bundle.putString("loggedAccountInSQL",accountName);
        switch (menuItem.getItemId()){
            case R.id.nav_erinnerungen:
                fragmentClass= ReminderFragment.class;
                toolbar.setTitle(getString(R.string.txt_opt_erinnerungen));
                selectedMenuIndex=0;
                break;
            case R.id.nav_wochen:
                fragmentClass= WeeklyFragment.class;
                selectedMenuIndex=1;
                toolbar.setTitle(R.string.txt_woechentlich);
                break;
            case R.id.nav_archiv:
                fragmentClass= ArchiveFragment.class;
                toolbar.setTitle(R.string.txt_archiv_heute);
                selectedMenuIndex=2;
                break;
            case R.id.nav_einstellungen:
                fragmentClass= SettingsFragment.class;
                toolbar.setTitle(R.string.txts_Einstellungen);
                selectedMenuIndex=3;
                break;
            case R.id.nav_hilfe:
                fragmentClass= HelpFragment.class;
                toolbar.setTitle(R.string.txts_Hilfe);
                selectedMenuIndex=4;
                break;
            case R.id.nav_about:
                fragmentClass= AboutFragment.class;
                toolbar.setTitle(R.string.txts_About);
                selectedMenuIndex=5;
                break;

            case R.id.nav_impressum:
                fragmentClass= ImprintFragment.class;
                toolbar.setTitle(R.string.txt_impressum);
                selectedMenuIndex=6;
                break;
            default:
                fragmentClass= ReminderFragment.class;
                toolbar.setTitle(R.string.txt_opt_erinnerungen);
                // Unknown ids fall back to the reminders list; 111 marks this case in
                // selectedMenuIndex, apart from the values 0 to 6 set above.
                selectedMenuIndex=111;
                break;
        }
        Fragment fragment=null;
        try{
            // Built by reflection through the public no-argument constructor; if that throws, the
            // stack trace is printed and fragment stays null when it reaches the loader below.
            fragment=(Fragment) fragmentClass.newInstance();
            fragment.setArguments(bundle);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Tapping an entry that is already checked does nothing: the drawer stays open and no
        // fragment is loaded. The reminders entry starts out checked through showInitialFragment.
        if(!menuItem.isChecked()){
            menuItem.setChecked(true);
            drawerLayout.closeDrawers();
            new Thread(new FragmentLoader(fragment)).start();

        }


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the navigation button press to open or close the drawer; any other
        // item goes to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    /**
     * Run on its own thread: it waits 300 ms, then pops the top back-stack entry and replaces the
     * contents of R.id.container with the given fragment. An interrupted sleep is logged and the
     * swap is skipped.
     */
    private class FragmentLoader implements Runnable{
        private Fragment fragment;
        public FragmentLoader(Fragment fragment){
            this.fragment=fragment;
        }

        @Override
        public void run() {
            try{
                Thread.sleep(300);
                FragmentManager fm=getSupportFragmentManager();
                fm.popBackStack();
                fm.beginTransaction().replace(R.id.container,this.fragment).commit();
            }catch (InterruptedException inter){
                Log.i(getClass().getName(),"BAD TRANSACTION: "+inter);
            }
        }
    }
    /**
     * Zuständig für das anzeigen des anfänglichen Fragments
     */
    private void showInitialFragment(){
        toolbar.setTitle(R.string.txt_opt_erinnerungen);
        selectedMenuIndex=0;
        // Index 0 is the first menu entry, which is paired here with ReminderFragment; checking it
        // makes selectDrawerItem ignore that entry until another one is chosen. Unlike
        // selectDrawerItem, this fragment gets no arguments bundle.
        navigationView.getMenu().getItem(selectedMenuIndex).setChecked(true);
        ReminderFragment reminderFragment=new ReminderFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container,reminderFragment).commit();
    }

    /**
     * Aktualisiert das Widget der Anwendung
     */
    private void updateWidget(){
        Log.i("HHH: ","Try to update Widget");
        // The widget is refreshed through the broadcast action "drarinix.widget.update". It is called
        // at start and at logout.
        Intent i=new Intent(getApplication(), RecallTodoList.class);
        i.setAction("drarinix.widget.update");
        getApplication().sendBroadcast(i);
    }

    /**
     * Prüft die Intentwerte und reagiert entsprechend
     * @param actuallyLoggedAccountName Der Name des Accounts, mit welchem aktuell angemeldet ist.
     */
    private void loadAccount(String actuallyLoggedAccountName){
        // Set to true only on first use, where the dialog chain below already covers privacy and
        // liability, so the separate checks at the end are skipped.
        boolean termsAndConditions=false;


        AccountManager manager=new AccountManager(getApplicationContext(),actuallyLoggedAccountName);
        manager.selectAccount(actuallyLoggedAccountName);
        // getBoolean yields false when the extra is absent, as in MainActivity's automatic
        // redirect, so only a login with the checkbox ticked clears the login requirement here.
        boolean saveLogin=getIntent().getExtras().getBoolean("SAVELOGIN");
        if(saveLogin){
            manager.setLoginRequired(false);
        }
        String lastAccount=manager.getUsername();
        // The marker "ERROR:USERNAME" from getUsername is treated as first use: default settings
        // are written with the system default notification and alarm sound URIs.
        if(lastAccount.equals("ERROR:USERNAME")){
            manager.createDefaultSettings(actuallyLoggedAccountName,Settings.System.DEFAULT_NOTIFICATION_URI+"","" +Settings.System.DEFAULT_ALARM_ALERT_URI);
            if(saveLogin){
                manager.setLoginRequired(false);

            }
            // Each dismiss listener opens the next dialog, so terms, privacy, liability and news
            // appear one after another instead of stacked.
            TermsDialog dialog=new TermsDialog(this,R.style.cust_dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PrivacyDialog privacyDialog=new PrivacyDialog(HauptBoard.this);
                    privacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LiabilityDialog liabilityDialog=new LiabilityDialog(HauptBoard.this);
                            liabilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showNewsIfNeeded();
                                }
                            });
                            liabilityDialog.show();
                        }
                    });
                    privacyDialog.show();
                }
            });
            dialog.show();
            Log.i("StartPage:","Preferences wurden gesetzt.");
            termsAndConditions=true;
        }else{
            // Zeige Hinweise
            showNewsIfNeeded();
        }

        Log.i(getClass().getName(),"Datenschutz: "+manager.isPrivacyAccepted());
        Log.i(getClass().getName(),"Haftungsausschluss: "+manager.isDisclaimerAccepted());
        Log.i(getClass().getName(),"test");

        // For a returning user, the privacy and liability dialogs are shown independently of each
        // other and of the news dialog, so more than one can be open at a time.
        if(!manager.isPrivacyAccepted() && !termsAndConditions){
            PrivacyDialog dialog=new PrivacyDialog(HauptBoard.this);
            dialog.show();
        }
        if(!manager.isDisclaimerAccepted() && !termsAndConditions){
            LiabilityDialog liabilityDialog=new LiabilityDialog(HauptBoard.this);
            liabilityDialog.show();
        }
    }

    private void showNewsIfNeeded() {
        // Uses the AccountManager constructor without an account name.
        AccountManager accountManager=new AccountManager(getApplicationContext());
        if(accountManager.shouldShowNews()){
            NewsDialog dialog= new NewsDialog(HauptBoard.this);
            dialog.show();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Static, so the flag is shared by every instance of this activity.
        isPaused=true;
    }
    @Override
    protected void onResume(){
        super.onResume();
        isPaused=false;
    }
    public boolean isVideoAdEnabled(){
        return videoAdEnabled;
    }
}

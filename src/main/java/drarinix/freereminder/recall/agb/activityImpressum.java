/*
 * Builds a padded TextView in code and shows a single string resource in it.
 */
package drarinix.freereminder.recall.agb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import drarinix.freereminder.recall.R;

/**
 * Zeigt das Impressum
 */
public class activityImpressum extends Activity {

    /**
     * Subclass instance initializers run after this default is assigned and before onCreate, so
     * the value they set is the one shown.
     */
    int text = R.string.txt_impressum_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(text);
        setContentView(textView);
    }
}

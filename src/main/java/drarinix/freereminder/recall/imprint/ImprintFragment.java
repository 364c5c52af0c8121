/*
 * Fragment version of the imprint screen: its whole view is a padded TextView holding the string
 * resource in text.
 */
package drarinix.freereminder.recall.imprint;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import drarinix.freereminder.recall.R;

/**
 * Zeigt das Impressum
 */
public class ImprintFragment extends Fragment {

    /**
     * Protected so a subclass can assign another resource in an initializer before onCreateView
     * reads it.
     */
    protected int text = R.string.txt_impressum_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        TextView textView = new TextView(getActivity());
        textView.setPadding(32, 32, 32, 32);
        textView.setText(text);
        return textView;
    }
}

/*
 * Shows the help text by reusing the imprint screen with a different string resource.
 */
package drarinix.freereminder.recall.settings.help;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.imprint.ImprintFragment;

/**
 * Zeigt die Hilfe
 */
public class HelpFragment extends ImprintFragment {
    {
        text = R.string.txt_hilfe_text;
    }
}

/*
 * Reuses the activityImpressum screen and sets the privacy text in an initializer.
 */
package drarinix.freereminder.recall.agb;

import drarinix.freereminder.recall.R;

/**
 * Zeigt die Datenschutzerklärung
 */
public class activityDatenschutz extends activityImpressum {
    {
        text = R.string.txt_datenschutz_text;
    }
}

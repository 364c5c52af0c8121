/*
 * Reuses the activityImpressum screen and sets the liability text in an initializer.
 */
package drarinix.freereminder.recall.agb;

import drarinix.freereminder.recall.R;

/**
 * Zeigt den Haftungsausschluss
 */
public class activityHaftungsausschluss extends activityImpressum {
    {
        text = R.string.txt_haftung_text;
    }
}

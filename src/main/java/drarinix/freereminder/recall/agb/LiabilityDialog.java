/*
 * Shows the liability text in a dialog that only its OK button closes; pressing OK saves
 * disclaimerAccepted as true for the selected account.
 */
package drarinix.freereminder.recall.agb;

import android.content.Context;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.settings.AccountManager;

public class LiabilityDialog extends TermsDialog {

    public LiabilityDialog(Context context) {
        super(context, R.style.cust_dialog, R.string.txt_haftung_text);
    }

    @Override
    void accept(AccountManager settings) {
        settings.setDisclaimerAccepted(true);
    }
}

/*
 * Shows the privacy text in a dialog that only OK closes; pressing OK saves privacyAccepted as
 * true in the selected account's settings.
 */
package drarinix.freereminder.recall.agb;

import android.content.Context;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.settings.AccountManager;

public class PrivacyDialog extends TermsDialog {

    public PrivacyDialog(Context context) {
        super(context, R.style.cust_dialog, R.string.txt_datenschutz_text);
    }

    @Override
    void accept(AccountManager settings) {
        settings.setPrivacyAccepted(true);
    }
}

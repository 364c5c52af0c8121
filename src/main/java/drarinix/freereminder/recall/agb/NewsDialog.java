/*
 * Shows the news text in a dialog that only OK closes; pressing OK saves showNews as false, so
 * shouldShowNews returns false from then on.
 */
package drarinix.freereminder.recall.agb;

import android.content.Context;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.settings.AccountManager;

public class NewsDialog extends TermsDialog {

    public NewsDialog(Context context) {
        super(context, R.style.cust_dialog, R.string.txt_news_text);
    }

    @Override
    void accept(AccountManager settings) {
        settings.setShowNews(false);
    }
}

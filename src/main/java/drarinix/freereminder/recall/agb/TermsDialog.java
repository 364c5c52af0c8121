/*
 * Shows a text resource in a dialog that cannot be cancelled, so the OK button is the only way to
 * close it. Pressing OK first calls accept with the settings of the currently selected account and
 * then dismisses; subclasses override accept to store their own flag.
 */
package drarinix.freereminder.recall.agb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.settings.AccountManager;

/**
 * Zeigt die Nutzungsbedingungen mit einem Button zum Bestätigen
 */
public class TermsDialog extends Dialog {

    public TermsDialog(Context context, int theme) {
        this(context, theme, R.string.txt_agb_text);
    }

    /**
     * Package-private so the text dialogs in this package can pass their own string resource; the
     * public constructor passes the terms text.
     */
    TermsDialog(Context context, int theme, int text) {
        super(context, theme);
        setContentView(R.layout.dialog_text);
        setCancelable(false);
        ((TextView) findViewById(R.id.textViewDialogText)).setText(text);
        findViewById(R.id.buttonDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept(new AccountManager(getContext()));
                dismiss();
            }
        });
    }

    /**
     * Hält fest, dass der Text bestätigt wurde
     */
    void accept(AccountManager settings) {
    }
}

/*
 * Forwards dialog button clicks to a wrapped listener until attachTo's window-detach callback
 * clears the reference; after that, clicks are ignored. Only the delegate field is cleared, and
 * the wrapper stays registered with the dialog.
 */
package app.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

// Drops the wrapped listener once the dialog window is detached.
public final class SafeClickListener implements DialogInterface.OnClickListener {
    private DialogInterface.OnClickListener delegate;

    private SafeClickListener(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    public static SafeClickListener of(DialogInterface.OnClickListener delegate) {
        return new SafeClickListener(delegate);
    }

    /**
     * Until this is called, the delegate is never cleared.
     */
    public void attachTo(Dialog dialog) {
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(
            new ViewTreeObserver.OnWindowAttachListener() {
                public void onWindowAttached() {}
                public void onWindowDetached() {
                    delegate = null;
                }
            }
        );
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read once into a local so the null check and the call see the same reference.
        DialogInterface.OnClickListener current = delegate;
        if (current != null) {
            current.onClick(dialog, which);
        }
    }
}

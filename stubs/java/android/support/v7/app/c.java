// Stand-in for the support library's AlertDialog under its obfuscated name c
// (android.support.v7.app), with its Builder c.a: the platform's AlertDialog. The button texts that
// the obfuscated a(listener)/b(listener) calls dropped are the platform's OK and Cancel.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** setTitle(CharSequence) */
        public a a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** setTitle(int) */
        public a a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** setView(View) */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setPositiveButton(OK, listener) */
        public a a(DialogInterface.OnClickListener listener) {
            return a(dialog.getContext().getText(android.R.string.ok), listener);
        }

        /** setPositiveButton(text, listener) */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** setMessage(CharSequence) */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setNegativeButton(Cancel, listener) */
        public a b(DialogInterface.OnClickListener listener) {
            return b(dialog.getContext().getText(android.R.string.cancel), listener);
        }

        /** setNegativeButton(text, listener) */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** create() */
        public c a() {
            return dialog;
        }
    }
}

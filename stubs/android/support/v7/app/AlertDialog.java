// Stand-in for the support library's AlertDialog; its Builder (also named c.a by obfuscated
// callers) builds a platform android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Lets back and outside taps cancel the dialog. */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button; its listener gets BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button; its listener gets BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}

// Stand-in for the Android support library: the alert dialog (shrunk names) on the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	/** The builder. */
	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/** Back or a touch outside cancels the dialog. */
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** The dialog built. */
		public c b() {
			return dialog;
		}
	}
}

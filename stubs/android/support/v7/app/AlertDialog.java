// Stand-in for the Android support library's AlertDialog: the framework AlertDialog, with a Builder that takes
// the custom view as a layout id and the buttons, and makes a dialog of this class.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/**
 * Unlike the support library's AlertDialog, which builds on AppCompatDialog, this one is the
 * framework AlertDialog, so it gets no AppCompat styling.
 */
public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static class Builder {

		private final Context context;

		private final int themeResId;

		private boolean cancelable = true;

		private int viewLayoutResId;

		private CharSequence positiveText;

		private DialogInterface.OnClickListener positiveListener;

		private CharSequence negativeText;

		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setView(int layoutResId) {
			viewLayoutResId = layoutResId;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context, themeResId);
			dialog.setCancelable(cancelable);
			if (viewLayoutResId != 0) {
				dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(viewLayoutResId, null));
			}
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}

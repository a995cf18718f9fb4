/*
 * Builds dialogs without a title bar from a layout chosen by the caller. The Builder collects a
 * title, a message and up to two buttons with listeners, and create inflates the layout, fills
 * whichever standard view ids it contains and wires the buttons. A click only forwards to the
 * listener with the BUTTON_POSITIVE or BUTTON_NEGATIVE code and does not dismiss the dialog, so
 * listeners must close it themselves. The field getters read the layout inflated by the latest
 * create call.
 */
package com.pritavia.voltageotg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A dialog shown in one of the app's dialog layouts; the layout holds the views that it needs
 * (title, message, positiveButton, negativeButton and its fields).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private int layoutId;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * Set only by create; every getter below dereferences it and throws a NullPointerException
		 * if called before create.
		 */
		private View layout;

		public Builder(Context context, int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// A window feature has to be requested before setContentView, so this call comes
			// first.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			layout = LayoutInflater.from(context).inflate(layoutId, null);
			dialog.setContentView(layout);
			setText(R.id.title, title);
			setText(R.id.message, message);
			bindButton(dialog, R.id.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * Keeps the layout's own text when the view id is missing or no text was given.
		 */
		private void setText(int id, String text) {
			TextView view = (TextView) layout.findViewById(id);
			if (view != null && text != null) {
				view.setText(text);
			}
		}

		/**
		 * A button missing from the layout is ignored, and one without a listener is hidden even
		 * when text was set, so a null listener is how a one-button dialog is made.
		 */
		private void bindButton(final CustomDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) layout.findViewById(id);
			if (button == null) {
				return;
			}
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the dialog and the fixed which code, so one listener shared by both
					// buttons can tell them apart.
					listener.onClick(dialog, which);
				}
			});
		}

		/**
		 * Returns null when the inflated layout has no such field.
		 */
		public EditText getRegstUser() {
			return (EditText) layout.findViewById(R.id.regstUser);
		}

		public EditText getRegstPass() {
			return (EditText) layout.findViewById(R.id.regstPass);
		}

		public EditText getRegstAgain() {
			return (EditText) layout.findViewById(R.id.regstAgain);
		}

		public EditText getRegstName() {
			return (EditText) layout.findViewById(R.id.regstName);
		}

		public EditText getRegstPhone() {
			return (EditText) layout.findViewById(R.id.regstPhone);
		}

		public EditText getRegstCompany() {
			return (EditText) layout.findViewById(R.id.regstCompany);
		}

		public EditText getEditUpper() {
			return (EditText) layout.findViewById(R.id.editUpper);
		}

		public EditText getEditLower() {
			return (EditText) layout.findViewById(R.id.editLower);
		}
	}
}

package com.velnovex.demotime;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Alert dialog drawn from R.layout.custom_dialog_advance, built with {@link Builder}. Button
 * clicks reach the listener with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE and then
 * close the dialog; a tap on a single-choice item passes its index and leaves the dialog open.
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private String[] items;
		private int checkedItem = -1;
		private DialogInterface.OnClickListener itemListener;
		private boolean cancelable = true;
		private boolean autoDismissClickOk = true;
		/** The dialog made by the last show(). */
		private CustomAlertDialog dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * A view shown below the message, e.g. a picker or a list.
		 */
		public Builder setView(View view) {
			this.contentView = view;
			return this;
		}

		/**
		 * A null text hides the button.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * A null text hides the button.
		 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * A list with one checked row; checkedItem -1 checks none. A tap checks the row and
		 * passes its index to listener as which.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.checkedItem = checkedItem;
			this.itemListener = listener;
			return this;
		}

		/**
		 * Whether the back key and a touch outside close the dialog.
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * With false the positive button leaves the dialog open and its listener closes it. Read
		 * at each click, so it also applies to a dialog already shown.
		 */
		public Builder setAutoDismissClickOk(boolean autoDismissClickOk) {
			this.autoDismissClickOk = autoDismissClickOk;
			return this;
		}

		/**
		 * Builds the dialog from the values set so far and shows it.
		 */
		public CustomAlertDialog show() {
			dialog = create();
			dialog.show();
			return dialog;
		}

		/**
		 * Closes the dialog made by the last show(), if it is still showing.
		 */
		public void dismiss() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		private CustomAlertDialog create() {
			final CustomAlertDialog alert = new CustomAlertDialog(context, R.style.dialog_tran);
			View layout = View.inflate(context, R.layout.custom_dialog_advance, null);

			View titlePanel = layout.findViewById(R.id.title_panel);
			if (TextUtils.isEmpty(title)) {
				titlePanel.setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.title_message)).setText(title);
			}

			View contentPanel = layout.findViewById(R.id.contentPanel);
			if (TextUtils.isEmpty(message)) {
				contentPanel.setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			}

			FrameLayout custom = (FrameLayout) layout.findViewById(R.id.custom);
			View body = contentView;
			if (body == null && items != null) {
				body = createList(alert);
			}
			if (body == null) {
				layout.findViewById(R.id.customPanel).setVisibility(View.GONE);
			} else {
				// A view kept from an earlier dialog of this builder is moved over.
				if (body.getParent() instanceof ViewGroup) {
					((ViewGroup) body.getParent()).removeView(body);
				}
				custom.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
			}

			Button positive = (Button) layout.findViewById(R.id.button1);
			Button negative = (Button) layout.findViewById(R.id.button2);
			setUpButton(alert, positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setUpButton(alert, negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			if (positiveText == null || negativeText == null) {
				layout.findViewById(R.id.view_divider_left).setVisibility(View.GONE);
			}
			if (positiveText == null && negativeText == null) {
				layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
			}

			alert.setCancelable(cancelable);
			alert.setCanceledOnTouchOutside(cancelable);
			alert.setContentView(layout);
			return alert;
		}

		private void setUpButton(final CustomAlertDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					if (which != DialogInterface.BUTTON_POSITIVE || autoDismissClickOk) {
						dialog.dismiss();
					}
				}
			});
		}

		private ListView createList(final CustomAlertDialog dialog) {
			final ListView listView = new ListView(context);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_dialog_list_item_radio, items));
			if (checkedItem >= 0 && checkedItem < items.length) {
				listView.setItemChecked(checkedItem, true);
				listView.setSelection(checkedItem);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (itemListener != null) {
						itemListener.onClick(dialog, position);
					}
				}
			});
			return listView;
		}
	}
}

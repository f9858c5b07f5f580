/*
 * Builds a themed dialog from one inflated layout, filling its title, body and up to two buttons
 * from values collected on the nested Builder. Builder setters only store values. create()
 * inflates fario_dialog_layout and picks the normal or the progress theme. It then runs the title,
 * content and button passes, each of which hides the parts left empty. The button pass keeps the
 * buttons and footer it finds in fields, so the centering step can reach them after both buttons
 * are set up.
 */
package com.taobao.fario.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.usertrace.DeviceInfo;

/**
 * Dialog
 */
public class CustomDialog extends Dialog {
	/**
	 * Uses the FarioDialog style; the two-argument form lets create() pass the progress style
	 * instead.
	 */
	public CustomDialog(Context context) {
		super(context, R.style.FarioDialog);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		/**
		 * Set to true during create() when the matching button text is non-empty, then read by
		 * setButtonsLayout to arrange the footer.
		 */
		private boolean isShowPBtn;
		private boolean isShowNBtn;
		private View contentView;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		/**
		 * When true, create() uses the FarioProgressDialog style, skips the minimum width and
		 * sizes the layout to wrap content on both axes.
		 */
		private boolean isInProgressMode = false;

		// 由于横跨多个方法，需要声明
		private Button positiveButton;
		private Button negativeButton;
		private ViewGroup footerView;

		/**
		 * Minimum dialog width in dp, multiplied by the device density in create().
		 */
		private final static float MIN_WIDTH_IN_NORMAL_MODEL = 280f;
		/**
		 * Header bottom margin in dp, used when the dialog has neither a message nor a content
		 * view.
		 */
		private final static float TITLE_MARGIN_BOTTOM_WITHOUT_CONTENTVIEW = 10.7f;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Unlike the other setters this returns void, so it cannot be chained; call it before
		 * create().
		 */
		public void setInProgressMode(boolean isInProgressMode) {
			this.isInProgressMode = isInProgressMode;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The resource overloads resolve their text through the builder's context at once, so the
		 * id must exist when the setter is called.
		 */
		public Builder setMessage(int message) {
			this.message = context.getText(message).toString();
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getText(title).toString();
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = context.getText(positiveButtonText).toString();
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = context
					.getText(negativeButtonText).toString();
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Values are read only here, so every setter must be called first. Each call builds a new
		 * dialog.
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final CustomDialog dialog;
			if (isInProgressMode) {
				dialog = new CustomDialog(context, R.style.FarioProgressDialog);
			} else {
				dialog = new CustomDialog(context);
			}
			// Inflated with no parent, so the layout params are supplied when the view is attached
			// below.
			ViewGroup layout = (ViewGroup) inflater.inflate(
					R.layout.fario_dialog_layout, null);

			// set dialog width property
			if (!isInProgressMode) {
				// E.g. at density 2.0 the minimum width is 280 * 2.0 = 560 px.
				layout.setMinimumWidth((int) (MIN_WIDTH_IN_NORMAL_MODEL * DeviceInfo.getInstance().getDeviceDensity()));
			}

			// set dialog content view layout
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			setTitleLayout(layout);
			setContentLayout(layout);
			setButtonsLayout(dialog, layout);

			// The layout is set again as the content view. In progress mode it wraps content on
			// both axes, instead of the match-parent width used by addContentView above.
			if (isInProgressMode) {
				dialog.setContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				dialog.setContentView(layout);
			}
			
			return dialog;
		}

		private void setTitleLayout(ViewGroup parent) {
			TextView titleView = (TextView) parent.findViewById(R.id.fario_dialog_title);
			// An empty or null title hides the whole header rather than showing a blank title row.
			if (TextUtils.isEmpty(title)) {
				parent.findViewById(R.id.fario_dialog_header).setVisibility(View.GONE);
			} else {
				titleView.setText(title);
			}
		}

		private void setContentLayout(ViewGroup parent) {
			// A non-empty message wins; a custom content view is then ignored.
			if (!TextUtils.isEmpty(message)) {
				TextView textView = (TextView) parent.findViewById(R.id.fario_dialog_message);
				textView.setText(message);
			} else if (contentView != null) {
				// Children from the layout file are removed so the custom view fills the container
				// at full width.
				ViewGroup contentLayout = (ViewGroup) parent
						.findViewById(R.id.fario_dialog_content_view);
				contentLayout.removeAllViews();
				contentLayout.addView(contentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				// With no body, the content area is hidden and the header gets a bottom margin
				// instead. E.g. 10.7 * density 2.0 = 21.4, cast down to 21 px.
				parent.findViewById(R.id.fario_dialog_content_view).setVisibility(
						View.GONE);
				View headerView = parent.findViewById(R.id.fario_dialog_header);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerView
						.getLayoutParams();
				lp.bottomMargin = (int) (TITLE_MARGIN_BOTTOM_WITHOUT_CONTENTVIEW * DeviceInfo
						.getInstance().getDeviceDensity());
				parent.updateViewLayout(headerView, lp);
			}
		}

		/**
		 * Both buttons are initialised first because the layout step reads the show flags and
		 * button fields they set.
		 */
		private void setButtonsLayout(Dialog dialog, View view) {
			initPositiveBtn(dialog, view);
			initNegativeBtn(dialog, view);

			// adjust the position of buttons
			if (!isShowNBtn || !isShowPBtn) {
				// The footer changes only when at most one button shows; with both, the layout
				// file's placement is kept.
				footerView = (ViewGroup) view
						.findViewById(R.id.fario_dialog_footer);

				// With no buttons, the whole footer is hidden.
				if (!isShowNBtn && !isShowPBtn) { // no button available
					footerView.setVisibility(View.GONE);
				} else if (isShowPBtn && !isShowNBtn) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) positiveButton
							.getLayoutParams();
					// View.NO_ID has the value -1, the same as RelativeLayout.TRUE, so this turns
					// centering on. The 0 on the next line clears the left alignment, so the lone
					// positive button sits in the middle.
					lp.addRule(RelativeLayout.CENTER_IN_PARENT, View.NO_ID);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					footerView.updateViewLayout(positiveButton, lp);

				} else if (!isShowPBtn && isShowNBtn) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) negativeButton
							.getLayoutParams();
					// Same centering for a lone negative button, clearing its right alignment
					// instead.
					lp.addRule(RelativeLayout.CENTER_IN_PARENT, View.NO_ID);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					footerView.updateViewLayout(negativeButton, lp);
				}
			}
		}

		private void initPositiveBtn(final Dialog dialog,
				View view) {
			positiveButton = (Button) view
					.findViewById(R.id.fario_dialog_positiveButton);
			// Empty text hides the button. A button with text but no listener is shown, but
			// clicking it does nothing.
			if (!TextUtils.isEmpty(positiveButtonText)) {
				positiveButton.setText(positiveButtonText);
				isShowPBtn = true;
				if (positiveButtonClickListener != null) {
					positiveButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Reads the builder's listener field at click time and passes
									// it the built dialog and BUTTON_POSITIVE.
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else
			{
				positiveButton.setVisibility(View.GONE);
			}
		}

		/**
		 * Mirror of initPositiveBtn for the negative button, reporting BUTTON_NEGATIVE.
		 */
		private void initNegativeBtn(final Dialog dialog,
				View view) {
			negativeButton = (Button) view
					.findViewById(R.id.fario_dialog_negativeButton);
			if (!TextUtils.isEmpty(negativeButtonText)) {
				negativeButton.setText(negativeButtonText);
				isShowNBtn = true;
				if (negativeButtonClickListener != null) {
					negativeButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else
			{
				negativeButton.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud), which no registry here serves.
 * Only what the app calls: a dialog with a spinning progress indicator, shown while a search runs.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class KProgressHUD {

	public enum Style {
		SPIN_INDETERMINATE
	}

	private final Dialog dialog;

	private KProgressHUD(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		// The window background is transparent, so only the bare spinner shows, unlike
		// KProgressHUD, which draws it on a dark rounded panel.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
	}

	public static KProgressHUD create(Context context) {
		return new KProgressHUD(context);
	}

	/** The only style the app uses is the spinning indicator, which is what this HUD shows. */
	public KProgressHUD setStyle(Style style) {
		return this;
	}

	public KProgressHUD show() {
		if (!isShowing()) {
			dialog.show();
		}
		return this;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dismiss() {
		if (isShowing()) {
			dialog.dismiss();
		}
	}
}

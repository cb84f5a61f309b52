package com.welrevia.light.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welrevia.light.wight.SocoolDialog;

public class Utils {

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a SocoolDialog of the given subject whose confirm and cancel buttons both close it and
	 * then report to listener.
	 */
	public static void showSocoolDialog(Context context, int title, int msg,
			SocoolDialog.OnButtonClickListener listener, int confirmText, int cancelText, int subject) {
		SocoolDialog dialog = new SocoolDialog(context, 0, subject);
		dialog.setTitleText(title);
		dialog.setMsgText(msg);
		// The button texts are resolved here, while the title and message go in as ids.
		dialog.setConfirmButtonText(context.getString(confirmText));
		dialog.setCancelButtonText(context.getString(cancelText));
		// One listener serves both buttons; it is an inner class, so it is bound to this dialog.
		View.OnClickListener onClick = dialog.new ZteDialogOnclickListener(listener);
		dialog.setConfirmButtonListener(onClick);
		dialog.setCancelButtonListener(onClick);
		dialog.show();
	}
}

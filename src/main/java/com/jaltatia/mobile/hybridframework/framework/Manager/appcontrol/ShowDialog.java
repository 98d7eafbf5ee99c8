/*
 * Builds an AlertDialog from the first argument, read as a JSON object or, when it does not parse,
 * shown as the plain message. Button entries fill the positive, negative and neutral slots in that
 * order, and every slot shares one click listener that reports the clicked Button.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.jaltatia.mobile.hybridframework.framework.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按js对象字面量创建对话框：{title : "..", msg : "..", buttons : [{text : ".."}, ...]}。
 * type为0时是只有第一个按钮的提示框，为1时按顺序显示全部按钮（最多三个）。
 * 点击按钮时把被点击的Button交给IDialogListener。
 */
public class ShowDialog {
	/**
	 * Slot for the i-th button entry (0 positive, 1 negative, 2 neutral); its length also caps how
	 * many entries are used.
	 */
	private static final int[] WHICH = { DialogInterface.BUTTON_POSITIVE,
			DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

	public interface IDialogListener {
		void confirm(View v);
	}

	public Dialog createDialog(String[] params, int type, final IDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance());
		JSONArray buttons = null;
		try {
			JSONObject json = new JSONObject(params[0]);
			builder.setTitle(json.optString("title"));
			builder.setMessage(json.optString("msg"));
			buttons = json.optJSONArray("buttons");
		} catch (JSONException e) {
			builder.setMessage(params[0]);
		}
		// Example: four entries give three buttons with type 1 and one with type 0; a missing
		// array gives none.
		int count = buttons == null ? 0 : Math.min(buttons.length(), WHICH.length);
		if (type == 0) {
			count = Math.min(count, 1);
		}
		// One-element holder lets the listener reach the dialog, which is created only after the
		// listener; clicks can only come once create has filled it.
		final AlertDialog[] dialog = new AlertDialog[1];
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					listener.confirm(dialog[0].getButton(which));
				}
			}
		};
		for (int i = 0; i < count; i++) {
			JSONObject button = buttons.optJSONObject(i);
			String text = button == null ? "" : button.optString("text");
			if (WHICH[i] == DialogInterface.BUTTON_POSITIVE) {
				builder.setPositiveButton(text, onClick);
			} else if (WHICH[i] == DialogInterface.BUTTON_NEGATIVE) {
				builder.setNegativeButton(text, onClick);
			} else {
				builder.setNeutralButton(text, onClick);
			}
		}
		dialog[0] = builder.create();
		return dialog[0];
	}
}

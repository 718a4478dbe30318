/*
 * Builds each alert dialog and shows it at once: a plain one with only an OK button, and a buy
 * dialog whose positive button opens the about screen.
 */
package com.garvevik.fbalbum.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvevik.fbalbum.AboutActivity;
import com.garvevik.fbalbum.R;

public class AlertUtil {

	public static void showDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener makes OK simply dismiss the dialog.
		builder.setPositiveButton(context.getString(R.string.button_ok), null);
		builder.create().show();
	}

	/**
	 * The trial-limit dialog. Its buy button opens AboutActivity with the extra "buy", which starts
	 * the purchase there; cancel only closes it.
	 */
	public static void showDialogBuy(final Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.button_buy),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(context, AboutActivity.class);
						// AboutActivity reads this boolean extra; the trial test checks that it
						// arrives as true.
						i.putExtra("buy", true);
						// Started from the same context that was given to the builder and captured
						// by this listener.
						context.startActivity(i);
					}
				});
		builder.setNegativeButton(context.getString(R.string.button_cancel), null);
		builder.create().show();
	}
}

package com.garvevik.fbalbum;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts the manifest's launcher activity, LoginActivity, and prints what its
 * first screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("tab: " + bar.getTabAt(i).getText()
					+ (bar.getSelectedTab() == bar.getTabAt(i) ? " (selected)" : ""));
		}
		print(activity.findViewById(R.id.ui_container));
	}

	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			String hint = text.getHint() == null ? "" : " hint \"" + text.getHint() + "\"";
			System.out.println(view.getClass().getSimpleName() + ": \"" + text.getText() + "\"" + hint);
		}
	}
}

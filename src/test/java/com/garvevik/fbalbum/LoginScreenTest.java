/*
 * Robolectric tests of the login screen's two tabs, run end to end against the app's database.
 * submit() builds the activity, selects a tab, fills both fields and clicks the shared button.
 * Every controller is kept so tearDown can destroy it, and DatabaseHelper.account is cleared
 * between steps so each login has to set it again.
 */
package com.garvevik.fbalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private final List<ActivityController<LoginActivity>> controllers = new ArrayList<ActivityController<LoginActivity>>();

	@After
	public void tearDown() {
		for (ActivityController<LoginActivity> c : controllers) {
			c.pause().stop().destroy();
		}
		DatabaseHelper.account = null;
	}

	/** Starts LoginActivity on the given tab, fills the fields and presses the button. */
	private LoginActivity submit(int tab, String name, String password) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		controllers.add(controller);
		LoginActivity activity = controller.get();
		// Tab 0 is Login and tab 1 is Create Account.
		activity.getSupportActionBar().getTabAt(tab).select();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.username)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void assertOpensPhotos(LoginActivity activity) {
		// A successful submit starts PActivity and finishes the login activity.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private int accountCount(LoginActivity activity) {
		// Takes and releases its own helper, which keeps the open-helper count balanced.
		DatabaseHelper helper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
		int count = helper.getAccountDao().queryForAll().size();
		OpenHelperManager.releaseHelper();
		return count;
	}

	@Test
	public void createAccountThenLogIn() {
		LoginActivity created = submit(1, "ann", "secret");
		assertOpensPhotos(created);
		// The id of the created row, compared later to show that the login found the same account.
		int id = DatabaseHelper.account.id;
		assertEquals("ann", DatabaseHelper.account.username);

		DatabaseHelper.account = null;
		LoginActivity loggedIn = submit(0, "ann", "secret");
		assertOpensPhotos(loggedIn);
		assertEquals(id, DatabaseHelper.account.id);
	}

	@Test
	public void refusals() {
		String blank = text(R.string.message_login_blank);
		// A name made only of spaces trims to empty and is refused as blank.
		submit(0, " ", "secret");
		assertEquals(blank, ShadowToast.getTextOfLatestToast());
		// An empty password is also refused on the Create tab, since both tabs share the check.
		submit(1, "bob", "");
		assertEquals(blank, ShadowToast.getTextOfLatestToast());

		submit(1, "bob", "secret");
		DatabaseHelper.account = null;
		// Wrong password: a toast, no account set, and the screen stays open.
		LoginActivity wrong = submit(0, "bob", "other");
		assertEquals(text(R.string.message_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(DatabaseHelper.account);
		assertFalse(wrong.isFinishing());

		// A taken username is refused and no second row is added, even with a new password.
		LoginActivity taken = submit(1, "bob", "again");
		assertEquals(text(R.string.message_username_taken), ShadowToast.getTextOfLatestToast());
		assertEquals(1, accountCount(taken));
	}

	private static String text(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}

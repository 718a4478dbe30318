/*
 * Robolectric tests of the about screen and the trial limit. Each test gets a fresh account set as
 * DatabaseHelper.account and adds SecureFile rows to reach a photo count. A helper starts each
 * activity and records its controller, so tearDown can destroy them all before it releases the
 * database helper. IabHelper.allowNextPurchase lets the next buy succeed, and a success shows up
 * as one AccountFile row.
 */
package com.garvevik.fbalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.android.vending.billing.IabHelper;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.*;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mitalio.pick.CustomGallery;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
	DatabaseHelper db;
	List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() {
		db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// Assigns and creates in one step, so the stored row gets its id before the photo rows
		// below refer to it.
		db.getAccountDao().create(DatabaseHelper.account = new Account());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Bare SecureFile rows tied to the current account; only their count matters here.
	 */
	void photos(int n) {
		for (int i = 0; i < n; i++) {
			SecureFile f = new SecureFile();
			f.account = DatabaseHelper.account;
			db.getSecureFileDao().create(f);
		}
	}

	<T extends Activity> T start(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		started.add(c);
		// Runs queued main-thread work, so whatever onCreate posted has finished before the test
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void showsTrialAndPurchaseButtonBuys() {
		photos(2);
		AboutActivity a = start(AboutActivity.class, null);
		assertEquals("1.0.0 version", ((TextView) a.findViewById(R.id.message_version)).getText().toString());
		// The trial text formatted with the count of 2 stored photos.
		assertEquals(a.getString(R.string.message_version_current1, 2),
				((TextView) a.findViewById(R.id.version_text_detail)).getText().toString());
		View buy = a.findViewById(R.id.purchase_button);
		// Without allowNextPurchase, the first click records nothing and the button stays visible.
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getAccountFileDao().countOf());
		assertEquals(View.VISIBLE, buy.getVisibility());

		IabHelper.allowNextPurchase();
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.getAccountFileDao().countOf());
		assertEquals(a.getString(R.string.message_purchase_successfully),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After a successful purchase, the button is hidden but still in the layout.
		assertEquals(View.INVISIBLE, buy.getVisibility());
	}

	@Test
	public void trialDialogBuysAndLiftsLimit() throws Exception {
		// Fixes ANDROID_ID for the run, before PActivity starts.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device42");
		// 100 stored photos put the account at the limit, so importing one more is refused until
		// the purchase.
		photos(100);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		try (OutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CustomGallery g = new CustomGallery();
		g.pType = 1;
		g.sdcardPath = png.getPath();
		Intent picked = new Intent().putParcelableArrayListExtra("all_path", new ArrayList<>(List.of(g)));
		PActivity p = start(PActivity.class, null);
		// AsyncTasks run inline, so an import finishes within the idle call after the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Over the limit: the buy dialog opens AboutActivity with "buy", which starts the purchase.
		p.addPhoto(null);
		// addPhoto started the picker; answering its intent with the picked list stands in for the
		// picker returning.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, picked);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent buyIntent = shadowOf(p).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), buyIntent.getComponent().getClassName());
		assertTrue(buyIntent.getBooleanExtra("buy", false));
		// Opening the buy screen alone records nothing yet.
		assertEquals(0, db.getAccountFileDao().countOf());
		IabHelper.allowNextPurchase();
		start(AboutActivity.class, buyIntent);
		// The purchase row's di equals the value PActivity reports, which ties the full version to
		// this device.
		assertEquals(p.getUniqueId(), db.getAccountFileDao().queryForAll().get(0).di);

		p.addPhoto(null);
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, picked);
		shadowOf(Looper.getMainLooper()).idle();
		// With the purchase recorded, the same import is allowed: 100 plus 1 gives 101.
		assertEquals(101, db.getSecureFileDao().countOf());
	}
}

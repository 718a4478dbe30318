/*
 * Robolectric tests of the Facebook photo screen against a local graph. graph() writes SQL tables
 * to a file and points the facebook.graph.file system property at it, and the screen is expected
 * to read from those tables. The tests check the friend list, search, one person's photos,
 * selection, import into PActivity, and the retry after a connection error. reset() clears the
 * static session, the shared selected-photo list, the property and the signed-in account, since
 * all of these outlive a test.
 */
package com.garvevik.fbalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.Account;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mitalio.pick.GalleryAdapter;
import java.io.*;
import java.util.ArrayList;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	FActivity a;

	// Ann (1) is signed in; Bob (2) and Cara (3) are her friends, Dan (4) is only Bob's.
	// Bob: own album a1 (p1), profile album a2 (p2), tagged in Ann's p3; p4 is not his.
	void graph() throws Exception {
		// A real 20 by 10 PNG, so loading any photo URL gives a decodable image.
		File png = tmp.newFile("p.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Both src_big and src_small of every photo point at this same PNG file URI.
		String u = "'" + png.toURI() + "'," + "'" + png.toURI() + "'";
		File f = tmp.newFile("g.sql");
		PrintWriter w = new PrintWriter(f);
		w.println("CREATE TABLE me (uid);\nINSERT INTO me VALUES ('1');\nCREATE TABLE user (uid, name, pic_square);\n"
				+ "INSERT INTO user VALUES ('1','Ann Lee',''),('2','Bob Stone',''),('3','Cara Stone',''),('4','Dan Stone','');\n"
				+ "CREATE TABLE profile AS SELECT uid id, name, pic_square FROM user;\n"
				+ "CREATE TABLE friend (uid1, uid2);\nINSERT INTO friend VALUES ('1','2'),('1','3'),('2','4');\n"
				+ "CREATE TABLE album (aid, owner, type);\n"
				+ "INSERT INTO album VALUES ('a1','2','normal'),('a2','2','profile'),('a3','1','normal');\n"
				+ "CREATE TABLE photo (pid, aid, src_big, src_small);\nINSERT INTO photo VALUES ('p1','a1'," + u
				+ "),('p2','a2'," + u + "),('p3','a3'," + u + "),('p4','a3'," + u + ");\n"
				+ "CREATE TABLE photo_tag (pid, subject);\nINSERT INTO photo_tag VALUES ('p3','2');");
		w.close();
		// Set only after the file is complete; connectionErrorOkRetries calls this after a failed
		// start.
		System.setProperty("facebook.graph.file", f.getPath());
	}

	@After
	public void reset() {
		com.facebook.Session.setActiveSession(null);
		Global.selectedPhotoList.clear();
		System.clearProperty("facebook.graph.file");
		DatabaseHelper.account = null;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start() {
		a = Robolectric.setupActivity(FActivity.class);
		idle();
	}

	/**
	 * Finds the first view in the window showing the string's text, clicks it, then lets posted
	 * work run.
	 */
	void click(Activity act, int text) {
		ArrayList<View> v = new ArrayList<View>();
		act.getWindow().getDecorView().findViewsWithText(v, act.getString(text), View.FIND_VIEWS_WITH_TEXT);
		v.get(0).performClick();
		idle();
	}

	/**
	 * Renders each row of the result list and joins the descriptions with a trailing comma, for
	 * example "Ann Lee,Bob Stone,".
	 */
	String names() {
		ListView l = (ListView) a.findViewById(R.id.search_result);
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.fb_user_description)).getText() + ",";
		return s;
	}

	GalleryAdapter showPhotosOfBob() {
		ListView l = (ListView) a.findViewById(R.id.search_result);
		// Position 1 is Bob, who comes second after Ann in the default list.
		l.performItemClick(null, 1, 1);
		idle();
		return (GalleryAdapter) ((GridView) a.findViewById(R.id.gridFbPhotoGallery)).getAdapter();
	}

	@Test
	public void listShowsUserAndFriends() throws Exception {
		graph();
		start();
		// Dan is left out because he is a friend of Bob only, not of Ann.
		assertEquals("Ann Lee,Bob Stone,Cara Stone,", names());
	}

	@Test
	public void searchAndCancel() throws Exception {
		graph();
		start();
		((EditText) a.findViewById(R.id.search_value)).setText("sToNe");
		click(a, R.string.button_search);
		assertEquals("Bob Stone,Cara Stone,Dan Stone,", names());
		// Cancel empties the field and brings back the friend list.
		click(a, R.string.button_cancel);
		assertEquals("", ((EditText) a.findViewById(R.id.search_value)).getText().toString());
		assertEquals("Ann Lee,Bob Stone,Cara Stone,", names());
	}

	@Test
	public void photosOfPersonAndSelection() throws Exception {
		graph();
		start();
		GalleryAdapter g = showPhotosOfBob();
		// Child 1 of the switcher is the photo grid, shown in place of the list.
		assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.list__gallery_switcher)).getDisplayedChild());
		assertEquals(2, g.getCount());
		// p1 from Bob's own album and p3 where he is tagged; p2 from his profile album and p4 are
		// left out.
		assertEquals("p1p3", g.getItem(0).pid + g.getItem(1).pid);
		click(a, R.string.button_select_all);
		assertEquals(2, g.getSelected().size());
		click(a, R.string.button_clear_all);
		assertEquals(0, g.getSelected().size());
	}

	@Test
	public void importStoresOncePerPid() throws Exception {
		graph();
		// AsyncTasks run on the calling thread, so the import finishes before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DatabaseHelper h = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		DatabaseHelper.account = new Account();
		h.getAccountDao().create(DatabaseHelper.account);
		PActivity p = null;
		// The same photo is imported twice, through two fresh FActivity screens.
		for (int n = 0; n < 2; n++) {
			start();
			GridView grid = (GridView) a.findViewById(R.id.gridFbPhotoGallery);
			// Item 1 is p3; clicking its checkbox selects it.
			showPhotosOfBob().getView(1, null, grid).findViewById(R.id.checkbox).performClick();
			click(a, R.string.button_import);
			Intent i = shadowOf(a).getNextStartedActivity();
			// The started intent carries the boolean extra "fb", and PActivity is built from this
			// intent.
			assertTrue(i.getBooleanExtra("fb", false));
			ActivityController<PActivity> c = Robolectric.buildActivity(PActivity.class, i).setup();
			idle();
			p = c.get();
			// Destroyed in each round, so the next round starts a new PActivity.
			c.pause().stop().destroy();
		}
		// Still one row for p3 after two imports, and the second run reports "1 photos were
		// already" stored.
		assertEquals(1, h.getSecureFileDao().queryForEq("pid", "p3").size());
		assertEquals(1, h.getSecureFileDao().countOf());
		assertEquals(1, h.getFileDetailDao().countOf());
		assertTrue(((TextView) p.findViewById(R.id.encrypt_message)).getText().toString().contains("1 photos were already"));
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void connectionErrorOkRetries() throws Exception {
		// A missing file makes the first load fail with the connection error dialog.
		System.setProperty("facebook.graph.file", "/none.sql");
		start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.connection_error), shadowOf(d).getMessage());
		// A valid graph is written before the negative button is pressed, so the retry succeeds.
		graph();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Ann Lee,Bob Stone,Cara Stone,", names());
	}
}

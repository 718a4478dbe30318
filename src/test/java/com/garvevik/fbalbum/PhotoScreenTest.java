/*
 * Robolectric tests that run PActivity with native graphics, inline AsyncTasks and a real database
 * helper. setUp creates a signed-in account with one tag, Trip. store() adds a SecureFile with an
 * 8-pixel thumbnail and a FileDetail holding a full PNG whose width identifies it. Helpers find
 * buttons by their text, read the photo grid, tap a thumbnail's checkbox or image, and confirm the
 * latest dialog. The tests cover tabs, importing through a fake MediaStore provider, the trial
 * limit, delete, export, grouping, the full-size viewer, layout and back.
 */
package com.garvevik.fbalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.*;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mitalio.pick.CustomGallery;
import com.mitalio.pick.CustomGalleryActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** The photo screen (PActivity) driven through its layout, the picker and the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreenTest {
	DatabaseHelper db;
	Account me;
	Tag trip;
	ActivityController<PActivity> ctl;
	PActivity a;

	@Before
	public void setUp() {
		// Every AsyncTask runs at once on the calling thread, so the idle after an action sees its
		// results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		me = new Account();
		db.getAccountDao().create(me);
		// Set as the signed-in account before any activity starts.
		DatabaseHelper.account = me;
		trip = new Tag();
		trip.tagName = "Trip";
		trip.account = me;
		// Trip is this account's only tag, so it becomes the third tab.
		db.getTagDao().create(trip);
	}

	@After
	public void tearDown() {
		// Only tests that started the activity have a controller to destroy.
		if (ctl != null)
			ctl.pause().stop().destroy();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * PNG bytes of a w by 10 bitmap; the width later tells the photos apart.
	 */
	static byte[] png(int w) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	SecureFile store(Account acc, Tag tag, int w) {
		SecureFile sf = new SecureFile();
		sf.account = acc;
		sf.tag = tag;
		sf.createdDate = new Date();
		// The thumbnail is always 8 pixels wide; only the full file's width varies.
		sf.scaled = png(8);
		db.getSecureFileDao().create(sf);
		FileDetail fd = new FileDetail();
		fd.secureFile = sf;
		fd.file = png(w);
		// Named after its width, for example 30.png for w 30.
		fd.filename = w + ".png";
		db.getFileDetailDao().create(fd);
		return sf;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start() {
		ctl = Robolectric.buildActivity(PActivity.class).setup();
		a = ctl.get();
		idle();
	}

	void tab(int i) {
		ActionBar bar = a.getSupportActionBar();
		bar.selectTab(bar.getTabAt(i));
		idle();
	}

	/**
	 * Depth-first search for a Button whose text equals the label exactly; it returns null when
	 * there is none, and click then throws.
	 */
	static View find(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	static void click(Activity act, String button) {
		find(act.getWindow().getDecorView(), button).performClick();
		idle();
	}

	ListAdapter grid() {
		return ((GridView) a.findViewById(R.id.gridPhotoGallery)).getAdapter();
	}

	/**
	 * The fileId of each grid item in order, compared with SecureFile ids.
	 */
	List<Long> shown() {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < grid().getCount(); i++)
			ids.add(((CustomGallery) grid().getItem(i)).fileId);
		return ids;
	}

	void tap(int i, int view) {
		// Builds a fresh view for position i with listeners bound to the adapter's item, so the
		// click changes that item.
		grid().getView(i, null, null).findViewById(view).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void proceed() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** True while a database cursor that was never closed is still open. */
	static boolean cursorLeftOpen() {
		// Searches the errors CloseGuard recorded for a cursor's close method.
		return ShadowCloseGuard.getErrors().toString().contains("AbstractCursor.close");
	}

	int child(int id) {
		return ((ViewSwitcher) a.findViewById(id)).getDisplayedChild();
	}

	@Test
	public void tabsShowNewUnassignedAndEachTagOfTheAccount() {
		// A second account with its own tag and photo, none of which may appear.
		Account other = new Account();
		db.getAccountDao().create(other);
		Tag foreign = new Tag();
		foreign.tagName = "Foreign";
		foreign.account = other;
		db.getTagDao().create(foreign);
		store(other, null, 5);
		SecureFile loose = store(me, null, 5), inTrip = store(me, trip, 5);
		start();
		ActionBar bar = a.getSupportActionBar();
		// Three tabs: New, unassigned photos, and Trip; the other account's tag is not listed.
		assertEquals(3, bar.getTabCount());
		assertEquals("New", bar.getSelectedTab().getText());
		assertEquals("Trip", bar.getTabAt(2).getText());
		// The New tab starts empty and shows the prompt to add photos.
		assertEquals(0, grid().getCount());
		assertEquals(a.getString(R.string.message_add_photo),
				((TextView) a.findViewById(R.id.message_no_photo)).getText().toString());
		tab(1);
		// Tab 1 lists only this account's photos that have no tag.
		assertEquals(Arrays.asList((long) loose.id), shown());
		tab(2);
		assertEquals(Arrays.asList((long) inTrip.id), shown());
	}

	/** The device's MediaStore: rows of _ID, DATA, DISPLAY_NAME, DATE_ADDED. */
	public static class Media extends ContentProvider {
		/**
		 * Static so the test can fill it before the provider is built and read it after deletes.
		 */
		static List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the selection and order, and returns every row in insertion order; each row must
		 * have one value per requested column, four for the picker.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			for (Object[] row : rows)
				c.addRow(row);
			return c;
		}

		public int delete(Uri uri, String sel, String[] args) {
			// Deletes the row whose _ID equals args[0], and returns 1 when a row was removed.
			return rows.removeIf(r -> r[0].toString().equals(args[0])) ? 1 : 0;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	File file(String name, int w) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), png(w));
		return f;
	}

	@Test
	public void addPhotoImportsThePhotosPickedInTheGallery() throws Exception {
		Media.rows.clear();
		for (int i = 1; i <= 3; i++)
			Media.rows.add(new Object[] { i, file(i + ".png", 100 * i).getPath(), i + ".png", 1400000000L });
		// Registered under MediaStore's authority, so the picker's query reaches this provider.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		start();
		click(a, "Add");
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The Add button's intent resolves to the picker activity.
		assertEquals(CustomGalleryActivity.class.getName(),
				a.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		CustomGalleryActivity picker = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pick)).setup().get();
		GridView pg = picker.findViewById(R.id.gridGallery);
		assertEquals(3, pg.getAdapter().getCount());
		// The picker does not view on tap, so these image taps select items 0 and 2.
		pg.getAdapter().getView(0, null, pg).findViewById(R.id.image).performClick();
		pg.getAdapter().getView(2, null, pg).findViewById(R.id.image).performClick();
		click(picker, "Done");
		// The result arrives while the screen is stopped, and the screen then resumes, as after a
		// real return from the picker.
		ctl.pause().stop();
		shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ctl.restart().start().resume();
		idle();
		List<SecureFile> stored = db.getSecureFileDao().queryForAll();
		assertEquals(2, stored.size());
		assertEquals(2, grid().getCount());
		// Only row 2 is left: the two imported originals were deleted from MediaStore.
		assertEquals(1, Media.rows.size());
		assertEquals(2, Media.rows.get(0)[0]);
		for (SecureFile sf : stored) {
			Bitmap thumb = BitmapFactory.decodeByteArray(sf.scaled, 0, sf.scaled.length);
			// Thumbnails are 80 pixels wide whatever the source width, here 100 and 300.
			assertEquals(80, thumb.getWidth());
			FileDetail fd = db.getFileDetailDao().queryForEq("secureFile_id", sf.id).get(0);
			// The stored full bytes match the file written under the stored filename.
			assertArrayEquals(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), sf.filename).toPath()), fd.file);
		}
	}

	/**
	 * Stands in for the picker returning n type-1 items, all pointing at one 20-pixel PNG that is
	 * rewritten each time.
	 */
	void pick(int n) throws Exception {
		ArrayList<CustomGallery> picked = new ArrayList<CustomGallery>();
		for (int i = 0; i < n; i++) {
			CustomGallery cg = new CustomGallery();
			cg.pType = 1;
			cg.sdcardPath = file("p.png", 20).getPath();
			picked.add(cg);
		}
		click(a, "Add");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("all_path", picked));
		idle();
	}

	@Test
	public void importIsLimitedTo100PhotosUnlessTheFullVersionIsOfThisDevice() throws Exception {
		// Fixes ANDROID_ID for the run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		SecureFile first = store(me, null, 5);
		for (int i = 1; i < 95; i++)
			store(me, null, 5);
		start();
		pick(6);
		// 95 plus 6 would pass 100, so nothing is stored and the trial dialog offers Buy.
		assertEquals(95, db.getSecureFileDao().countOf());
		assertEquals(a.getString(R.string.message_trial_photo), message());
		assertEquals("Buy", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		db.getSecureFileDao().delete(first);
		pick(6);
		// With 94 stored, 6 more reach exactly 100, which is allowed.
		assertEquals(100, db.getSecureFileDao().countOf());
		AccountFile full = new AccountFile();
		// A purchase row whose di is not this device's value.
		full.di = "bought elsewhere";
		db.getAccountFileDao().create(full);
		pick(1);
		assertEquals(100, db.getSecureFileDao().countOf());
		assertEquals(a.getString(R.string.message_invalid_version), message());
		// The mismatching row is refused with the invalid-version message and removed.
		assertEquals(0, db.getAccountFileDao().countOf());
		// A row with this device's value lifts the limit, giving 101 photos.
		full.di = a.getUniqueId();
		db.getAccountFileDao().create(full);
		pick(1);
		assertEquals(101, db.getSecureFileDao().countOf());
	}

	@Test
	public void deleteRemovesTheSelectedPhotosAfterConfirming() {
		SecureFile keep = store(me, null, 5);
		store(me, null, 5);
		start();
		tab(1);
		tap(1, R.id.checkbox);
		click(a, "Delete");
		// The prompt counts the selection, here one photo.
		assertEquals("Delete 1 photo?", message());
		proceed();
		// Item 1 was removed, and the first stored photo remains.
		assertEquals(Arrays.asList((long) keep.id), shown());
		assertEquals(1, db.getSecureFileDao().countOf());
		// Delete must close every cursor it opens.
		assertFalse(cursorLeftOpen());
	}

	@Test
	public void exportWritesTheSelectedPhotosToExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		store(me, null, 30);
		store(me, null, 40);
		start();
		tab(1);
		click(a, "Select all");
		click(a, "Export");
		// The message ends with the directory, which lies under photoSafe on external storage.
		String dir = message().replaceFirst("2 photos were exported to ", "");
		assertTrue(dir.startsWith(Environment.getExternalStorageDirectory() + "/photoSafe/"));
		for (FileDetail fd : db.getFileDetailDao().queryForAll())
			assertArrayEquals(fd.file, Files.readAllBytes(new File(dir, fd.id + "_" + fd.filename).toPath()));
		click(a, "Clear all");
		click(a, "Export");
		// With nothing selected, export only shows a toast.
		assertEquals(a.getString(R.string.message_export_no_selection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void groupMovesTheSelectedPhotosToTheTappedTag() {
		SecureFile moved = store(me, null, 5), stays = store(me, null, 5);
		start();
		tab(1);
		tap(0, R.id.checkbox);
		click(a, "Group");
		// Child 1 of the panel switcher is the tag panel.
		assertEquals(1, child(R.id.panel_switcher));
		GridView tags = (GridView) a.findViewById(R.id.gridTagGallery);
		// Each tag row shows the tag's name.
		assertEquals("Trip", ((TextView) tags.getAdapter().getView(0, null, tags)).getText().toString());
		// Tapping the tag makes it the target for the move.
		tags.performItemClick(null, 0, 0);
		click(a, "Save");
		// Saving returns to the main panel and moves the photo out of the unassigned tab.
		assertEquals(0, child(R.id.panel_switcher));
		assertFalse(cursorLeftOpen());
		assertEquals(Arrays.asList((long) stays.id), shown());
		tab(2);
		assertEquals(Arrays.asList((long) moved.id), shown());
	}

	@Test
	public void tappingAThumbnailShowsThePhotoFullSize() {
		store(me, null, 30);
		store(me, null, 40);
		start();
		tab(1);
		tap(0, R.id.image);
		// Lets delayed main-thread work up to 100 ms run before the viewer is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ImageViewTouch image = (ImageViewTouch) a.findViewById(R.id.detail_image);
		assertEquals(1, child(R.id.photo_switcher));
		// The full photo, 30 pixels wide, is shown rather than the 8-pixel thumbnail.
		assertEquals(30, image.getDrawable().getIntrinsicWidth());
		assertEquals(DisplayType.FIT_TO_SCREEN, image.getDisplayType());
		// The action bar hides while the viewer is open.
		assertFalse(a.getSupportActionBar().isShowing());
		click(a, "Next");
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		click(a, "Previous");
		assertEquals(30, image.getDrawable().getIntrinsicWidth());
		// Each Zoom click moves the display type on: fit to screen, then fit if bigger, then none.
		click(a, "Zoom");
		assertEquals(DisplayType.FIT_IF_BIGGER, image.getDisplayType());
		click(a, "Zoom");
		assertEquals(DisplayType.NONE, image.getDisplayType());
		click(a, "Back");
		assertEquals(0, child(R.id.photo_switcher));
		assertTrue(a.getSupportActionBar().isShowing());
	}

	@Test
	public void theGridStartsBelowTheActionBarAndItsTabs() {
		store(me, null, 5);
		start();
		tab(1);
		// The platform's action bar container, looked up by name in the android package.
		View bar = a.getWindow().getDecorView().findViewById(
				a.getResources().getIdentifier("action_bar_container", "id", "android"));
		int[] barAt = new int[2], gridAt = new int[2];
		bar.getLocationInWindow(barAt);
		a.findViewById(R.id.gridPhotoGallery).getLocationInWindow(gridAt);
		assertTrue(bar.getHeight() > 0);
		// The grid's top is at or below the bar's bottom, so the tabs do not cover it.
		assertTrue(gridAt[1] >= barAt[1] + bar.getHeight());
	}

	@Test
	public void backAsksBeforeLeaving() {
		start();
		a.onBackPressed();
		assertEquals(a.getString(R.string.close_app), message());
		proceed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void actionsWithoutSelectionOrTagOnlyToast() {
		// With no tag left, grouping has nowhere to move photos.
		db.getTagDao().delete(trip);
		store(me, null, 5);
		start();
		tab(1);
		click(a, "Delete");
		// Delete and Group with nothing selected only show a toast.
		assertEquals(a.getString(R.string.message_delete_no_selection), ShadowToast.getTextOfLatestToast());
		click(a, "Group");
		assertEquals(a.getString(R.string.message_group_no_selection), ShadowToast.getTextOfLatestToast());
		tap(0, R.id.checkbox);
		click(a, "Group");
		// With a selection but no tag, Group shows a toast and the panel does not switch.
		assertEquals(a.getString(R.string.message_group_no_group), ShadowToast.getTextOfLatestToast());
		assertEquals(0, child(R.id.panel_switcher));
	}
}

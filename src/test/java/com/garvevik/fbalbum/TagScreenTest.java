package com.garvevik.fbalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.*;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagScreenTest {
	DatabaseHelper db;
	ActivityController<TagActivity> c;
	TagActivity a;
	Tag mine;

	@Before
	public void setUp() {
		db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		tag("Theirs", new Account());
		mine = tag("Mine", DatabaseHelper.account = new Account());
		c = Robolectric.buildActivity(TagActivity.class).setup();
		a = c.get();
	}

	@After
	public void tearDown() {
		c.pause().stop().destroy();
		OpenHelperManager.releaseHelper();
	}

	Tag tag(String name, Account acc) {
		if (acc.id == 0) db.getAccountDao().create(acc);
		Tag t = new Tag();
		t.tagName = name;
		t.account = acc;
		db.getTagDao().create(t);
		return t;
	}

	ListView list() {
		ListView l = (ListView) a.findViewById(R.id.listview);
		shadowOf(Looper.getMainLooper()).idle();
		l.measure(0, 0);
		l.layout(0, 0, 480, 800);
		return l;
	}

	void add(String name) {
		EditText e = (EditText) a.findViewById(R.id.tag_name_value);
		e.setText(name);
		((ViewGroup) e.getParent()).getChildAt(1).performClick();
	}

	@Test
	public void listsOnlyOwnTags() {
		ListView l = list();
		assertEquals(1, l.getChildCount());
		assertEquals("Mine", ((TextView) l.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());
	}

	@Test
	public void addTagAddsOne() {
		add("Trip");
		assertEquals(1, db.getTagDao().queryForEq("tagName", "Trip").size());
		assertEquals(2, list().getChildCount());
	}

	@Test
	public void deleteUnassignsPhotos() throws Exception {
		SecureFile f = new SecureFile();
		f.account = DatabaseHelper.account;
		f.tag = mine;
		db.getSecureFileDao().create(f);
		list().getChildAt(0).findViewById(R.id.tag_delete).performClick();
		assertNull(db.getTagDao().queryForId(mine.id));
		assertEquals(1, db.getSecureFileDao().queryBuilder().where().isNull("tag_id").countOf());
		assertEquals(0, list().getChildCount());
	}

	@Test
	public void blankOrTakenNameIsRefused() {
		add("   ");
		add("Mine");
		assertEquals(a.getString(R.string.message_tag_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(2, db.getTagDao().countOf());
	}
}

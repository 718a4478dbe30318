/*
 * Keeps a private photo collection backed by the database. Thumbnails are stored in SecureFile
 * rows and full image bytes in FileDetail rows, and the grid shows one group at a time, chosen by
 * action bar tab. Picked photos arrive through onActivityResult, or through loadFB when the start
 * intent carries "fb". Both paths run ConvertData, which reads each picture, saves both rows and
 * then adds the stored items to the grid. Tabs, tagging, deleting and exporting all go through
 * galleryAdapter's selection and the static DatabaseHelper.currentGroupId. onCreate must open the
 * DAOs and the image loader before initGallery builds the adapters.
 */
package com.garvevik.fbalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mitalio.pick.Action;
import com.mitalio.pick.CustomGallery;
import com.mitalio.pick.GalleryAdapter;
import com.mitalio.pick.TagAdapter;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.AccountFile;
import com.garvevik.fbalbum.domain.FileDetail;
import com.garvevik.fbalbum.domain.SecureFile;
import com.garvevik.fbalbum.domain.Tag;
import com.garvevik.fbalbum.util.AlertUtil;
import com.garvevik.fbalbum.util.SingleMediaScanner;
import com.garvevik.fbalbum.utilities.AES256Encrypt;
import com.garvevik.fbalbum.utilities.ByteFile;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Hosts the thumbnail grid, the tag panel in a sliding layout and a full-screen viewer, and
 * listens to its own action bar tabs to switch groups.
 */
public class PActivity extends SherlockActivity implements
		ActionBar.TabListener {
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these values.
	 */
	private static final int PHOTO_ID = 1;
	private static final int TAG_ID = 2;
	private static final int ABOUT_ID = 3;
	private static final int FACEBOOK_ID = 4;
	
	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;
	private MenuItem facebookItem;

	/**
	 * The four switchers pick which view each area shows. Child 0 of viewSwitcherPhoto is the grid
	 * area and child 1 is the full-size viewer. Child 0 of viewSwitcherGallery is the grid and
	 * child 1 holds the message text.
	 */
	GridView gridGallery;
	ViewSwitcher viewSwitcherGallery;
	ViewSwitcher viewSwitcherPhoto;
	ViewSwitcher viewSwitcherPanel;
	ViewSwitcher viewSwitcherProgress;
	GalleryAdapter galleryAdapter;
	SlidingUpPanelLayout layout;

	/**
	 * Used only to delay the viewer's fit-to-screen step in getFileDetail.
	 */
	Handler handler;
	ImageViewTouch detailImage;
	private static final String TAG = "PhotoActivity";

	/**
	 * Every callback is empty. Whether the panel is open is tracked in panelOpen by tagPhoto and
	 * onTabSelected instead.
	 */
	class MyPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelCollapsed(View panel) {
		}

		@Override
		public void onPanelExpanded(View panel) {
		}

		@Override
		public void onPanelAnchored(View panel) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's content out of screenshots and shows it blank in the
		// recent-apps list.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		// requestWindowFeature has to be called before setContentView, or the platform throws.
		this.requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_photo);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);

		handler = new Handler();

		layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// The library draws R.drawable.above_shadow as the panel's shadow itself; the layout's
		// shadowHeight sets its size.
		layout.setAnchorPoint(0.5f);
		layout.setPanelSlideListener(new MyPanelSlideListener());

		detailImage = (ImageViewTouch) findViewById(R.id.detail_image);
		viewSwitcherGallery = (ViewSwitcher) findViewById(R.id.gallery_switcher);
		viewSwitcherPhoto = (ViewSwitcher) findViewById(R.id.photo_switcher);
		viewSwitcherProgress = (ViewSwitcher) findViewById(R.id.progress_switcher);
		viewSwitcherPanel = (ViewSwitcher) findViewById(R.id.panel_switcher);
		// Starts with the message view showing instead of the grid until a group is loaded.
		viewSwitcherPhoto.setDisplayedChild(0);
		viewSwitcherGallery.setDisplayedChild(1);
		viewSwitcherProgress.setDisplayedChild(0);
		viewSwitcherPanel.setDisplayedChild(0);

		TextView message = (TextView) findViewById(R.id.message_no_photo);
		message.setText(R.string.message_add_photo);

		// The order matters: getHelper fills the DAO fields and initImageLoader sets imageLoader,
		// and initGallery then hands imageLoader to the new GalleryAdapter.
		databaseHelper = getHelper();
		initImageLoader();
		initGallery();
		fb = false;
		// The "fb" extra decides whether this launch also imports the list left in
		// Global.selectedPhotoList.
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			if(data.containsKey("fb"))
				fb = data.getBoolean("fb");
		}
		if(fb)
		{
			loadFB();
		}
		
	}
	/**
	 * Imports photos queued by another screen, applying the same limit checks as onActivityResult
	 * before it starts ConvertData.
	 */
	private void loadFB()
	{
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		// The global list is copied and then cleared, so the same queue is not imported again on a
		// later launch.
		selected.addAll(Global.selectedPhotoList);
		Global.selectedPhotoList.clear();

		List<AccountFile> accFile = getAccountFile();
		// With no AccountFile row, the collection is capped at 100 items counting every stored
		// SecureFile. For example, 95 stored plus 6 picked is 101 and is refused, while 94 plus 6
		// is allowed.
		if (accFile.size() == 0) {
			List<SecureFile> photoList = getAllPhoto();
			int size = selected.size();
			size = size + photoList.size();
			if (size > 100) {
				AlertUtil.showDialogBuy(this, "", getResources().getString(R.string.message_trial_photo));
				return;
			}
		} else {
			AccountFile acc = accFile.get(0);
			String id = getUniqueId();
			// A row whose di does not equal this device's getUniqueId value is deleted and the
			// import stops. The next import then finds no row and falls under the 100-item cap.
			if (!acc.di.equals(id)) {
				AlertUtil.showDialog(this, "", getResources().getString(R.string.message_invalid_version));
				accountFileDao.delete(acc);
				return;
			} else {
				System.out.println("equal");
			}
		}

		new ConvertData().execute(selected);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Tabs are rebuilt on each resume, so groups added or renamed in another screen appear
		// here.
		addTab();
		
	}

	List<String> additionalFiles;
	List<BitmapDrawable> additionalFilesImage;
	Button btnGalleryPick, btnGalleryPickMul;
	String action;
	TagAdapter tagAdapter;
	GridView tagGallery;
	boolean panelOpen;
	ImageView selectedImageView;
	ImageView imgSinglePick;
	List<Tag> tags = new ArrayList<Tag>();

	public void selectAll(View view) {
		galleryAdapter.selectAll(true);
	}

	public void clearAll(View view) {
		galleryAdapter.selectAll(false);
	}

	/**
	 * Builds the fixed "new" and "unassigned" tabs first, then one tab per Tag of the current
	 * account, carrying the Tag object as the tab's tag. onTabSelected tells the three kinds apart
	 * by that object and by the tab text.
	 */
	private void addTab() {
		getSupportActionBar().removeAllTabs();
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText(getText(R.string.tab_new));
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		tab = getSupportActionBar().newTab();
		tab.setText(getText(R.string.tab_unassigned));
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);

		// getAllTag also overwrites the tags field.
		tags = getAllTag();
		for (Tag t : tags) {
			tab = getSupportActionBar().newTab();
			tab.setText(t.tagName);
			tab.setTabListener(this);
			tab.setTag(t);
			getSupportActionBar().addTab(tab);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		facebookItem = menu.add(0, FACEBOOK_ID, 0, getText(R.string.tab_facebook));
		facebookItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		photoItem = menu.add(0, PHOTO_ID, 0, getText(R.string.tab_photo));
		photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		tagItem = menu.add(0, TAG_ID, 0, getText(R.string.tab_group));
		tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		aboutItem = menu.add(0, ABOUT_ID, 0, getText(R.string.tab_about));
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}
	
	/**
	 * Each navigation item starts its screen and finishes this one, so these screens replace each
	 * other rather than stacking.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case PHOTO_ID:
			break;
		case TAG_ID: {
			Intent i = new Intent(this, TagActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		}
			break;
		case ABOUT_ID: {
			Intent i = new Intent(this, AboutActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(i);
		}
			break;
		case FACEBOOK_ID: {
			Intent i = new Intent(this, FActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			handled = false;
		}
			break;
		default:
			handled = false;
			break;

		}
		return handled;
	}

	/**
	 * Maps a tab to a group id and stores it in DatabaseHelper.currentGroupId. A Tag tab uses the
	 * tag's id, "unassigned" uses 0 and loads untagged photos, and any other tab uses -1, which
	 * empties the grid. Later reloads after tagging or deleting reuse this stored id.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Tag t = (Tag) tab.getTag();
		// Closes an open tag panel first so it does not stay over a different group.
		if (panelOpen == true) {
			layout.collapsePane();
			viewSwitcherPanel.setDisplayedChild(0);
			panelOpen = !panelOpen;
		}
		;
		if (t != null) {
			Log.e("tag selected", "" + t.id + " " + t.tagName);
			DatabaseHelper.currentGroupId = t.id;
			try {
				getGroupPhoto(t.id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("tag selected", " -- " + tab.getText());
			// The tab text is compared against the string resource, so the "new" tab is whatever
			// is neither a Tag tab nor this text.
			if (tab.getText().equals(getText(R.string.tab_unassigned))) {
				DatabaseHelper.currentGroupId = 0;
				try {
					getGroupPhoto(null);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else {
				DatabaseHelper.currentGroupId = -1;
				try {
					getGroupPhoto(-1);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Toggles the tag panel. When the panel is closed, it needs at least one selected photo and at
	 * least one tag; it then disables the grid, pre-selects the current group's tag and expands
	 * the panel to half height. When the panel is open, it collapses it and applies the chosen tag
	 * with saveGroup.
	 */
	public void tagPhoto(View view) {
		ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if (panelOpen == true) {
			layout.collapsePane();
			saveGroup();
			galleryAdapter.setDisableView(false);
			viewSwitcherPanel.setDisplayedChild(0);
		} else {
			if (cgl.size() == 0) {
				Toast.makeText(this,
						getText(R.string.message_group_no_selection),
						Toast.LENGTH_SHORT).show();
				// The early returns leave panelOpen unchanged, so the panel state stays consistent.
				return;
			}
			ArrayList<Tag> tagList = (ArrayList<Tag>) getAllTag();
			if (tagList.size() == 0) {
				Toast.makeText(this, getText(R.string.message_group_no_group),
						Toast.LENGTH_SHORT).show();
				return;
			}
			galleryAdapter.setDisableView(true);
			viewSwitcherPanel.setDisplayedChild(1);
			// Marks the tag of the group being viewed, so saving without a change keeps the photos
			// where they are.
			for (Tag t : tagList) {
				if (t.id == DatabaseHelper.currentGroupId) {
					t.isSeleted = true;
				}
			}
			tagAdapter.addAll(tagList);
			layout.expandPane(.5f);
		}
		;
		// Reached only after opening or after saving, so panelOpen always matches whether the panel is
		// open.
		panelOpen = panelOpen ? false : true;
	}

	/**
	 * Moves every selected photo into the first selected tag with one UPDATE over a
	 * comma-separated id list, then reloads the current group. For example, file ids 4, 7 and 9
	 * give "id in (4,7,9)". Nothing changes when no tag is selected.
	 */
	private void saveGroup() {
		ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		ArrayList<Tag> tl = tagAdapter.getSelected();
		if (tl.size() > 0) {
			String idList = "";
			for (CustomGallery cg : cgl) {
				if (idList.length() == 0)
					idList += cg.fileId;
				else
					idList += "," + cg.fileId;
			}
			String query = "UPDATE secureFile SET tag_id=" + tl.get(0).id
					+ " WHERE id in (" + idList + ")";
			secureFileDao.updateRaw(query);
			try {
				getGroupPhoto(DatabaseHelper.currentGroupId);
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Request code 200 is the one onActivityResult handles; the picker returns its list under
	 * "all_path".
	 */
	public void addPhoto(View view) {
		Intent i = new Intent(Action.ACTION_MULTIPLE_PICK);
		startActivityForResult(i, 200);
	}

	/**
	 * Asks for confirmation with a plural message built from the selection count. On confirm it
	 * deletes the selected SecureFile rows with one raw statement and reloads the current group.
	 */
	public void deletePhoto(View view) {
		final ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if (cgl.size() == 0) {
			Toast.makeText(this,
					getText(R.string.message_delete_no_selection),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			String message = getResources().getQuantityString(R.plurals.message_confirm_delete, cgl.size(), cgl.size());
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.button_proceed),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							String idList = "";
							// Joins the ids with commas, with no leading comma because the first
							// id is added bare.
							for (CustomGallery cg : cgl) {
								if (idList.length() == 0)
									idList += cg.fileId;
								else
									idList += "," + cg.fileId;
							}
							String query = "Delete from secureFile WHERE id in ("
									+ idList + ")";
							Log.e("query", query);
							secureFileDao.updateRaw(query);

							try {
								getGroupPhoto(DatabaseHelper.currentGroupId);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					});
			builder.setNegativeButton(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog alert = builder.create();
			if (!alert.isShowing())
				alert.show();
		}
	}

	/**
	 * Writes the full bytes of each selected photo to a new folder under photoSafe on external
	 * storage. The folder is named from the current time in yyyyMMddHHmmss form, and each file is
	 * named after its FileDetail id and file name.
	 */
	public void exportPhoto(View view) {
		ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if (cgl.size() == 0) {
			Toast.makeText(this,
					getText(R.string.message_export_no_selection),
					Toast.LENGTH_SHORT).show();
		} else if (!isExternalStorageAvailable()) {
			Toast.makeText(this,
					getText(R.string.message_no_external_strorage),
					Toast.LENGTH_SHORT).show();
		} else if (isExternalStorageReadOnly()) {
			Toast.makeText(this,
					getText(R.string.message_storage_read_only),
					Toast.LENGTH_SHORT).show();
		} else {

			Date date = new Date();
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");

			String directory = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/photoSafe/" + sf.format(date) + "/";
			File dir = new File(directory);
			dir.mkdirs();

			// Each item is looked up and written on its own. A failure is only printed, and the
			// loop goes on with the next photo.
			for (CustomGallery cg : cgl) {
				try {
					QueryBuilder<FileDetail, Integer> queryBuilder = fileDetailDao
							.queryBuilder();
					Where<FileDetail, Integer> where = queryBuilder.where();
					where.eq("secureFile_id", cg.fileId);

					PreparedQuery<FileDetail> preparedQuery = queryBuilder
							.prepare();
					List<FileDetail> fdl = fileDetailDao.query(preparedQuery);
					if (fdl.size() > 0) {
						FileDetail fd = fdl.get(0);
						System.out.println(fd.filename);
						File f = new File(dir + "/" + fd.id + "_"
								+ fd.filename);
						FileOutputStream fos = new FileOutputStream(
								f.getAbsolutePath());
						try {
							// The finally block closes the stream even when the write fails.
							fos.write(fd.file);
						} finally {
							fos.close();
						}
						// updates gallery application about the newly created
						// image file
						new SingleMediaScanner(this, f);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The message counts every selected item, including ones that failed to write, and
			// names the folder.
			String message = getResources().getQuantityString(R.plurals.message_file_exported, cgl.size(), cgl.size(), directory);
			AlertUtil.showDialog(this , "", message);
		}

	}

	/**
	 * Reports whether the current account already holds a SecureFile with this pid. ConvertData
	 * uses it to skip remote photos that were imported earlier.
	 */
	public boolean pidExist(String pid) throws SQLException {
		boolean exists = false;
		QueryBuilder<SecureFile, Integer> queryBuilder = secureFileDao
				.queryBuilder();
		Where<SecureFile, Integer> where = queryBuilder.where();
		SelectArg accountArg = new SelectArg();
		accountArg.setValue(DatabaseHelper.account.id);

		SelectArg pidArg = new SelectArg();
		pidArg.setValue(pid);
		where.and(where.eq("pid", pidArg), where.eq("account_id", accountArg));

		PreparedQuery<SecureFile> preparedQuery = queryBuilder.prepare();

		List<SecureFile> secureFileList = secureFileDao.query(preparedQuery);
		if (secureFileList.size() > 0)
			exists = true;
		return exists;
	}

	/**
	 * Runs a raw join that pairs SecureFile names with FileDetail bytes and prints the row count
	 * and each name.
	 */
	private void mapperQuery() {
		String query = "Select SecureFile.filename, FileDetail.file from SecureFile, FileDetail WHERE FileDetail.secureFile_id=SecureFile.id and FileDetail.secureFile_id in ()";
		Log.e("query", query);

		GenericRawResults<DataFile> fdl = fileDetailDao.queryRaw(query,
				new RawRowMapper<DataFile>() {
					@Override
					public DataFile mapRow(String[] columnNames,
							String[] resultColumns) {
						DataFile fd = new DataFile(resultColumns[0],
								resultColumns[1].getBytes());
						return fd;
					}
				});
		try {
			System.out.println(fdl.getResults().size());
		} catch (SQLException e2) {
			e2.printStackTrace();
		}
		for (DataFile df : fdl) {
			System.out.println(df.filename);
		}
	}

	/**
	 * Holds one row from mapperQuery's raw result: a file name and the image bytes.
	 */
	class DataFile {
		String filename;
		byte[] imageData;

		public DataFile(String filename, byte[] imageData) {
			this.filename = filename;
			this.imageData = imageData;
		}
	}

	private static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the fully mounted state counts as available.
	 */
	private static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the shared ImageLoader that GalleryAdapter uses to draw thumbnails. RGB_565 uses 2
	 * bytes per pixel instead of 4, and the weak memory cache lets the garbage collector reclaim
	 * cached bitmaps.
	 */
	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(defaultOptions).memoryCache(
				new WeakMemoryCache());

		ImageLoaderConfiguration config = builder.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	ImageLoader imageLoader;
	/**
	 * Makes the tag grid single-choice: the tapped tag becomes selected and every other tag is
	 * cleared by id, so saveGroup's tl.get(0) is the tapped tag.
	 */
	GridView.OnItemClickListener mItemMulClickListener = new GridView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayList<Tag> tl = tagAdapter.getData();
			Tag s = tl.get(position);
			for (Tag t : tl) {
				if (t.id != s.id)
					t.isSeleted = false;
				else
					t.isSeleted = true;
			}
			tagAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Creates each adapter only once. imageViewHandler is passed in so that tapping a thumbnail
	 * posts message 0 with its id, which opens the viewer.
	 */
	private void initGallery() {
		System.out.println("initGallery");
		gridGallery = (GridView) findViewById(R.id.gridPhotoGallery);
		gridGallery.setFastScrollEnabled(true);

		if (galleryAdapter == null)
			galleryAdapter = new GalleryAdapter(this, imageLoader, true, imageViewHandler);
		galleryAdapter.setMultiplePick(true);
		gridGallery.setAdapter(galleryAdapter);

		tagGallery = (GridView) findViewById(R.id.gridTagGallery);
		tagGallery.setFastScrollEnabled(true);

		if (tagAdapter == null)
			tagAdapter = new TagAdapter(this);
		tagGallery.setOnItemClickListener(mItemMulClickListener);
		tagAdapter.setMultiplePick(true);
		tagGallery.setAdapter(tagAdapter);

	}

	/**
	 * Imports a list of picked items off the main thread. Each item is stored as a SecureFile with
	 * an 80 px thumbnail plus a FileDetail with the full bytes. Items that are stored are switched
	 * to pType 2, and onPostExecute adds only those to the grid.
	 */
	private class ConvertData extends
			AsyncTask<ArrayList<CustomGallery>, Integer, String> {
		ProgressBar progressBar;
		TextView encrypt;
		ArrayList<CustomGallery> cgList;

		@Override
		protected void onPreExecute() {
			// Hides the grid and shows the progress view while the import runs.
			viewSwitcherGallery.setDisplayedChild(1);
			viewSwitcherProgress.setDisplayedChild(1);
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			
			encrypt = (TextView) findViewById(R.id.encrypt_message);
			String message = getResources().getString(R.string.message_encrypting);
			encrypt.setText(String.format(message, "..."));

			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);
			progressBar.setProgress(0);
			super.onPreExecute();

		};

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
			String message = getResources().getString(R.string.message_encrypting);
			String duplicateMessage = getResources().getString(R.string.message_duplicate);
			
			String s = values[1] + "/" + cgList.size();
			int duplicate = 0;
			Log.e("values.length", "" + values.length);
			if(values.length == 3)
				duplicate = values[2];
			Log.e("duplicate", duplicate + "  " + values[2]);
			if(duplicate != 0)
			{
				encrypt.setText(String.format(message, s)+ "\n" + String.format(duplicateMessage, duplicate));
			}
			else
			{
				encrypt.setText(String.format(message, s));
			}
			
		}

		@Override
		protected String doInBackground(ArrayList<CustomGallery>... cgLists) {

			String response = "";
			cgList = cgLists[0];
			int counter = 0;
			int pidDuplicate = 0;
			for (CustomGallery customGallery : cgList) {
				try {
					if (customGallery.pType == 3) {
						Log.e("FB", "FB" + pidExist(customGallery.pid));
						if (pidExist(customGallery.pid)) {
							Log.e("FB", "exist");
							pidDuplicate++;
						} else {
							Log.e("FB", "added");
							URL url = new URL(customGallery.url);
							String filename = FilenameUtils
									.getName(customGallery.url);
							Log.e("filename", filename);
							URLConnection ucon = url.openConnection();

							InputStream is = ucon.getInputStream();
							byte[] fileByte;
							try {
								fileByte = IOUtils.toByteArray(is);
							} finally {
								is.close();
							}

							// The SecureFile is created before the FileDetail that points to it.
							// Its id is copied to the gallery item afterwards so that the viewer
							// and later queries can find it.
							SecureFile sf = new SecureFile();
							sf.account = DatabaseHelper.account;
							sf.createdDate = new Date();
							sf.filename = filename;
							sf.pid = customGallery.pid;

							Bitmap bm = BitmapFactory.decodeByteArray(fileByte,
									0, fileByte.length);
							// thumbnail: longer side scaled to 80 px
							float scale = 80.0f
									/ (bm.getWidth() < bm.getHeight() ? bm
											.getHeight() : bm.getWidth());
							Bitmap sbm = Bitmap.createScaledBitmap(bm,
									(int) (bm.getWidth() * scale),
									(int) (bm.getHeight() * scale), true);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							sbm.compress(Bitmap.CompressFormat.PNG,
									10, stream);

							sf.scaled = stream.toByteArray();

							addImage(sf);

							customGallery.fileId = sf.id;
							customGallery.data = sf.scaled;
							customGallery.pType = 2;

							FileDetail fd = new FileDetail();
							fd.secureFile = sf;
							fd.file = fileByte;
							fd.filename = filename;
							addImage(fd);
							Log.e("FB", "added2");

						}
					} else if (customGallery.pType == 1) {
						File file = new File(customGallery.sdcardPath);
						byte[] fileByte = ByteFile.fileToByte(file);

						SecureFile sf = new SecureFile();
						sf.account = DatabaseHelper.account;
						// The item's date is multiplied by 1000 to give the milliseconds that Date
						// expects.
						sf.createdDate = new Date(customGallery.date * 1000L);
						sf.filename = customGallery.filename;

						Bitmap bm = BitmapFactory.decodeByteArray(fileByte, 0,
								fileByte.length);
						float scale = 80.0f
								/ (bm.getWidth() < bm.getHeight() ? bm
										.getHeight() : bm.getWidth());
						Bitmap sbm = Bitmap.createScaledBitmap(bm,
								(int) (bm.getWidth() * scale),
								(int) (bm.getHeight() * scale), true);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						sbm.compress(Bitmap.CompressFormat.PNG,
								10, stream);

						sf.scaled = stream.toByteArray();

						addImage(sf);

						FileDetail fd = new FileDetail();
						customGallery.fileId = sf.id;
						customGallery.data = sf.scaled;
						customGallery.pType = 2;

						fd.secureFile = sf;
						fd.file = fileByte;
						fd.filename = customGallery.filename;
						addImage(fd);

						// remove the original from the public media store
						ContentResolver cr = getContentResolver();
						cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Images.Media._ID + "=?",
								new String[] { Long.toString(customGallery.id) });
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Progress is published for every item, including skipped and failed ones. For
				// example, after the 3rd of 8 items the percent is 3*100/8 = 37.
				counter++;
				Integer[] i = {counter * 100 / cgList.size(), counter, pidDuplicate};
				publishProgress(i);

			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the stored items (pType 2) join the grid; skipped and failed ones stay out.
			ArrayList<CustomGallery> stored = new ArrayList<CustomGallery>();
			for (CustomGallery cg : cgList)
				if (cg.pType == 2)
					stored.add(cg);
			// Takes the grid out of the loading state only after the stored items are added.
			galleryAdapter.addAll(stored);
			progressBar.setVisibility(View.INVISIBLE);
			viewSwitcherGallery.setDisplayedChild(0);
			viewSwitcherProgress.setDisplayedChild(0);
			viewSwitcherPhoto.setDisplayedChild(0);
		}
	}

	/**
	 * The helper and its DAOs are opened together in getHelper and released in onDestroy.
	 */
	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<SecureFile, Integer> secureFileDao;
	RuntimeExceptionDao<Tag, Integer> tagDao;
	RuntimeExceptionDao<FileDetail, Integer> fileDetailDao;
	RuntimeExceptionDao<AccountFile, Integer> accountFileDao;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(requestCode + " " + resultCode);

		switch (requestCode) {
		case 200:
			// The same limit check as loadFB runs here before any picked item is stored.
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<CustomGallery> selected = data
						.getParcelableArrayListExtra("all_path");
				List<AccountFile> accFile = getAccountFile();
				if (accFile.size() == 0) {
					List<SecureFile> photoList = getAllPhoto();
					int size = selected.size();
					size = size + photoList.size();
					if (size > 100) {
						AlertUtil.showDialogBuy(this, "", getResources().getString(R.string.message_trial_photo));
						return;
					}
				} else {
					AccountFile acc = accFile.get(0);
					String id = getUniqueId();
					if (!acc.di.equals(id)) {
						AlertUtil.showDialog(this, "", getResources().getString(R.string.message_invalid_version));
						accountFileDao.delete(acc);
						return;
					} else {
						System.out.println("equal");
					}
				}

				new ConvertData().execute(selected);

			}

			break;
		}

	}

	/**
	 * Releases the helper obtained in getHelper, so each OpenHelperManager.getHelper call is
	 * paired with one release.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Opens the helper only once and caches all four DAOs. Every DAO field stays null until this
	 * runs.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
			secureFileDao = databaseHelper.getSecureFileDao();
			tagDao = databaseHelper.getTagDao();
			fileDetailDao = databaseHelper.getFileDetailDao();
			accountFileDao = databaseHelper.getAccountFileDao();
		}
		return databaseHelper;
	}

	private void addImage(SecureFile secureFile) {
		secureFileDao.create(secureFile);
	}

	private void addImage(FileDetail fileDetail) {
		fileDetailDao.create(fileDetail);
	}

	/**
	 * A groupId of -1 only empties the grid and shows the "add photo" message. null or 0 loads
	 * SecureFile rows with no tag for the current account, and any other value loads rows with
	 * that tag_id. Each row becomes a pType 2 gallery item carrying its stored thumbnail.
	 */
	private void getGroupPhoto(Integer groupId) throws SQLException {
		if (groupId != null && groupId == -1) {
			galleryAdapter.clear();
			TextView message = (TextView) findViewById(R.id.message_no_photo);
			message.setText(R.string.message_add_photo);
		} else {
			ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
			QueryBuilder<SecureFile, Integer> queryBuilder = secureFileDao
					.queryBuilder();
			Where<SecureFile, Integer> where = queryBuilder.where();
			if (groupId == null || groupId == 0) {
				SelectArg accountArg = new SelectArg();
				accountArg.setValue(DatabaseHelper.account.id);
				where.and(where.isNull("tag_id"),
						where.eq("account_id", accountArg));
			} else {
				SelectArg groupArg = new SelectArg();
				where.eq("tag_id", groupArg);
				groupArg.setValue(groupId);
			}
			PreparedQuery<SecureFile> preparedQuery = queryBuilder.prepare();

			List<SecureFile> secureFileList = secureFileDao.query(preparedQuery);
			for (SecureFile sf : secureFileList) {
				CustomGallery cg = new CustomGallery();
				cg.id = sf.id;
				cg.fileId = sf.id;
				cg.sdcardPath = "";
				cg.filename = sf.filename;
				cg.date = sf.createdDate.getTime();
				cg.data = sf.scaled;
				cg.dataLength = sf.scaled.length;
				cg.pType = 2;
				galleryList.add(cg);
			}
			galleryAdapter.addAll(galleryList);
			// An empty result switches to the message view with the "no photo" text instead of
			// showing an empty grid.
			if (galleryList.size() == 0) {
				viewSwitcherPhoto.setDisplayedChild(0);
				viewSwitcherGallery.setDisplayedChild(1);
				viewSwitcherProgress.setDisplayedChild(0);
				TextView message = (TextView) findViewById(R.id.message_no_photo);
				message.setText(R.string.message_no_photo);
			} else {
				viewSwitcherPhoto.setDisplayedChild(0);
				viewSwitcherGallery.setDisplayedChild(0);
			}
		}
	}

	/**
	 * Opens the full-size viewer for one SecureFile id. It decodes the first matching FileDetail's
	 * bytes, hides the action bar and shows the viewer child. It does nothing when there is no
	 * detail row.
	 */
	private void getFileDetail(long id) throws SQLException {
		QueryBuilder<FileDetail, Integer> queryBuilder = fileDetailDao
				.queryBuilder();
		Where<FileDetail, Integer> where = queryBuilder.where();
		SelectArg idArg = new SelectArg();
		where.eq("secureFile_id", idArg);
		idArg.setValue(id);

		PreparedQuery<FileDetail> preparedQuery = queryBuilder.prepare();

		List<FileDetail> fileDetailList = fileDetailDao.query(preparedQuery);
		if (fileDetailList.size() > 0) {
			getSupportActionBar().hide();
			FileDetail fd = fileDetailList.get(0);
			byte[] bf = fd.file;
			Bitmap bm = BitmapFactory.decodeByteArray(bf, 0, bf.length);
			Matrix matrix = detailImage.getDisplayMatrix();

			// The 1f and 200f values bound the zoom scale for this image.
			detailImage.setImageBitmap(bm, matrix, 1f, 200f);
			viewSwitcherPhoto.setDisplayedChild(1);
			// After 100 ms the view steps through NONE and then FIT_TO_SCREEN, so the fit is
			// applied as a change of display type once the new bitmap is shown.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					detailImage.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
					detailImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
				}
			}, 100);

		}
	}

	/**
	 * Counts rows for the trial cap across the whole SecureFile table, not only the current
	 * account.
	 */
	private List<SecureFile> getAllPhoto() {
		List<SecureFile> secureFileList = secureFileDao.queryForAll();
		return secureFileList;
	}

	public List<AccountFile> getAccountFile() {
		List<AccountFile> accountFileList = accountFileDao.queryForAll();
		return accountFileList;
	}

	/**
	 * Loads the current account's tags into the tags field. If the query throws, the previous
	 * contents of tags are returned.
	 */
	private List<Tag> getAllTag() {
		try {
			QueryBuilder<Tag, Integer> queryBuilder = tagDao.queryBuilder();
			Where<Tag, Integer> where = queryBuilder.where();
			SelectArg accountArg = new SelectArg();
			where.eq("account_id", accountArg);
			accountArg.setValue(DatabaseHelper.account.id);

			PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();

			tags = tagDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Derives a device string by encrypting the ANDROID_ID bytes with the ANDROID_ID as the key
	 * and hex-encoding the result. The limit checks compare this string with the stored
	 * AccountFile row.
	 */
	public String getUniqueId() {
		String deviceId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String tm = "";
		byte[] encryptedArray;
		String encrypted;
		try {
			encryptedArray = AES256Encrypt.encryptByte(
					deviceId.getBytes(),
					deviceId);
			encrypted = new String(encryptedArray);
			tm = AES256Encrypt.toHex(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tm;
	}

	public void back(View view) {
		getSupportActionBar().show();
		viewSwitcherPhoto.setDisplayedChild(0);
	}

	/**
	 * Cycles the viewer through the DisplayType values in declared order, wrapping from the last
	 * back to the first.
	 */
	public void zoom(View view) {
		int current = detailImage.getDisplayType().ordinal() + 1;
		if (current >= ImageViewTouchBase.DisplayType.values().length)
			current = 0;

		detailImage.setDisplayType(ImageViewTouchBase.DisplayType.values()[current]);
	}

	/**
	 * Moves the viewer to the next item in the adapter. currentPosition changes only after the
	 * item loads, and nothing happens at the last item.
	 */
	public void next(View view) {
		ArrayList<CustomGallery> cgList = galleryAdapter.getAll();
		int next = galleryAdapter.currentPosition + 1;
		if (next < cgList.size()) {
			CustomGallery cg = cgList.get(next);
			try {
				getFileDetail(cg.fileId);
				galleryAdapter.currentPosition = next;
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Mirrors next, stopping at position 0.
	 */
	public void previous(View view) {
		ArrayList<CustomGallery> cgList = galleryAdapter.getAll();
		int previous = galleryAdapter.currentPosition - 1;
		if (previous >= 0) {
			CustomGallery cg = cgList.get(previous);
			try {
				getFileDetail(cg.fileId);
				galleryAdapter.currentPosition = previous;
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Back first leaves the full-size viewer. From the grid it asks for confirmation before
	 * finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (viewSwitcherPhoto.getDisplayedChild() == 1) {
			getSupportActionBar().show();
			viewSwitcherPhoto.setDisplayedChild(0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			String message = getString(R.string.close_app);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.button_proceed),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.setNegativeButton(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog alert = builder.create();
			if (!alert.isShowing())
				alert.show();
		}
	}

	/**
	 * The field is set when the activity is constructed, so it already exists when initGallery
	 * passes it to GalleryAdapter. Only what 0 is acted on, and it needs a bundle with an "id"
	 * long.
	 */
	private final Handler imageViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// show the full-size photo for the tapped thumbnail
				Bundle dataBundle = msg.getData();
				if (dataBundle != null) {
					long id = dataBundle.getLong("id");
					try {
						getFileDetail(id);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set in onCreate from the start intent; when true, onCreate runs loadFB.
	 */
	boolean fb = false;
}

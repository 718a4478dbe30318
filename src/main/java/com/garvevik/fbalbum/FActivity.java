/*
 * Lets the user browse Facebook people (themselves, their friends, or a name search) in a list,
 * then choose photos of one of them from a multi-select grid. Each query method clears its target
 * list, builds an FQL GET Request to "/fql", stores it in the shared `request` field and calls
 * sendRequest. sendRequest runs that request behind a progress dialog if the session is open;
 * otherwise it opens the session for read and calls itself again once the state is OPENED. Every
 * callback dismisses the shared `loading` dialog, offers a retry on error, and parses the "data"
 * array into the user list or the gallery adapter. A ViewSwitcher shows the list as child 0 and
 * the grid as child 1; getSelected passes the chosen photos through Global.selectedPhotoList to
 * PActivity.
 */
package com.garvevik.fbalbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.mitalio.pick.CustomGallery;
import com.mitalio.pick.GalleryAdapter;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garvevik.fbalbum.adapter.FListAdapter;
import com.garvevik.fbalbum.fbdomain.User;
import com.garvevik.fbalbum.util.AlertUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FActivity extends SherlockActivity
{
	private static final String TAG = "FacebookActivity";
	/**
	 * Filled by onCreateOptionsMenu; the four entries are told apart in onOptionsItemSelected by
	 * their IDs, not by these references.
	 */
	private MenuItem photoItem, tagItem, aboutItem, facebookItem;
	/**
	 * IDs are Menu.FIRST plus offsets 0 to 3, so each of the four menu entries gets a distinct ID
	 * for the switch in onOptionsItemSelected.
	 */
	private static final int PHOTO_ID = Menu.FIRST;
	private static final int TAG_ID = Menu.FIRST + 1;
	private static final int ABOUT_ID = Menu.FIRST + 2;
	private static final int FACEBOOK_ID = Menu.FIRST + 3;
	// put your app id here ...
	static final String appId = "YOUR_FACEBOOK_APP_ID"; 
	private Context context;
	Session session;
	EditText searchText;
	ListView searchResult;
	public static List<CustomGallery> fbPhotoList = new ArrayList<CustomGallery>();
	/**
	 * Backs the list adapter: searchFql and fbGetFriends clear it before sending, and their
	 * callbacks refill it and then notify the adapter.
	 */
	List<User> userList = new ArrayList<User>();
	FListAdapter adapter;
	/**
	 * Message code that fbHandler handles by refreshing the photo grid after fbGetUserPhoto has
	 * filled the adapter's list.
	 */
	private static final int UPDATE_GALLERY = 1;
	GridView gridGallery;
	GalleryAdapter galleryAdapter;
	List<String> additionalFiles;
	List<BitmapDrawable> additionalFilesImage;
	ImageLoader imageLoader;
	ViewSwitcher viewSwitcherList;
	/**
	 * Holds the most recently built query. sendRequest and every retry button resend whatever is
	 * stored here when they run, so starting a new query replaces the one a pending retry would
	 * send.
	 */
	Request request;
	Button purchaseBtn;
	ImageView selectedImageView;
	/**
	 * Created anew by each sendRequest that executes; the callbacks dismiss it when the response
	 * arrives.
	 */
	ProgressDialog loading;

	/**
	 * Only UPDATE_GALLERY has an effect; every other message code is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler fbHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATE_GALLERY:
			{
				galleryAdapter.notifyDataSetChanged();
			}
			break;

			default:
				break;
			}
		}

	};

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots of this window and hides its content in the recent-apps
		// view.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_facebook);

		context = this;

		// The image loader has to be configured first, because initGallery and the FListAdapter
		// below both receive it.
		initImageLoader();
		initGallery();

		searchText = (EditText) findViewById(R.id.search_value);
		searchResult = (ListView) findViewById(R.id.search_result);

		// The session must exist before fbGetFriends runs at the end of onCreate, because
		// sendRequest calls methods on it.
		session = createSession();

		adapter = new FListAdapter(this, R.layout.row_record, userList,imageLoader);
		searchResult.setAdapter(adapter);
		searchResult
		.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Tapping a row loads the photos of that person, using the uid stored in the row's
				// User.
				fbGetUserPhoto(userList.get(position).uid);
			}
		});

		viewSwitcherList = (ViewSwitcher) findViewById(R.id.list__gallery_switcher);
		viewSwitcherList.setDisplayedChild(0);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the field becomes empty, including after cancel clears it, the full friends
				// list is loaded again in place of the search results.
				if(searchText.getText().toString().trim().length() == 0){
					fbGetFriends();
				}
			}
		});
		fbGetFriends();

	}

	/**
	 * Clearing the text fires afterTextChanged, which reloads the friends list.
	 */
	public void cancel(View v) {
		searchText.setText("");
	}

	public void search(View v) {
		searchFql(searchText.getText().toString());
	}

	/**
	 * Returns the switcher to the list, replaces the shared selection with the photos checked in
	 * the grid, and opens PActivity with the extra "fb" set to true before this activity finishes.
	 */
	public void getSelected(View v)
	{
		viewSwitcherList.setDisplayedChild(0);
		Global.selectedPhotoList.clear();
		Global.selectedPhotoList.addAll(galleryAdapter.getSelected());

		Intent i = new Intent(getBaseContext(), PActivity.class);
		i.putExtra("fb",true); 
		startActivity(i);
		finish();
	}

	public void selectAll(View v)
	{
		galleryAdapter.selectAll(true);
	}

	public void clearAll(View v)
	{
		galleryAdapter.selectAll(false);
	}

	private void initImageLoader()
	{
		// Photos are cached on disc and decoded as RGB_565, which uses 2 bytes per pixel instead
		// of 4. The weak memory cache lets bitmaps be reclaimed when memory runs low.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration.Builder builder =
				new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(
						defaultOptions).memoryCache(new WeakMemoryCache());
		ImageLoaderConfiguration config = builder.build();
		imageLoader = ImageLoader.getInstance();

		// ImageLoader is a process-wide singleton, so this configuration also applies to any other
		// user of it.
		imageLoader.init(config);
	}

	private void initGallery()
	{
		System.out.println("initGallery");
		gridGallery = (GridView) findViewById(R.id.gridFbPhotoGallery);
		gridGallery.setFastScrollEnabled(true);

		// An adapter that already exists is kept, so its photos and selection survive a repeated
		// call.
		if (galleryAdapter == null)
		{ 
			galleryAdapter = new GalleryAdapter(this, imageLoader, false,null);
		}
		// Multiple pick lets selectAll, clearAll and getSelected work on many photos at once.
		galleryAdapter.setMultiplePick(true);
		gridGallery.setAdapter(galleryAdapter);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All four entries are always shown with text; the Facebook entry stands for this screen.
		facebookItem = menu.add(0, FACEBOOK_ID, 0, getText(R.string.tab_facebook));
		facebookItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
										MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		photoItem = menu.add(0, PHOTO_ID, 0, getText(R.string.tab_photo));
		photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
										MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		tagItem = menu.add(0, TAG_ID, 0, getText(R.string.tab_group));
		tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
										MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		aboutItem = menu.add(0, ABOUT_ID, 0, getText(R.string.tab_about));
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
										MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case PHOTO_ID:
			Intent i = new Intent(this, PActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			return true;
		case TAG_ID:

			Intent i2 = new Intent(this, TagActivity.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i2);
			finish();
			return true;
		case FACEBOOK_ID:


			// Selecting the Facebook entry does nothing, because this activity is already showing.
			return false;
		case ABOUT_ID:
			Intent i3 = new Intent(this, AboutActivity.class);
			i3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(i3);
			return true;
		default:
			return false;
		}
	}

	private void printHash()
	{
		// Logs each signing certificate's SHA digest as Base64 and shows it in a dialog. Either
		// exception is swallowed, so nothing is shown if the package or algorithm is not found.
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.garvevik.fbalbum", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String b = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("KeyHash:", b);
				AlertUtil.showDialog(this, "", b);
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	// -------------- FACEBOOK -----------------
	// Reuses the active Session, or creates and activates a new one
	private Session createSession()
	{
		// The active session is reused unless there is none or it is closed. In that case a new
		// one is built with appId and registered as the active session.
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed())
		{
			Session.Builder builder = new Session.Builder(this);
			builder.setApplicationId(appId);
			session = builder.build();
			List<String> p = session.getPermissions();
			for (String string : p)
			{
				Log.e("p", string);
			}

			Session.setActiveSession(session);
		}
		return session;
	}

	public boolean isFacebookAvailable()
	{
		final String TARGET_INTENT = "text/plain";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Test; please ignore");        
		shareIntent.setType(TARGET_INTENT);
		List<ResolveInfo> resInfo = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo info : resInfo){
			ActivityInfo activity = info.activityInfo;
			Log.e("actividad ->", activity.name);
			if(activity.name.contains("com.facebook.katana")){
				// facebook activity exists
			}
		}
		return false;
	}

	public void searchFql(String name)
	{
		/*
		 * Example FQL query for users named John SELECT uid, name, pic_square FROM user WHERE
		 * strpos(lower(name),"john")>=0
		 */

		userList.clear();

		// strip double quotes so the search text cannot break out of the FQL string literals
		String safeName = name == null ? null : name.replace("\"", "");

		// Selects profiles whose lower-cased name contains the lower-cased search text; for
		// example "ann" keeps "Joanna". The double quotes in the text were already removed above,
		// so it stays inside the string literals.
		String fqlQuery = "SELECT  id, name, pic_square "
				+ " FROM  profile "
				+ "WHERE  CONTAINS(\"" + safeName + "\")" + "\tAND " 
				+ "   strpos(lower(name),lower(\"" + safeName
				+ "\")) >=0";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		request = new Request(session, "/fql", params,
				HttpMethod.GET, new Request.Callback()
		{
			public void onCompleted(Response response)
			{
				if(loading != null)
				{
					loading.dismiss();
				}
				FacebookRequestError er = response.getError();
				// The dialog cannot be cancelled; its OK button resends the stored request. The
				// parsing below still runs and does nothing if the response holds no graph object.
				if(er != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("");
					builder.setMessage(getResources().getString(R.string.connection_error));
					builder.setCancelable(false);
					builder.setNegativeButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							sendRequest();
						}
					});

					AlertDialog alert = builder.create();
					if(!alert.isShowing())
					{
						alert.show();
					}
				}
				GraphObject graphObject = response.getGraphObject();

				// Each row must hold name, id and pic_square. If one is missing, getString throws,
				// the loop stops, and the rows already added stay in userList without the adapter
				// being notified.
				if(graphObject!=null && graphObject.getProperty("data")!=null){
					try {
						String arry = graphObject.getProperty("data").toString();
						JSONArray jsonNArray = new JSONArray(arry);
						for(int loopIndex = 0; loopIndex < jsonNArray.length(); loopIndex++){
							JSONObject jsonObject=jsonNArray.getJSONObject(loopIndex);
							String name = jsonObject.getString("name");  
							// The profile table returns its key as "id", while the friends query
							// below reads "uid".
							String uid = jsonObject.getString("id"); 
							String pic_square = jsonObject.getString("pic_square"); 
							User u = new User(name, pic_square, uid);
							userList.add(u);
						}

						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		sendRequest();

	}

	public void fbGetFriends() 
	{
		userList.clear();

		// Returns the current user (me()) plus every uid2 listed as a friend of that user, so the
		// list always starts with at least one row once the call succeeds.
		String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid=me() OR uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		request = new Request(session, "/fql", params,
				HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				if(loading != null)
				{
					loading.dismiss();
				}
				FacebookRequestError er = response.getError();
				if(er != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("");
					builder.setMessage(getResources().getString(R.string.connection_error));
					builder.setCancelable(false);
					builder.setNegativeButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							sendRequest();
						}
					});

					AlertDialog alert = builder.create();
					if(!alert.isShowing())
					{
						alert.show();
					}
				}
				GraphObject graphObject = response.getGraphObject();
				if(graphObject!=null && graphObject.getProperty("data")!=null){
					try {
						String arry = graphObject.getProperty("data").toString();
						JSONArray jsonNArray = new JSONArray(arry);
						for(int loopIndex = 0; loopIndex < jsonNArray.length(); loopIndex++){
							JSONObject jsonObject=jsonNArray.getJSONObject(loopIndex);
							String name = jsonObject.getString("name");  
							String uid = jsonObject.getString("uid"); 
							String pic_square = jsonObject.getString("pic_square"); 
							User u = new User(name, pic_square, uid);
							userList.add(u);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		sendRequest();
	}

	public void fbGetUserPhoto(String userId) 
	{
		// Empties the grid's backing list before the new person's photos arrive; the grid itself
		// is only refreshed after the response is parsed.
		galleryAdapter.getAll().clear();

		// Collects photos in which the user is tagged, or that sit in any of the user's albums
		// except the album of type 'profile'.
		String fqlQuery = "SELECT pid, src_big, src_small FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject='"+userId+"') OR pid IN (SELECT pid FROM photo WHERE aid IN (SELECT aid FROM album WHERE owner='"+userId+"' AND type!='profile'))"; 

		Log.e("fqlQuery",fqlQuery);
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		request = new Request(session, "/fql", params,
				HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				if(loading != null)
				{
					loading.dismiss();
				}

				FacebookRequestError er = response.getError();
				if(er != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("");
					builder.setMessage(getResources().getString(R.string.connection_error));
					builder.setCancelable(false);
					builder.setNegativeButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							sendRequest();
						}
					});

					AlertDialog alert = builder.create();
					if(!alert.isShowing())
					{
						alert.show();
					}
				}
				GraphObject graphObject = response.getGraphObject();
				if(graphObject!=null && graphObject.getProperty("data")!=null){
					try {
						String arry = graphObject.getProperty("data").toString();
						JSONArray jsonNArray = new JSONArray(arry);
						Log.e("jsonNArray.length()",""+jsonNArray.length());
						for(int loopIndex = 0; loopIndex < jsonNArray.length(); loopIndex++){
							JSONObject jsonObject=jsonNArray.getJSONObject(loopIndex);
							String pid = jsonObject.getString("pid");  
							String src_big = jsonObject.getString("src_big"); 
							String src_small = jsonObject.getString("src_small"); 

							CustomGallery cg = new CustomGallery();
							// These -1 and empty values mark an entry that has no local file. url
							// holds the large image and surl the small one, and pType 3 is the
							// value these Facebook photos carry.
							cg.id = -1;
							cg.fileId = -1;
							cg.sdcardPath = "";
							cg.isSeleted = false;
							cg.filename = "";
							cg.url = src_big;
							cg.surl = src_small;
							cg.pid = pid;
							cg.pType = 3;
							cg.date = -1;
							cg.dataLength = -1;
							galleryAdapter.getAll().add(cg);
						}
						// The grid is shown only after the whole array has parsed. If a
						// JSONException occurs, the view stays on the list.
						viewSwitcherList.setDisplayedChild(1);
						fbHandler.sendEmptyMessage(UPDATE_GALLERY);
					} catch (JSONException e) {
					}
				}
			}
		});
		sendRequest();
	}

	public void sendRequest()
	{
		// When the session is open, the stored request runs at once. When it is not, the login
		// flow runs first and this method calls itself again once the session is open.
		if (session.isOpened())
		{
			if(request != null)
			{
				loading = ProgressDialog.show(context, "", this.getString(R.string.loading), true);
				// The request runs asynchronously; its callback later dismisses the dialog shown
				// above.
				Request.executeBatchAsync(request);
			}
		} else
		{
			Session.StatusCallback callback = new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state, Exception exception)
				{
					Log.e(TAG, "state " + state);
					if (exception != null)
					{
						new AlertDialog.Builder(FActivity.this).setTitle("").setMessage(exception.getMessage())
						.setPositiveButton(R.string.button_ok, null).show();
						// After an error the session is replaced by createSession, which builds a
						// new one if the old one has closed.
						FActivity.this.session = createSession();
						Log.e("exception", "exception: " + exception.getMessage());
					}

					// Respond to session state changes, ex: updating the view
					if (state == SessionState.OPENED)
					{
						// Once the session opens, photo read permissions for the user and their
						// friends are requested. sendRequest is then called again and now takes
						// the open-session branch.
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest ((Activity) context, Arrays.asList("friends_photos", "user_photos"));
						FActivity.this.session.requestNewReadPermissions(newPermissionsRequest);
						sendRequest();
					}
				}
			};

			session.openForRead(new Session.OpenRequest(this).setCallback(callback));            
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("onActivityResult", "resultCode: " + resultCode);

		// Passes the login result back to the session so that openForRead can complete; other
		// results are ignored.
		if (session.onActivityResult(this, requestCode, resultCode, data))
		{
			if (session.getState().isOpened() == true)
			{
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In the grid, Back returns to the person list. In the list, it goes to PActivity and
		// closes this screen.
		if(viewSwitcherList.getDisplayedChild() == 1)
		{
			viewSwitcherList.setDisplayedChild(0);
		}else{
			Intent i = new Intent(this, PActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		}
	}
}

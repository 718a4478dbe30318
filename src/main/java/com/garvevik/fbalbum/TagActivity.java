package com.garvevik.fbalbum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.SecureFile;
import com.garvevik.fbalbum.domain.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TagActivity extends SherlockActivity {

	private static final int FACEBOOK_ID = 4;
	private static final int PHOTO_ID = 1;
	private static final int TAG_ID = 2;
	private static final int ABOUT_ID = 3;

	private static final String TAG = "TagActivity";
	private MenuItem facebookItem;
	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;

	private EditText tagNameAdd;

	StableArrayAdapter adapter;
	
	List<Tag> tags = new ArrayList<Tag>();

	
	// Database ---------------------------------------------------------------------------------------------------------------
		// the DAO objects we use to access the file and tag tables
		RuntimeExceptionDao<SecureFile, Integer> secureFileDao;
		RuntimeExceptionDao<Tag, Integer> tagDao;

		private DatabaseHelper databaseHelper = null;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps
			// preview.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			
			setContentView(R.layout.activity_tag);

			// This must run before getAllTag() below, because it is what assigns tagDao and
			// secureFileDao.
			databaseHelper = getHelper();
			
			ListView listview = (ListView) findViewById(R.id.listview);

			// The adapter keeps a reference to this list, so reloadList() refills it in place
			// rather than replacing it.
			adapter = new StableArrayAdapter(this,
					R.layout.tag_list_item, getAllTag());

			listview.setAdapter(adapter);
			tagNameAdd = (EditText) findViewById(R.id.tag_name_value);

		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Re-query on every resume so the list shows changes made while this activity was not
			// in front.
			reloadList();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			facebookItem = menu.add(Menu.NONE, FACEBOOK_ID, Menu.NONE,
					getText(R.string.tab_facebook));
			facebookItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			photoItem = menu.add(Menu.NONE, PHOTO_ID, Menu.NONE,
					getText(R.string.tab_photo));
			photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			tagItem = menu.add(Menu.NONE, TAG_ID, Menu.NONE,
					getText(R.string.tab_group));
			tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE,
					getText(R.string.tab_about));
			aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		/**
		 * Receive notification that one of the action items in the ActionBar has
		 * been clicked.
		 * 
		 * @param item the clicked menu item
		 * @return whether the selection was handled
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;
			Intent i;
			// Navigation items open their screen without animation and finish this one, so the
			// back stack does not grow as the user switches screens.
			switch (item.getItemId()) {
			case PHOTO_ID:
				i = new Intent(TagActivity.this, PActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
				break;

			case TAG_ID:
				
				break;

			case ABOUT_ID:
				i = new Intent(TagActivity.this, AboutActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
				break;

			case FACEBOOK_ID:
				i = new Intent(TagActivity.this, FActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
				handled = false;

				break;

			default:
				handled = false;
				break;
			}
			return handled;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Each OpenHelperManager.getHelper() is paired with one releaseHelper(); the null
			// check keeps the release to a single call.
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
				databaseHelper = null;
			}
		}

		// Database ---------------------------------------------------------------------------------------------------------------
		
		/**
		 * Returns the Database Helper
		 */
		private DatabaseHelper getHelper() {
			// The DAO fields are only assigned when the helper is first acquired here.
			if (databaseHelper == null) {
				databaseHelper = OpenHelperManager.getHelper(this,
						DatabaseHelper.class);

				tagDao = databaseHelper.getTagDao();
				secureFileDao = databaseHelper.getSecureFileDao();
			}
			return databaseHelper;
		}
		
		
		// view event
		
		/**
		 * add event
		 * @param view
		 */
		public void addTag(View view) {
			String tagName = tagNameAdd.getText().toString().trim();
			// Blank or whitespace-only names are ignored without a message.
			if(tagName.length()!=0){
				//check tag exist
				try {
					// Only the current account's tags count as taken. If the lookup throws, the
					// error is printed and the tag is still created.
					if(checkTagExist(tagName)){
						Toast.makeText(this, getText(R.string.message_tag_exist),Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				Tag t = new Tag();
				t.tagName = tagName;
				t.count = 0;
				// DatabaseHelper.account must already be set, or the tag is stored with no owner.
				t.account = DatabaseHelper.account;
				tagDao.create(t);

				tagNameAdd.clearFocus();

				tagNameAdd.setText("");
				reloadList();

			}
		}
		
		/**
		 * Returns true when at least one tag row of the current account has exactly this name.
		 */
		private boolean checkTagExist(String tagname) throws SQLException {
			// try to get a query-builder
			QueryBuilder<Tag, Integer> queryBuilder = tagDao.queryBuilder();
				// get the where object to build our query
				Where<Tag, Integer> where = queryBuilder.where();
				// the tag name must be equal to the given name
				SelectArg tagnameArg = new SelectArg();
				SelectArg accountArg = new SelectArg();
				where.and(where.eq("tagName", tagnameArg), where.eq("account_id", accountArg));
				accountArg.setValue(DatabaseHelper.account.id);
				// SelectArg binds the value as a query argument instead of splicing it into the
				// SQL, and it may be set after eq() as long as it is set before prepare().
				tagnameArg.setValue(tagname);
				PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();
				List<Tag> tagList = tagDao.query(preparedQuery);
			if(tagList.size()>0){
				return true;
			}
			return false;
		}

		/**
		 * delete action
		 * @param id
		 * @throws SQLException 
		 */
		public void deleteTag(int id) throws SQLException {

			// remove tag
			tagDao.deleteById(id);
			
			//remove file in tag
			UpdateBuilder<SecureFile, Integer> updateBuilder = secureFileDao.updateBuilder();
			// set the criteria like you would a QueryBuilder
			updateBuilder.updateColumnValue("tag_id", null);
			// Files in the deleted tag are left in place with a null tag_id, not deleted. The tag
			// row is removed first, so if this update throws, the tag is already gone.
			updateBuilder.where().eq("tag_id", id);
			// update the files in the database
			updateBuilder.update();
			//update list
			reloadList();
		}

		/**
		 * Update list
		 */
		private void reloadList() {
			// The list is cleared and refilled in place because the adapter keeps its own
			// reference to it.
			List<Tag> tagList = getAllTag();
			List<Tag> t = adapter.getData();
			t.clear();
			t.addAll(tagList);
			adapter.notifyDataSetChanged();
		}

		/**
		 * get all tags of the current account
		 * @return
		 */
		private List<Tag> getAllTag() {
			// If the query throws, the current contents of tags are returned.
			try {
				// try to get a query-builder
				QueryBuilder<Tag, Integer> queryBuilder = tagDao.queryBuilder();
					// get the where object to build our query
					Where<Tag, Integer> where = queryBuilder.where();
					// the account must be equal to the current account
					SelectArg accountArg = new SelectArg();
					where.eq("account_id", accountArg);
					// DatabaseHelper.account must be non-null before this screen loads, or this
					// line throws.
					accountArg.setValue(DatabaseHelper.account.id);
					PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();
				tags = tagDao.query(preparedQuery);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return tags;
		}
		

		@Override
		public void onBackPressed() {
			// Back always leads to PActivity and closes this screen; it never just returns to the
			// previous activity.
			Intent i = new Intent(TagActivity.this, PActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		}
		
		
		/**
		 * Control listview
		 * 
		 *
		 */
		private class StableArrayAdapter extends ArrayAdapter<Tag> {

			private LayoutInflater inflater = null;

			private Context context;
			
			private int itemResource;

			List<Tag> data;

			public StableArrayAdapter(Context context, int resource,
					List<Tag> objects) {
				super(context, resource, objects);
				this.itemResource = resource;
				this.data = objects;
				this.context = context;
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.ArrayAdapter#getItemId(int)
			 */
			@Override
			public long getItemId(int position) {
				// 0 is returned when the list is empty. Otherwise the database id is the row id,
				// which is what hasStableIds() relies on.
				long l = 0;
				if (data.size() > 0) {
					Tag item = getItem(position);
					l = item.id;
				}
				return l;
			}

			public List<Tag> getData() {
				return data;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.Adapter#getCount()
			 */
			@Override
			public int getCount() {
				return data.size();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.ArrayAdapter#hasStableIds()
			 */
			@Override
			public boolean hasStableIds() {
				return true;
			}

		
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
			 * android.view.ViewGroup)
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View vi = convertView;
				ViewHolder holder;

				// A new row caches its child views in a ViewHolder kept in the view's tag. A
				// recycled row reuses that holder.
				if (convertView == null) {
					vi = inflater.inflate(itemResource, null);
					holder = new ViewHolder();

					holder.text = (TextView) vi.findViewById(R.id.tag_name);
					holder.delete = (Button) vi.findViewById(R.id.tag_delete);

					vi.setTag(holder);
				} else {
					holder = (ViewHolder) vi.getTag();
				}
				final Tag tag = data.get(position);
				holder.text.setText(tag.tagName);
				
				// The listener is replaced on every bind so that a recycled row deletes the tag it
				// now shows, not the one it showed before.
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							deleteTag(tag.id);
							Toast.makeText(context,getText(R.string.message_delete_unassigned),Toast.LENGTH_SHORT).show();
						} catch (SQLException e) {
							Toast.makeText(context,"Error when deleting tag",Toast.LENGTH_SHORT).show();
						}
						
					}
				});
				
				// Clicks on the row itself do nothing; only the delete button acts.
				vi.setOnClickListener(null);
				return vi;
			}

			/**
			 * view holder class: decrease time for set control
			 * 
			 */
			public class ViewHolder {

				public TextView text;

				public Button delete;

				public Button view;
			}

		}

}

/*
 * Initialises the shared ImageLoader if needed and fills a multi-pick GalleryAdapter with every
 * image row from external MediaStore, newest first. Done returns the checked items as a parcelable
 * list. Each item is pType 1 with its file path, so the grid loads it from disk.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.garvevik.fbalbum.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The photo picker started by Action.ACTION_MULTIPLE_PICK: lists the device's images, and done
 * returns the chosen ones under "all_path".
 */
public class CustomGalleryActivity extends Activity {

	GalleryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it is initialised only once, since another
		// screen may already have done so.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		// viewOnTap is false and there is no handler, so tapping a thumbnail toggles its selection
		// instead of opening it.
		adapter = new GalleryAdapter(this, imageLoader, false, null);
		adapter.setMultiplePick(true);
		((GridView) findViewById(R.id.gridGallery)).setAdapter(adapter);
		adapter.addAll(getGalleryPhotos());
	}

	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };
		// The getLong and getString indexes below follow the order of columns: 0 _ID, 1 DATA, 2
		// DISPLAY_NAME, 3 DATE_ADDED.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty instead of failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.id = cursor.getLong(0);
				item.sdcardPath = cursor.getString(1);
				item.filename = cursor.getString(2);
				item.date = cursor.getLong(3);
				item.pType = 1;
				galleryList.add(item);
			}
			cursor.close();
		}
		return galleryList;
	}

	public void done(View view) {
		Intent data = new Intent();
		// Only checked items are returned, so the list is empty when nothing was chosen; the
		// result is RESULT_OK either way.
		data.putParcelableArrayListExtra("all_path", adapter.getSelected());
		setResult(RESULT_OK, data);
		finish();
	}
}

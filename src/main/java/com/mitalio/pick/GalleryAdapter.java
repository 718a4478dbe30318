/*
 * Keeps its own list of CustomGallery items and binds each one to a reused CompoundWidget,
 * choosing the image source by pType. A tap either toggles isSeleted on the item itself or, in
 * view mode, records currentPosition and posts the item's fileId to the caller's handler.
 * setDisableView freezes taps on both the checkbox and the image, and selectAll, addAll and clear
 * notify the grid so it redraws.
 */
package com.mitalio.pick;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garvevik.fbalbum.R;
import com.garvevik.fbalbum.widget.CompoundWidget;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The photo grid. Each thumbnail is a CompoundWidget: its image shows the photo and its checkbox
 * the selection.
 */
public class GalleryAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Never null; addAll copies items into it and does not keep the caller's list.
	 */
	private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	/**
	 * Only shows or hides each checkbox; with the box hidden, an image tap still toggles selection
	 * unless viewOnTap is set.
	 */
	private boolean isActionMultiplePick;
	private boolean disableView;
	/**
	 * true: a tap on a thumbnail sends handler a message (what 0, long "id" the fileId) to open it
	 * full size. false: a tap toggles the selection.
	 */
	private boolean viewOnTap;
	private Handler handler;
	/** The position of the photo shown full size. */
	public int currentPosition;

	public GalleryAdapter(Context context, ImageLoader imageLoader, boolean viewOnTap, Handler handler) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.viewOnTap = viewOnTap;
		this.handler = handler;
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}

	public void setDisableView(boolean disableView) {
		this.disableView = disableView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CustomGallery getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because items carry no stable id here.
		return position;
	}

	public void selectAll(boolean selection) {
		for (CustomGallery cg : data) {
			cg.isSeleted = selection;
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns a new list holding the same item objects, so changing one changes the grid's item
	 * too.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		for (CustomGallery cg : data) {
			if (cg.isSeleted) {
				selected.add(cg);
			}
		}
		return selected;
	}

	/**
	 * The live list: changes show after notifyDataSetChanged.
	 */
	public ArrayList<CustomGallery> getAll() {
		return data;
	}

	/**
	 * Shows exactly the given list.
	 */
	public void addAll(ArrayList<CustomGallery> files) {
		// Clearing first means a call replaces the items and never appends; passing the list from
		// getAll() would empty it before the copy.
		data.clear();
		data.addAll(files);
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old listeners, so both are set again below for this position.
		if (convertView == null) {
			convertView = new CompoundWidget(context);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		final CustomGallery item = data.get(position);

		// pType 2 decodes the stored thumbnail bytes on this thread, so item.data must not be
		// null.
		if (item.pType == 2) {
			image.setImageBitmap(BitmapFactory.decodeByteArray(item.data, 0, item.data.length));
		} else if (item.pType == 1) {
			imageLoader.displayImage("file://" + item.sdcardPath, image);
		} else {
			imageLoader.displayImage(item.surl, image);
		}

		checkbox.setVisibility(isActionMultiplePick ? View.VISIBLE : View.GONE);
		checkbox.setChecked(item.isSeleted);
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When disabled, setChecked below puts back the item's state and undoes the box's
				// own toggle.
				if (!disableView) {
					item.isSeleted = !item.isSeleted;
				}
				checkbox.setChecked(item.isSeleted);
			}
		});
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (disableView) {
					return;
				}
				// Needs a non-null handler; the picker passes null and so keeps viewOnTap false.
				if (viewOnTap) {
					currentPosition = position;
					Message msg = handler.obtainMessage(0);
					Bundle bundle = new Bundle();
					bundle.putLong("id", item.fileId);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					item.isSeleted = !item.isSeleted;
					checkbox.setChecked(item.isSeleted);
				}
			}
		});
		return convertView;
	}
}

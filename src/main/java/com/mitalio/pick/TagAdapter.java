/*
 * Lists Tag objects as built-in checked rows, using a multiple- or single-choice layout depending
 * on multiple pick, and reports which tags have isSeleted set. It only reads the flag, so whatever
 * handles item clicks must change the flags and call notifyDataSetChanged.
 */
package com.mitalio.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.garvevik.fbalbum.domain.Tag;

import java.util.ArrayList;

/**
 * The tags of the group panel, each showing its name and whether it is selected.
 */
public class TagAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Tag> data = new ArrayList<Tag>();
	/**
	 * Read only when a row is inflated, so it must be set before the list first draws; recycled
	 * rows keep their old layout.
	 */
	private boolean isActionMultiplePick;

	public TagAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Tag getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the tag's database id, not the position.
		return data.get(position).id;
	}

	/**
	 * Shows exactly the given list.
	 */
	public void addAll(ArrayList<Tag> tags) {
		data.clear();
		data.addAll(tags);
		notifyDataSetChanged();
	}

	public ArrayList<Tag> getSelected() {
		ArrayList<Tag> selected = new ArrayList<Tag>();
		for (Tag t : data) {
			if (t.isSeleted) {
				selected.add(t);
			}
		}
		return selected;
	}

	/**
	 * The live list: changes show after notifyDataSetChanged.
	 */
	public ArrayList<Tag> getData() {
		return data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Both platform layouts have a CheckedTextView as their root view, which the cast
			// below relies on.
			convertView = inflater.inflate(isActionMultiplePick
					? android.R.layout.simple_list_item_multiple_choice
					: android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView text = (CheckedTextView) convertView;
		Tag tag = data.get(position);
		text.setText(tag.tagName);
		text.setChecked(tag.isSeleted);
		return convertView;
	}
}

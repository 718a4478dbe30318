/*
 * Fills a list with User rows that show each user's name and square picture. The caller supplies
 * the row layout and an ImageLoader. getView inflates a row only when no recycled view is given,
 * keeps its text and image views in a ViewHolder stored as the view's tag, then fills them from
 * the User at that position.
 */
package com.garvevik.fbalbum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garvevik.fbalbum.R;
import com.garvevik.fbalbum.fbdomain.User;

import java.util.List;

public class FListAdapter extends ArrayAdapter<User> {
	  private final Context context;
	  private int layout;
	  /**
	   * This is the same list handed to the superclass, and getView reads rows from it by
	   * position.
	   */
	  private final List<User> userList;
	  private ImageLoader imageLoader;

	  public FListAdapter(Context context, int layout, List<User> userList, ImageLoader imageLoader) {
	    super(context, layout, userList);
	    this.context = context;
	    this.layout = layout;
	    this.userList = userList;
	    this.imageLoader= imageLoader;
	  }
	  
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  View rowView = convertView;
		  if (rowView == null) {
		      
			  LayoutInflater inflater = (LayoutInflater) context
				          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  inflater.inflate(layout, parent, false);
		    	// Get a new instance of the row layout view
			  rowView = inflater.inflate(layout, null);
	    	
		      // Hold the view objects in an object
		      // so they don't need to be looked up again
		      
		      ViewHolder viewHolder = new ViewHolder();
		      viewHolder.text = (TextView) rowView.findViewById(R.id.fb_user_description);

		      viewHolder.image = (ImageView) rowView.findViewById(R.id.fb_user_photo);
		     
		      // Storing the holder as the tag lets a recycled row skip the findViewById lookups
		      // when it is bound again.
		      rowView.setTag(viewHolder);
		    }

		    // Transfer the user data from the data object
		    // to the view objects
		    User user = userList.get(position);
		    ViewHolder holder = (ViewHolder) rowView.getTag();
		    holder.text.setText(user.name);
		    // A null picture URL clears the image, so a recycled row never keeps the previous
		    // user's picture.
		    if(user.picSquare!=null){
		    	 imageLoader.displayImage(user.picSquare, holder.image);
				    
		    }
		    else{
		    	holder.image.setImageBitmap(null);
		    }

		   
		    
		   
		    return rowView;
		
	  }
	  
	  static class ViewHolder {
		  
	    public TextView text;

	    public ImageView image;
	  }
	 }

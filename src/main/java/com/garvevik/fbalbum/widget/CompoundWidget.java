/*
 * LinearLayout that inflates the image_widget layout into itself and keeps its ImageView and
 * CheckBox. All three constructors call the same init, so it behaves the same when built in code
 * or inflated from XML.
 */
package com.garvevik.fbalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvevik.fbalbum.R;

public class CompoundWidget extends LinearLayout {
	ImageView image;
	CheckBox checkbox;
	
	public CompoundWidget(Context context) {
		super(context);
		init();
	}
	
	public CompoundWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CompoundWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Runs after super so that getContext and findViewById work on an initialised view.
	 */
	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated children are added under this layout, so the
		// findViewById calls below can find them.
		li.inflate(R.layout.image_widget, this, true);
		image = (ImageView)findViewById(R.id.image);
		checkbox=(CheckBox)findViewById(R.id.checkbox);
	}

}

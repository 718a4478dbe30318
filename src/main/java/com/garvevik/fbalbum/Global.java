/*
 * Holds one static list that outlives any single screen, so two activities can hand over photos
 * without an intent.
 */
package com.garvevik.fbalbum;

import com.mitalio.pick.CustomGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared between screens: FActivity fills the chosen Facebook photos, and PActivity.loadFB
 * copies and clears them.
 */
public class Global {
	/**
	 * Static and never reset here, so entries stay until a reader clears them.
	 */
	public static List<CustomGallery> selectedPhotoList = new ArrayList<CustomGallery>();
}

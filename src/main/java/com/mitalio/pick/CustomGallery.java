/*
 * Carries one photo's fields between the grids and across activities as a Parcelable. The private
 * constructor must read the fields in exactly the order that writeToParcel writes them, or every
 * later field is misread.
 */
package com.mitalio.pick;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo in a grid: a device file (pType 1), a stored photo (pType 2) or a Facebook photo
 * (pType 3). The picker hands a list of them back to PActivity under "all_path".
 */
public class CustomGallery implements Parcelable {

	/** The MediaStore _ID of a device file, or the SecureFile id of a stored photo. */
	public long id;
	/**
	 * Sent as "id" in GalleryAdapter's full-size message; PhotoScreenTest compares it with the
	 * stored SecureFile id.
	 */
	public long fileId;
	public String sdcardPath;
	public String filename;
	public String url;
	/**
	 * GalleryAdapter loads this image for any photo whose pType is neither 1 nor 2.
	 */
	public String surl;
	/**
	 * The photo's id in the Facebook graph, such as p3 in FActivityTest, where one stored row is
	 * expected per pid.
	 */
	public String pid;
	public int pType;
	/** Seconds for a device file, milliseconds for a stored photo. */
	public long date;
	public int dataLength;
	/** The stored thumbnail bytes. */
	public byte[] data;
	/**
	 * Toggled by taps on the checkbox and the image, and read by getSelected; in the parcel it
	 * travels as 1 or 0.
	 */
	public boolean isSeleted;

	public CustomGallery() {
	}

	private CustomGallery(Parcel in) {
		id = in.readLong();
		fileId = in.readLong();
		sdcardPath = in.readString();
		filename = in.readString();
		url = in.readString();
		surl = in.readString();
		pid = in.readString();
		pType = in.readInt();
		date = in.readLong();
		dataLength = in.readInt();
		// createByteArray reads back the length that writeByteArray wrote, and gives null for a
		// null array.
		data = in.createByteArray();
		isSeleted = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(fileId);
		dest.writeString(sdcardPath);
		dest.writeString(filename);
		dest.writeString(url);
		dest.writeString(surl);
		dest.writeString(pid);
		dest.writeInt(pType);
		dest.writeLong(date);
		dest.writeInt(dataLength);
		dest.writeByteArray(data);
		dest.writeInt(isSeleted ? 1 : 0);
	}

	/**
	 * Android looks this up by the exact name CREATOR when it unparcels, for example the
	 * "all_path" list.
	 */
	public static final Parcelable.Creator<CustomGallery> CREATOR = new Parcelable.Creator<CustomGallery>() {
		public CustomGallery createFromParcel(Parcel in) {
			return new CustomGallery(in);
		}

		public CustomGallery[] newArray(int size) {
			return new CustomGallery[size];
		}
	};
}

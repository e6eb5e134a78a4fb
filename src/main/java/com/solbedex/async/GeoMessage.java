/*
 * Holds one message with a title, links, text and coordinates. Gson fills it from JSON by the
 * serialized field names, and it travels between components as a Parcelable. The coordinates stay
 * strings, and readers such as DisplayNotification parse them.
 */
package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GeoMessage implements Parcelable {
	
	@SerializedName("id")
	public int id;
	@SerializedName("title")
    public String title;
	@SerializedName("siteURL")
    public String siteURL;
	@SerializedName("message")
    public String message;
	@SerializedName("imageURL")
    public String imageURL;
	@SerializedName("latitude")
    public String latitude;
	@SerializedName("longitude")
    public String longitude;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, with id last. Changing one
	 * order without the other would scramble the fields.
	 */
	public GeoMessage(Parcel parcel) {
		
		title = parcel.readString();
		siteURL = parcel.readString();
		message = parcel.readString();
		imageURL = parcel.readString();
		latitude = parcel.readString();
		longitude = parcel.readString();
		id = parcel.readInt();
	}
	
	public int describeContents() {
        return 0;
    }
    
	public void writeToParcel(Parcel parcel, int flags) {
		
		parcel.writeString(title);
		parcel.writeString(siteURL);
		parcel.writeString(message);
		parcel.writeString(imageURL);
		parcel.writeString(latitude);
		parcel.writeString(longitude);
		parcel.writeInt(id);
	}
	
	/**
	 * Android calls this to rebuild single messages and arrays when they are unparceled, for
	 * example from getParcelableArrayListExtra.
	 */
	public static final Parcelable.Creator<GeoMessage> CREATOR = new Parcelable.Creator<GeoMessage>() {
		
		public GeoMessage createFromParcel(Parcel in) {
            return new GeoMessage(in);
        }

        public GeoMessage[] newArray(int size) {
            return new GeoMessage[size];
        }
	};
}

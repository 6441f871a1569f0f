/*
 * Holds the fields of a picture record, bound from JSON with unknown properties skipped, and
 * writes them to an Android Parcel and back. writeToParcel and the private Parcel constructor
 * handle the same fields in the same sequence, and Party writes its arrays of these objects
 * through this code.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Picture implements Parcelable {
	public int describeContents() {
		return 0;
	}

	/**
	 * Keep this order identical to Picture(Parcel), since a Parcel carries no field names and
	 * reads are purely positional.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(hash);
		dest.writeString(image);
		dest.writeString(title);
		dest.writeString(resource_uri);
		dest.writeFloat(lat);
		dest.writeFloat(lon);
		dest.writeParcelable(taker, flags);
		dest.writeString(phone_sm);
		dest.writeString(phone_large);
        dest.writeString(thumbnail);
        dest.writeString(large);
        dest.writeString(medium);
		dest.writeString(human_time);
	}

	/**
	 * Rebuilds each element when Party reads its pictures array back from a Parcel.
	 */
	public static final Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
		public Picture createFromParcel(Parcel in) {
			return new Picture(in);
		}

		public Picture[] newArray(int size) {
			return new Picture[size];
		}
	};

	public int id;
	public String hash;
	public String image;
	public String title;
	public String resource_uri;
	public float lat;
	public float lon;
	public User taker;
    public String phone_sm;
    public String phone_large;
    public String thumbnail;
    public String large;
    public String medium;

	public String human_time;

	public Picture() {
		
	}

	private Picture(Parcel in) {
		this.id = in.readInt();
		this.hash = in.readString();
		this.image = in.readString();
		this.title = in.readString();
		this.resource_uri = in.readString();
		this.lat = in.readFloat();
		this.lon = in.readFloat();
		// taker may be null, because writeParcelable and readParcelable carry a null through
		// unchanged.
		this.taker = in.readParcelable(User.class.getClassLoader());
        this.phone_sm = in.readString();
        this.phone_large = in.readString();
        this.thumbnail = in.readString();
        this.large = in.readString();
        this.medium = in.readString();
		this.human_time = in.readString();
	}
}

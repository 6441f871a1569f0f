/*
 * Holds the fields of a party record, filled from JSON with unknown properties skipped, and
 * flattens them into an Android Parcel and back. writeToParcel writes each field in a fixed
 * sequence, and the private Parcel constructor, reached through CREATOR, reads them in that same
 * sequence, so the two must change together. The host, crashers and pictures are written through
 * the parcel code of User and Picture.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Party implements Parcelable {
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract with Party(Parcel); adding or moving a field means
	 * changing both in step, or every later read lands on the wrong value.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(slug);
		dest.writeString(passcode);
		dest.writeString(hash);
		dest.writeString(created_at);
		dest.writeParcelable(host, flags);
		// The flag travels as an int: 1 for true, 0 for false or unset.
		dest.writeInt(Boolean.TRUE.equals(is_private) ? 1 : 0);
		dest.writeString(last_pic_added_ts);
		dest.writeFloat(lat);
		dest.writeFloat(lon);
		dest.writeString(resource_uri);
        dest.writeString(human_time);
		dest.writeParcelableArray(crashers, flags);
		dest.writeParcelableArray(pictures, flags);
	}

	/**
	 * Android looks up this static field by name to rebuild Party objects, and arrays of them,
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<Party> CREATOR = new Parcelable.Creator<Party>() {
		public Party createFromParcel(Parcel in) {
			return new Party(in);
		}

		public Party[] newArray(int size) {
			return new Party[size];
		}
	};

	public int id;
	public String name;
	public String slug;
	public String passcode;
	public String hash;
	public String created_at;
	public User host;
	public Boolean is_private;
	public String last_pic_added_ts;
	public float lat;
	public float lon;
	public String resource_uri;
	public User[] crashers;
	public Picture[] pictures;
    public String human_time;

	public Party() {

	}

	private Party(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.slug = in.readString();
		this.passcode = in.readString();
		this.hash = in.readString();
		this.created_at = in.readString();
		this.host = in.readParcelable(User.class.getClassLoader());
		// Any value other than 1 gives false, so a null flag written as 0 comes back as false
		// rather than null.
		this.is_private = in.readInt() == 1 ? true : false;
		this.last_pic_added_ts = in.readString();
		this.lat = in.readFloat();
		this.lon = in.readFloat();
		this.resource_uri = in.readString();
        this.human_time = in.readString();

		// Parcelable arrays come back typed as Parcelable[], so each element is cast to its
		// concrete class one by one.
		// A null array was written as null and comes back as null.
		Parcelable[] crasherParcels = in.readParcelableArray(User.class.getClassLoader());
		if (crasherParcels != null) {
			this.crashers = new User[crasherParcels.length];
			for (int i = 0; i < crasherParcels.length; i++) {
				this.crashers[i] = (User) crasherParcels[i];
			}
		}

        Parcelable[] pictureParcels = in.readParcelableArray(Picture.class.getClassLoader());
		if (pictureParcels != null) {
			Log.i("PARTY", "party parcel len "+ pictureParcels.length);
			this.pictures = new Picture[pictureParcels.length];
			for (int i = 0; i < pictureParcels.length; i++) {
				this.pictures[i] = (Picture) pictureParcels[i];
			}
		}
	}
}

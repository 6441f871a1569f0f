/*
 * A user record that Jackson reads from server JSON and that Parcelable lets activities pass
 * between one another in intents. Only username, first_name and last_name are carried.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A server user: a party's host and crashers, a picture's taker.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Parcelable {
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads the fields back in this order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(first_name);
		dest.writeString(last_name);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public String username;
	public String first_name;
	public String last_name;

	/**
	 * Jackson builds instances through this no-argument constructor and then fills the public
	 * fields.
	 */
	public User() {

	}

	/**
	 * Reads the strings in the same order writeToParcel writes them; a change to one must match
	 * the other.
	 */
	private User(Parcel in) {
		this.username = in.readString();
		this.first_name = in.readString();
		this.last_name = in.readString();
	}
}

/*
 * Plain data holder bound from JSON; any JSON property without a matching field is skipped.
 */
package models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friends {
	public User[] friends;
	public int id;
	public String resource_uri;
	public User user;

	public Friends() {
		
	}
}

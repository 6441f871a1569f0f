/*
 * Pairs a Meta record with an array of Party objects, both bound from JSON.
 */
package models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyListContainer {
	public Meta meta;
	public Party[] objects;

	public PartyListContainer() {
		
	}
}

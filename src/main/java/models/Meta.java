/*
 * Plain data holder for list metadata; JSON properties with no matching field are skipped during
 * binding.
 */
package models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Meta {
	public int limit;
	public String next;
	public int offset;
	public String previous;
	public int total_count;

	public Meta() {
		
	}
}

// Stand-in for the maker's validation result (outside code, not served by any registry); a null
// error means the validation passed.
package com.peldaria.ds.client.smarttags;

public class SmartTagValidationResult {
	public String error;
	public String validationName;
	public String smartTagName;
	public SubActionType type;
}

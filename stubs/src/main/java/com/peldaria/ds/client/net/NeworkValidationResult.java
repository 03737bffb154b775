// Stand-in for the maker's network check result (outside code, not served by any registry).
package com.peldaria.ds.client.net;

public class NeworkValidationResult {
	public boolean valid;
	public String validationName;
	public String error;
}

// Stand-in for the maker's mobile platform names (outside code, not served by any registry).
package com.peldaria.mobile.client;

public enum MobileOS {
	Android, iOS
}

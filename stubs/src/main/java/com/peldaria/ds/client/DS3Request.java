// Stand-in for the maker's recorded request (outside code, not served by any registry): one id per
// method, normalised URL and hint, so that repeats of a request merge.
package com.peldaria.ds.client;

import java.util.Objects;

public class DS3Request {
	private final String method;
	private final String url;
	private final String hint;
	private int hashId;
	public Object payload;

	public DS3Request(String method, String url, String hint, DS3RequestConfig config) {
		this.method = method;
		this.url = config.normalise(url);
		this.hint = hint == null ? "" : hint;
		this.hashId = Objects.hash(method.toUpperCase(), this.url, this.hint);
	}

	public String getMethod() {
		return method;
	}

	public String getHint() {
		return hint;
	}

	public int hashId() {
		return hashId;
	}

	public void setHashId(int hashId) {
		this.hashId = hashId;
	}

	public String nicePrint() {
		return url;
	}
}

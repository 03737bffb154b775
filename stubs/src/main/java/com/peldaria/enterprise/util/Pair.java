// Stand-in for the maker's Pair utility (outside code, not served by any registry).
package com.peldaria.enterprise.util;

public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}

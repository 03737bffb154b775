// Stand-in for the maker's script client interface (outside code, not served by any registry).
package com.peldaria.ds.js;

public interface JSClient {
	Object evalString(String source) throws Exception;

	Object evalAndUnwrap(String source) throws Exception;

	void put(String name, String value) throws Exception;

	void setRealtimeValidations(boolean realtime);

	void forceValidations() throws Exception;

	void stopSession() throws Exception;
}

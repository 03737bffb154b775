/*
 * Signals an I/O failure while handling LTSV data; each constructor hands its arguments to the
 * matching LTSVException constructor.
 */
package com.peldaria.log.parser;

/**
 * LTSVのIOを利用したときに発生した例外です
 * 
 */
class LTSVIOException extends LTSVException {

	/** 例外を生成します。 */
	public LTSVIOException() {
		super();
	}

	/** 例外を生成します。 */
	public LTSVIOException(String message, Throwable cause) {
		super(message, cause);
	}

	/** 例外を生成します。 */
	public LTSVIOException(Throwable cause) {
		super(cause);
	}

}

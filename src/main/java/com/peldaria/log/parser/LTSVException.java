/*
 * Unchecked exception for LTSV handling, visible only within its package; ParserLtsv wraps
 * unparseable status values in it.
 */
package com.peldaria.log.parser;

/**
 * LTSVの処理で発生した例外の基底です。
 * 
 */
class LTSVException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** 例外を生成します。 */
	public LTSVException() {
		super();
	}

	/** 例外を生成します。 */
	public LTSVException(String message, Throwable cause) {
		super(message, cause);
	}

	/** 例外を生成します。 */
	public LTSVException(Throwable cause) {
		super(cause);
	}

}

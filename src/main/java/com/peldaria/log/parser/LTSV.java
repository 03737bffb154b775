/*
 * Holds the LTSV format constants and a factory for ParserLtsv: a tab between fields, a colon
 * between label and value, CR and LF line ends, and UTF-8 as the default charset.
 */
package com.peldaria.log.parser;

/**
 * LTSVの標準フォーマットを持ちます。
 * 
 */
final class LTSV {
	/** タブ区切り文字です。 */
	public static final String TAB = "\t";
	/** ライン終端です。 */
	public static final char LF = '\n';
	/** ライン終端です。 */
	public static final char CR = '\r';
	/** コロン区切り文字です。 */
	public static final String SEPARATOR = ":";
	/** デフォルト文字セットはUTF-8です。 */
	public static final String DEFAULT_CHARSET = "UTF-8";

	private LTSV() {
	}

	/**
	 * LTSVのパーサーを生成します。
	 * 
	 * @return LTSVのパーサー
	 */
	public static ParserLtsv parser() {
		return new ParserLtsv();
	}

}

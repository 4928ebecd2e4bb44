package com.ea.sdk;

/**
 * Mutable text. ResourceManager.getString fills one in place or returns a new one; append(Text)
 * and append(int) add to it and return it, so a string and its value chain:
 * getString(28, null).append(50).
 */
public final class Text {
	private StringBuffer chars;

	public Text() {
		chars = new StringBuffer();
	}

	/**
	 * Reserves room for capacity characters; the second argument is not read.
	 */
	public Text(int capacity, int unused) {
		chars = new StringBuffer(capacity);
	}

	public Text(String text) {
		chars = new StringBuffer(text);
	}

	public Text(char[] text, int offset, int length) {
		chars = new StringBuffer();
		chars.append(text, offset, length);
	}

	/**
	 * Appends the given text.
	 */
	public Text append(Text text) {
		chars.append(text.toString());
		return this;
	}

	/**
	 * Appends the number in decimal.
	 */
	public Text append(int number) {
		chars.append(number);
		return this;
	}

	final Text set(String text) {
		chars.setLength(0);
		chars.append(text);
		return this;
	}

	public String toString() {
		return chars.toString();
	}
}

/*
 * Wraps a java.lang.StringBuffer held in one field and forwards each call to it. Mutators return
 * this wrapper so calls can be chained. It adds appendln overloads that append a value and then a
 * newline. Every constructor passes through the capacity constructor, which sets the buffer before
 * any method can run. Synchronized methods lock this wrapper before the inner buffer locks itself,
 * so a synchronized appendln holds the outer lock across both its append and its newline.
 */
package edu.umd.lims.util;

import java.io.Serializable;

public final class StringBuffer implements Serializable,
		CharSequence {

	/**
	 * Sole holder of the text; every read and write goes through it, and it is serialized along
	 * with the wrapper.
	 */
	private java.lang.StringBuffer value;

	public final synchronized int length() {
		return value.length();
	}

	public final synchronized int capacity() {
		return value.capacity();
	}

	public final synchronized void ensureCapacity(int minimumCapacity) {
		value.ensureCapacity(minimumCapacity);
	}

	public final synchronized void setLength(int newLength) {
		value.setLength(newLength);
	}

	public final synchronized char charAt(int index) {
		return value.charAt(index);
	}

	public final synchronized void getChars(int srcBegin, int srcEnd,
			char[] dst, int dstBegin) {
		value.getChars(srcBegin, srcEnd, dst, dstBegin);
	}

	public final synchronized void setCharAt(int index, char ch) {
		value.setCharAt(index, ch);
	}

	public final synchronized StringBuffer append(Object obj) {
		value.append(obj);
		return this;
	}

	public final synchronized StringBuffer append(String str) {
		value.append(str);
		return this;
	}

	/**
	 * The cast selects append(Object), which calls String.valueOf and so sb.toString(), copying
	 * the other wrapper's current text; a null sb appends the text null.
	 */
	public final synchronized StringBuffer append(StringBuffer sb) {
		value.append((Object) sb);
		return this;
	}

	public final synchronized StringBuffer append(char[] str) {
		value.append(str);
		return this;
	}

	public final synchronized StringBuffer append(char[] str, int offset,
			int len) {
		value.append(str, offset, len);
		return this;
	}

	/**
	 * This method takes no lock on this wrapper, like the other primitive appends and inserts
	 * except char; only the inner buffer's own lock covers the call.
	 */
	public final StringBuffer append(boolean b) {
		value.append(b);
		return this;
	}

	public final synchronized StringBuffer append(char c) {
		value.append(c);
		return this;
	}

	public final StringBuffer append(int i) {
		value.append(i);
		return this;
	}

	public final StringBuffer append(long lng) {
		value.append(lng);
		return this;
	}

	public final StringBuffer append(float f) {
		value.append(f);
		return this;
	}

	public final StringBuffer append(double d) {
		value.append(d);
		return this;
	}

	public final synchronized StringBuffer delete(int start, int end) {
		value.delete(start, end);
		return this;
	}

	public final synchronized StringBuffer deleteCharAt(int index) {
		value.deleteCharAt(index);
		return this;
	}

	public final synchronized StringBuffer replace(int start, int end, String str) {
		value.replace(start, end, str);
		return this;
	}

	public final synchronized String substring(int beginIndex) {
		return value.substring(beginIndex);
	}

	/**
	 * Returns a String, since substring builds a new one, so later edits to this buffer do not
	 * change the result.
	 */
	public final CharSequence subSequence(int start, int end) {
		return substring(start, end);
	}

	public final synchronized String substring(int start, int end) {
		return value.substring(start, end);
	}

	public final synchronized StringBuffer insert(int index, char[] str,
			int offset, int len) {
		value.insert(index, str, offset, len);
		return this;
	}

	public final synchronized StringBuffer insert(int index, Object obj) {
		value.insert(index, obj);
		return this;
	}

	public final synchronized StringBuffer insert(int index, String str) {
		value.insert(index, str);
		return this;
	}

	public final synchronized StringBuffer insert(int index, char[] str) {
		value.insert(index, str);
		return this;
	}

	public final StringBuffer insert(int index, boolean b) {
		value.insert(index, b);
		return this;
	}

	public final synchronized StringBuffer insert(int index, char c) {
		value.insert(index, c);
		return this;
	}

	public final StringBuffer insert(int index, int i) {
		value.insert(index, i);
		return this;
	}

	public final StringBuffer insert(int index, long lng) {
		value.insert(index, lng);
		return this;
	}

	public final StringBuffer insert(int index, float f) {
		value.insert(index, f);
		return this;
	}

	public final StringBuffer insert(int index, double d) {
		value.insert(index, d);
		return this;
	}

	public final int indexOf(String str) {
		return value.indexOf(str);
	}

	public final synchronized int indexOf(String str, int fromIndex) {
		return value.indexOf(str, fromIndex);
	}

	public final synchronized int lastIndexOf(String str) {
		return value.lastIndexOf(str);
	}

	public final synchronized int lastIndexOf(String str, int fromIndex) {
		return value.lastIndexOf(str, fromIndex);
	}

	public final synchronized StringBuffer reverse() {
		value.reverse();
		return this;
	}

	public final String toString() {
		return value.toString();
	}

	// Useful new stuff.

	public final synchronized StringBuffer appendln() {
		// Every appendln overload ends here, so the line ending is always a single '\n' whatever
		// the platform.
		append("\n");
		return this;
	}

	/**
	 * String.valueOf turns a null obj into the text null, so that case adds null followed by a
	 * newline.
	 */
	public final synchronized StringBuffer appendln(Object obj) {
		append(String.valueOf(obj));
		return appendln();
	}

	public final synchronized StringBuffer appendln(String str) {
		append(str);
		return appendln();
	}

	public final synchronized StringBuffer appendln(StringBuffer sb) {
		append(sb);
		return appendln();
	}

	public final synchronized StringBuffer appendln(char[] str) {
		append(str);
		return appendln();
	}

	public final synchronized StringBuffer appendln(char[] str, int offset,
			int len) {
		append(str, offset, len);
		return appendln();
	}

	public final StringBuffer appendln(boolean b) {
		append(b);
		return appendln();
	}

	public final synchronized StringBuffer appendln(char c) {
		append(c);
		return appendln();
	}

	public final StringBuffer appendln(int i) {
		append(i);
		return appendln();
	}

	public final StringBuffer appendln(long lng) {
		append(lng);
		return appendln();
	}

	public final StringBuffer appendln(float f) {
		append(f);
		return appendln();
	}

	public final StringBuffer appendln(double d) {
		append(d);
		return appendln();
	}

	// Shared setup run by the constructors.
	private final void initialize() {
		value = new java.lang.StringBuffer();
	}
	
	public StringBuffer() {
		this(16);
	}
	
	/**
	 * Every constructor reaches this one; a negative capacity makes java.lang.StringBuffer throw
	 * NegativeArraySizeException.
	 */
	public StringBuffer(final int capacity) {
		initialize();
		value = new java.lang.StringBuffer(capacity);
	}
	
	/**
	 * Reserves 16 characters beyond the text, so "abc" gives capacity 19; a null str throws
	 * NullPointerException at str.length() before any buffer is built.
	 */
	public StringBuffer(final String str) {
		this(str.length() + 16);
		append(str);
	}


}

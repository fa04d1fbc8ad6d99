package edu.umd.lims.util;

public class Xalan {
	
	// pad(s, n) makes a new string equal in length to n,
	// padded with blanks on the right.
	public String pad(String s, int l) {
		// Longer input is cut short: pad("abcdef", 3) is "abc".
		StringBuffer sb = new StringBuffer(s);
		if (sb.length() <= l) {
			while (sb.length() < l)
				sb.append(" ");
		} else {
			sb.setLength(l);
		}
		return sb.toString();
	}

}

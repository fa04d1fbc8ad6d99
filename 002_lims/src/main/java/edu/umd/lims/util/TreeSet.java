package edu.umd.lims.util;

import java.util.Iterator;

public class TreeSet extends java.util.TreeSet {
	
	// Make a method to add multiple objects to a set
	public boolean addAll(Object[] o) {
		boolean b = false;
		for (int i = 0; i < o.length; i++) {
			if (add(o[i])) {
				b = true;
			}
		}
		return b;
	}
	
	// Also useful is the ability to get all the objects out
	public Object[] getAll() {
		Object[] o = new Object[this.size()];
		int i = 0;
		Iterator it = this.iterator();
		while (it.hasNext()) {
			o[i] = it.next();
			i++;
		}
		return o;
	}

}

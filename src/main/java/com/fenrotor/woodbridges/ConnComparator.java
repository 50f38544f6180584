/*
 * Sorts conns by mType, in the declaration order of the ConnType enum.
 */
package com.fenrotor.woodbridges;

import java.util.Comparator;

// Orders conns by their ConnType.
public class ConnComparator implements Comparator<Conn> {
	@Override
	public int compare(Conn c1, Conn c2) {
		return c1.mType.compareTo(c2.mType);
	}
}

/*
 * A plain holder for one score row; RulesTest reads mNameLocal and mValueLocal from it.
 */
package com.fenrotor.woodbridges;

// One row of a stage's scores: the local and the global entry at that position.
public class ScoreItem {
	public String mNameLocal;
	public long mValueLocal;
	public String mNameGlobal;
	public long mValueGlobal;
}

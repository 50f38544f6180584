/*
 * Holds one stage's rows; Scores keeps stage n at index n - 1.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.utils.Array;

// The score rows of one stage.
public class ScoreStage {
	public Array<ScoreItem> mItems;
}

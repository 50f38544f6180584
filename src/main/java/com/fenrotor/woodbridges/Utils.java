/*
 * Stateless helpers plus one GlyphLayout that every renderText call reuses: text scaled to world
 * units, a heap log line, and a tip-over test for body angles.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

public class Utils {
	private static final GlyphLayout mLayout = new GlyphLayout();

	/**
	 * Draws the text scaled so that one line is height units tall. x is the left edge, centre or
	 * right edge and y the top, middle or bottom of the text, as the alignments say.
	 */
	public static void renderText(SpriteBatch batch, BitmapFont font, String text, float height, float x, float y,
			WoodBridges.TextAlign halign, WoodBridges.TextAlign valign) {
		// a stage's camera is a few dozen units wide, so glyphs may not snap to whole units
		font.setUseIntegerPositions(false);
		// Reset to 1 before reading, because getLineHeight includes the current scale; without
		// this, each call would compound the previous call's scale.
		font.getData().setScale(1f);
		font.getData().setScale(height / font.getLineHeight());
		mLayout.setText(font, text);
		if (halign == WoodBridges.TextAlign.TEXT_ALIGN_CENTER) x -= mLayout.width / 2f;
		else if (halign == WoodBridges.TextAlign.TEXT_ALIGN_RIGHT) x -= mLayout.width;
		// Text is drawn downward from y, so middle alignment raises y by half the layout height
		// and bottom alignment raises it by the full height.
		if (valign == WoodBridges.TextAlign.TEXT_ALIGN_MIDDLE) y += mLayout.height / 2f;
		else if (valign == WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM) y += mLayout.height;
		font.draw(batch, mLayout, x, y);
	}

	public static void logMEM() {
		Gdx.app.log("MEM", "java heap " + Gdx.app.getJavaHeap() + ", native heap " + Gdx.app.getNativeHeap());
	}

	// True when the body is turned past 90 degrees either way, whatever its whole turns.
	public static boolean isInvalidAngle(float angle) {
		// Java's % keeps the sign of the dividend, giving a value in (-2π, 2π) that the next lines
		// fold into [-π, π]. For example, 1 + 5·2π folds to 1, which is valid.
		float a = angle % MathUtils.PI2;
		if (a > MathUtils.PI) a -= MathUtils.PI2;
		else if (a < -MathUtils.PI) a += MathUtils.PI2;
		return Math.abs(a) > MathUtils.HALF_PI;
	}
}

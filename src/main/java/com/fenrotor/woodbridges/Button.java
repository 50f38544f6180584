package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/* Class holding knowledge about main and generic menu buttons */
class Button {
    // Time in ms the highlighting effect lasts after the button has been pressed
    private static final long mPressedTimeout = 250;


    // Button position and size
    public Vector2 mPos;
    /**
     * The fold shrinks the drawn width by size.x / 12 on each side. A 240-wide button is drawn 200
     * wide, shifted 20 right.
     */
    private Vector2 mSize;
    /**
     * Fractions of the button size. The text x is pos.x + fold + size.x * mTextPos.x, so (0.5,
     * 0.5) sits at the centre.
     */
    public Vector2 mTextPos;

    // Horizontal and vertical button text alignments
    private WoodBridges.TextAlign mHalign;
    private WoodBridges.TextAlign mValign;


    // Text size
    private float mTextHeight;

    // True if the button will fold when pressed
    private boolean mFold;

    // True if the button will be tinted yellow, instead of being a plain background texture
    public boolean mHighlight;

    // True if the button has been pressed
    public boolean mPressed;

    // True if the button is visibile
    public boolean mVisible;



    // Button texture
    public TextureRegion mTex;

    // Button id
    public int mId;

    // True if the button has text
    public boolean mHasText;

    // Button text
    public String mText;


    // Polygon describing a quadrilateral that covers the whole button area,
    // which can be either a rectangle or slightly curved due to folding
    private Polygon mPolyScan;


    // Time the button was pressed
    private long mPressedTime;

    // True if the button has state and can be toggled
    private boolean mToggle;

    // If the button has state, it can be toggled or not
    public boolean mToggleState;


    // Button graphical color
    public Color mColor;



    // Class constructor
    public Button(String texname, int id,
                  Vector2 pos, Vector2 size,
                  boolean hasText, String text,
                  Vector2 textPos, WoodBridges.TextAlign halign, WoodBridges.TextAlign valign, float textHeight,
                  boolean visible,
                  Vector2 topLeft, Vector2 topRight, Vector2 bottomRight, Vector2 bottomLeft,
                  boolean fold, boolean toggle) {
        // Button position, size, text position, alignment and text height information
        mPos = new Vector2(pos);
        // Copies keep the caller's vectors from moving or resizing the button afterwards.
        mSize = new Vector2(size);
        mTextPos = new Vector2(textPos);
        mHalign = halign;
        mValign = valign;
        // The height is in world units and is multiplied by camera.zoom when drawn.
        mTextHeight = textHeight;

        // Fold button
        mFold = fold;

        // Set highlight flag
        mHighlight = false;

        // Set press state flag
        mPressed = false;

        // Set visibility
        mVisible = visible;

        // Button texture
        mTex = new TextureRegion(new Texture(Gdx.files.internal(texname)));
        // Linear filtering keeps the texture smooth when it is scaled by the camera zoom.
        mTex.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Set menu button id
        mId = id;

        // Button text information
        mHasText = hasText;
        mText = text;

        // Button scan (quadrilateral covers a rectangular area even when not folding or slightly curved when folding)
        mPolyScan = new Polygon();
        // Corners are fractions of the button size, offset from mPos. For example, pos (100,50),
        // size (200,80) and topLeft (0,1) give (100,130). The hit area is built once here, so
        // later changes to the public mPos do not move it.
        mPolyScan.mPoints.add(new Vector2(mPos.x + topLeft.x * mSize.x, mPos.y + topLeft.y * mSize.y));
        mPolyScan.mPoints.add(new Vector2(mPos.x + topRight.x * mSize.x, mPos.y + topRight.y * mSize.y));
        mPolyScan.mPoints.add(new Vector2(mPos.x + bottomRight.x * mSize.x, mPos.y + bottomRight.y * mSize.y));
        mPolyScan.mPoints.add(new Vector2(mPos.x + bottomLeft.x * mSize.x, mPos.y + bottomLeft.y * mSize.y));
        // The first corner is repeated so the last edge runs back to the start and closes the
        // quadrilateral.
        mPolyScan.mPoints.add(new Vector2(mPos.x + topLeft.x * mSize.x, mPos.y + topLeft.y * mSize.y));

        // Reset pressed time
        mPressedTime = 0;

        // Button has state?
        mToggle = toggle;

        // Set state
        mToggleState = false;

        // Set default color
        mColor = Color.WHITE;
    }


    // Dispose of button resources
    public void dispose() {
        // Only the texture is released. The button must not be rendered or retextured after this,
        // since setTexture would dispose it a second time.
        mTex.getTexture().dispose();
    }

    // Check wether the button has been pressed by a touch tap
    public boolean checkPressed(Vector2 p, OrthographicCamera camera,
                                boolean setpressed) {
        // Reset pressed time
        mPressedTime = 0;

        // Button visible?
        if (!mVisible)
            return false;

        // Check point in world view
        p = new Vector2((p.x - (camera.position.x - camera.viewportWidth / 2 + (camera.viewportWidth - camera.zoom * camera.viewportWidth) / 2)) / camera.zoom, (p.y - (camera.position.y - camera.viewportHeight / 2 + (camera.viewportHeight - camera.zoom * camera.viewportHeight) / 2)) / camera.zoom);

        // Check wether the tapped point is inside the button polygon
        boolean pressed = mPolyScan.checkPointInside(p);

        // If the button has been pressed, set timestamp
        if (pressed) {
            // Without setpressed this is only a hit test. The earlier reset of mPressedTime still
            // clears any running highlight, even on a miss.
            if (setpressed) {
                // render clears mPressedTime once 250 ms have passed. mPressed is never cleared in
                // this class, so it keeps the button highlighted and folded until someone outside
                // resets it.
                mPressedTime = System.currentTimeMillis();
                mPressed = true;
            }
        }

        // The hit result is returned whether or not the pressed state was recorded.
        return pressed;
    }

    // Set the button texture
    public void setTexture(String texname) {
        // Need to release the previous texture?
        if (mTex != null) mTex.getTexture().dispose();

        // Load the new texture
        mTex = new TextureRegion(new Texture(Gdx.files.internal(texname)));
        // Linear filtering is set again because every new texture needs it.
        mTex.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    // Perform rendering
    public void render(SpriteBatch spriteBatch, OrthographicCamera camera, BitmapFont font) {
        // Visible?
        if (!mVisible)
            return;

        // Reset the pressed time if the highlighting timeout has expired
        if (mPressedTime != 0 && mPressedTime + mPressedTimeout < System.currentTimeMillis())
            mPressedTime = 0;

        // Set button default color
        spriteBatch.setColor(mColor);

        // Highlight color
        if (mToggle && mToggleState)
            spriteBatch.setColor(1, 1, 0, 1);

        // Higlight color if the button has been pressed recently
        if (mPressed || mPressedTime != 0)
            spriteBatch.setColor(1, 1, 0, 1);
        else {
            // Higlight color if the highlighting flag has been set
            if (mHighlight)
                spriteBatch.setColor(1, 1, 0, 1);
        }

        // Horizontal fold offset
        float fold = 0;

        // Folding?
        if (mPressed || mPressedTime != 0)
            if (mFold)
                fold = mSize.x / 12;

        // Draw the button image
        spriteBatch.draw(mTex, camera.zoom * (mPos.x + fold) + (camera.position.x - camera.viewportWidth / 2) + (camera.viewportWidth - camera.zoom * camera.viewportWidth) / 2, camera.zoom * (mPos.y) + (camera.position.y - camera.viewportHeight / 2) + (camera.viewportHeight - camera.zoom * camera.viewportHeight) / 2, 0, 0, camera.zoom * (mSize.x - 2 * fold), camera.zoom * mSize.y, 1, 1, 0);

        // Print button text, if present
        if (mHasText)
            Utils.renderText(spriteBatch, font, mText, mTextHeight * camera.zoom,
                    camera.zoom * (mPos.x + fold + mSize.x * mTextPos.x) + (camera.position.x - camera.viewportWidth / 2) + (camera.viewportWidth - camera.zoom * camera.viewportWidth) / 2,
                    camera.zoom * (mPos.y + mSize.y * mTextPos.y) + (camera.position.y - camera.viewportHeight / 2) + (camera.viewportHeight - camera.zoom * camera.viewportHeight) / 2,
                    mHalign, mValign);

        // Reset color
        spriteBatch.setColor(Color.WHITE);
    }
}

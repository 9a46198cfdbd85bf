/*
 * Adds gesture updates and hit testing to Photo, working on the inherited centre, scale and angle
 * that load set.
 */
package com.zaldavex.insta.square.fit.multitouch;

import android.net.Uri;

/**
 * A photo that gestures move, scale and turn, and that is hit where it is drawn.
 */
public class StickerItem extends Photo {

    public StickerItem(Uri uri) {
        super(uri);
    }

    /** Takes the renderer's centre, and its scale and angle as its flags say; returns whether anything changed. */
    public final boolean applyTransform(DragTracker.Renderer renderer) {
        // updateScaleXY takes precedence over updateScale; with neither flag set, the current
        // scale stays.
        float newScaleX = renderer.updateScaleXY ? renderer.scaleX : renderer.updateScale ? renderer.scale : scaleX;
        float newScaleY = renderer.updateScaleXY ? renderer.scaleY : renderer.updateScale ? renderer.scale : scaleY;
        float newAngle = renderer.updateAngle ? renderer.angle : angle;
        // The comparison runs before the fields are overwritten and uses exact float equality, so
        // any small move counts as a change.
        boolean changed = renderer.x != centerX || renderer.y != centerY
                || newScaleX != scaleX || newScaleY != scaleY || newAngle != angle;
        centerX = renderer.x;
        centerY = renderer.y;
        scaleX = newScaleX;
        scaleY = newScaleY;
        angle = newAngle;
        return changed;
    }

    /** Whether the point lies on the photo as drawn, scale and rotation included. */
    public final boolean containsPoint(float x, float y) {
        // Turns the point back about the centre by the photo's angle, into the photo's own axes.
        double dx = x - centerX, dy = y - centerY;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Half the scaled size bounds each axis. For a 200 by 100 photo at scale 1 turned by pi/2,
        // a point 40 below the centre gives 40 along the width and 0 across it, so it hits.
        return Math.abs(dx * cos + dy * sin) <= bitmap.getWidth() * scaleX / 2
                && Math.abs(dy * cos - dx * sin) <= bitmap.getHeight() * scaleY / 2;
    }
}

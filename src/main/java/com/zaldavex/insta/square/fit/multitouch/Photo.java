/*
 * Holds one image by URI, decodes and sizes it on load, and draws it about its centre using its
 * scale and angle. The fields are protected so StickerItem can change them. load must run before
 * draw, because draw reads the bitmap.
 */
package com.zaldavex.insta.square.fit.multitouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * A photo on the canvas: its image, its centre, its scale and its angle in radians.
 */
public class Photo {

    private final Uri uri;
    protected Bitmap bitmap;
    protected float centerX, centerY, scaleX, scaleY, angle;

    public Photo(Uri uri) {
        this.uri = uri;
    }

    /** Decodes the image, fits it within maxWidth by maxHeight and places it wholly on the screen. */
    public void load(Context context, int maxWidth, int maxHeight) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + uri, e);
        }
        // Using one factor for both axes keeps the aspect ratio. A 400 by 200 image in a 300 by
        // 300 box gets min(0.75, 1.5) = 0.75 and shows as 300 by 150.
        scaleX = scaleY = Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = bitmap.getWidth() * scaleX, height = bitmap.getHeight() * scaleY;
        // On a 480-pixel-wide screen, a 300-pixel-wide image gets a centre between 150 and 330.
        centerX = width / 2 + (float) Math.random() * (metrics.widthPixels - width);
        centerY = height / 2 + (float) Math.random() * (metrics.heightPixels - height);
    }

    public void draw(Canvas canvas) {
        // The canvas steps act on the bitmap in reverse order: it is centred on the origin,
        // scaled, turned (rotate takes degrees, angle is in radians), then moved to the centre.
        // Save and restore keep this transform from reaching the next photo.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f, null);
        canvas.restore();
    }

    public final float getCenterX() { return centerX; }
    public final float getCenterY() { return centerY; }
    public final float getScaleX() { return scaleX; }
    public final float getScaleY() { return scaleY; }
    public final float getAngle() { return angle; }
}

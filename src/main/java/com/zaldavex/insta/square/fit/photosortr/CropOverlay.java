/*
 * Draws a centered crop frame: on the first draw it builds a rectangle of the configured crop size
 * centered in the view, plus four rectangles that tile the area around it. Every draw then strokes
 * a dashed border on the crop rectangle and fills the surrounding rectangles. Sizes and colors are
 * read from resources once in initialize, which both constructors call before any drawing can
 * happen.
 */
package com.zaldavex.insta.square.fit.photosortr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zaldavex.insta.square.fit.R;

/**
 * A view which displays a crop overlay.
 */
public class CropOverlay extends View {

    /**
     * Crop size in pixels, read with getDimension, so it is already scaled for the screen density.
     */
    private float cropWidth;
    private float cropHeight;
    private Paint borderPaint;
    private Paint exteriorPaint;
    /**
     * Rounded to whole pixels; it sets both the stroke width and the dash lengths.
     */
    private int borderThickness;

    /**
     * Stays null until the first onDraw, which uses the null check to build all rectangles once
     * from the view size at that moment.
     */
    private Rect cropRect; // The coordinates of the crop rectangle within the view.
    private Rect[] exteriorRects; // The coordinates of rectangles covering the exterior of the view.

    public CropOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CropOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Generate the coordinates for the rectangles only once.
        if (cropRect == null) {
            cropRect = new Rect();
            // Centers the crop rectangle. For example, a 1080 px wide view with a 600 px crop
            // width gives left = round(540 - 300) = 240 and right = 840.
            cropRect.left = Math.round((float) getWidth() / 2 - cropWidth / 2);
            cropRect.top = Math.round((float) getHeight() / 2 - cropHeight / 2);
            cropRect.right = cropRect.left + Math.round(cropWidth);
            cropRect.bottom = cropRect.top + Math.round(cropHeight);

            Rect topRect = new Rect();
            topRect.left = 0;
            topRect.top = 0;
            topRect.right = getWidth();
            topRect.bottom = cropRect.top;

            // The left and right strips span only the crop's vertical range, so none of the four
            // exterior pieces overlap each other.
            Rect leftRect = new Rect();
            leftRect.left = 0;
            leftRect.top = topRect.bottom;
            leftRect.right = cropRect.left;
            leftRect.bottom = cropRect.bottom;

            Rect rightRect = new Rect();
            rightRect.left = cropRect.right;
            rightRect.top = topRect.bottom;
            rightRect.right = getWidth();
            rightRect.bottom = cropRect.bottom;

            Rect bottomRect = new Rect();
            bottomRect.top = cropRect.bottom;
            bottomRect.left = 0;
            bottomRect.right = getWidth();
            bottomRect.bottom = getHeight();

            // Top, left, right, bottom: together with cropRect these cover the whole view.
            exteriorRects = new Rect[] { topRect, leftRect, rightRect, bottomRect };
        }

        // Draw the border of the crop rectangle.
        canvas.drawRect(cropRect, borderPaint);

        // Fill the exterior.
        for (Rect rect : exteriorRects) {
            // The fill is drawn after the border and starts exactly at the crop edges, so it
            // paints over the outer half of the centered stroke.
            canvas.drawRect(rect, exteriorPaint);
        }
    }

    private void initialize() {
        Resources res = getContext().getResources();
        cropWidth = res.getDimension(R.dimen.crop_width);
        cropHeight = res.getDimension(R.dimen.crop_height);
        borderThickness = Math.round(res.getDimension(R.dimen.crop_border_thickness));

        // Create the Paint object for the border of the crop rectangle.
        borderPaint = new Paint();
        borderPaint.setColor(res.getColor(R.color.crop_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Dashes are one thickness long with gaps of two thicknesses; a 4 px thickness gives 4 px
        // on and 8 px off.
        borderPaint.setPathEffect(new DashPathEffect(
                    new float[] { borderThickness, borderThickness * 2 }, 0));
        borderPaint.setStrokeWidth(borderThickness);

        // Create the Paint object for exterior rectangles.
        exteriorPaint = new Paint();
        exteriorPaint.setColor(res.getColor(R.color.crop_exterior));
        exteriorPaint.setStyle(Paint.Style.FILL);
    }
}

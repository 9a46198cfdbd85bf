/*
 * Holds a stack of photos that the user moves, scales and rotates by touch, with list order as
 * draw order: later items are drawn on top and are hit-tested first. Touch events go to a
 * DragTracker, which calls back through the Listener methods to find the item under a finger,
 * bring it to the front, read its transform and apply a new one. These callbacks record the
 * pointer in pointerState, and selectItem always redraws while setPosition redraws only when the
 * transform changed. A double tap offers to delete the item under the last recorded pointer, and
 * mode picks which transform parts are reported.
 */
package com.zaldavex.insta.square.fit.photosortr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zaldavex.insta.square.fit.MainActivity;
import com.zaldavex.insta.square.fit.multitouch.DragTracker;
import com.zaldavex.insta.square.fit.multitouch.Photo;
import com.zaldavex.insta.square.fit.multitouch.StickerItem;

import java.util.ArrayList;

/**
 * PhotoSortrView
 * <p>A widget that can contain many overlapping photos on an unrestricted canvas.  Each photo can
 * be manipulated through a variety of gestures.
 */
public class PhotoSortrView extends View implements DragTracker.Listener {

    /** The items contained by this view. */
    public ArrayList<Photo> items = new ArrayList<Photo>();
    /**
     * The tracker calls back into this view through the Listener methods below.
     */
    private DragTracker<Photo> tracker = new DragTracker<Photo>(this);
    /**
     * Last pointer seen by selectItem or setPosition; it feeds the touch guides and the target of
     * a delete.
     */
    DragTracker.Point pointerState = new DragTracker.Point();

    /** Whether we should show guides when there is touch input. */
    private boolean showGuides = false;
    /**
     * Cycles through 0, 1, 2 in toggleMode. Bit 1 turns rotation on, and bit 2 switches from an
     * averaged scale to separate x and y scales.
     */
    private int mode = 1;

    private Paint paint = new Paint();

    /**
     * Screen size matched to the current orientation, used to bound photo loading sizes.
     */
    private int widthLimit, heightLimit;

    /**
     * Implements DragTracker.Listener: returns the item under the given point.
     */
    @Override
    public final Object getItemAt(DragTracker.Point point) {
        return hitTest(point);
    }

    /**
     * Implements DragTracker.Listener: brings the selected item to the front.
     */
    @Override
    public final void selectItem(Object obj, DragTracker.Point point) {
        Photo item = (Photo) obj;
        pointerState.set(point);
        if (item != null) {
            // Removing and re-adding moves the item to the end of the list, so it is drawn last
            // and found first by hitTest. A null item (a touch on empty space) still records the
            // point and redraws.
            items.remove(item);
            items.add(item);
        }
        invalidate();
    }

    /**
     * Implements DragTracker.Listener: reports the item's current position, scale and angle.
     */
    @Override
    public final void getPosition(Object obj, DragTracker.Renderer renderer) {
        Photo item = (Photo) obj;
        // In mode 1 this passes the averaged scale plus the angle; in mode 2 it passes separate x
        // and y scales and no angle; in mode 0 it passes only the averaged scale.
        renderer.set(item.getCenterX(), item.getCenterY(),
                (mode & 2) == 0, (item.getScaleX() + item.getScaleY()) / 2.0f,
                (mode & 2) != 0, item.getScaleX(), item.getScaleY(),
                (mode & 1) != 0, item.getAngle());
    }

    /**
     * Implements DragTracker.Listener: applies a new position to the item.
     */
    @Override
    public final boolean setPosition(Object obj, DragTracker.Renderer renderer, DragTracker.Point point) {
	pointerState.set(point);
        // The result tells the tracker whether the item accepted the transform, and the view
        // redraws only in that case.
        boolean transformed = ((StickerItem) obj).applyTransform(renderer);
        if (transformed){
	    invalidate();
        }
        return transformed;
    }

    public PhotoSortrView(Context context) {
        this(context, null);
    }

    public PhotoSortrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The one-argument constructor chains through here, so it also gets the double-tap
        // detector.
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    public PhotoSortrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // In portrait on a 1080x1920 screen, widthLimit is 1080 and heightLimit is 1920; in
        // landscape the two are swapped.
        widthLimit = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) :
                Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        heightLimit = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) :
                Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Sets the items contained in the PhotoSortrView.
     */
    public final void setItems(Context context, ArrayList<Photo> items) {
        this.items = items;
        Log.d("PhotoSortrView", "Width: " + getWidth());
        Log.d("PhotoSortrView", "Height: " + getHeight());
        // A single photo loads within half the limits (540x960 in the example above), while
        // several photos each load within a third (360x640).
        int size = items.size();
        if (size == 1) {
            items.get(0).load(context, widthLimit/2, heightLimit/2);
        }
        else {
            for (int i = 0; i < size; i++) {
                items.get(i).load(context, widthLimit/3, heightLimit/3);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        int size = items.size();
        while (i < size) {
            items.get(i).draw(canvas);
            i++;
        }

        // Guides are drawn for at most two pointers, and only while a pointer is down.
        if (showGuides && pointerState.isDown()) {
            float[] x = pointerState.getXs();
            float[] y = pointerState.getYs();
            float[] pressure = pointerState.getPressures();
            int j = 0;
            int count = Math.min(pointerState.getNumTouchPoints(), 2);
            while (j < count) {
                // Radius grows with pressure: a pressure of 0.5 gives 50 + 40 = 90 px.
                canvas.drawCircle(x[j], y[j], 50.0f + pressure[j] * 80.0f, paint);
                j++;
            }

            if (count == 2) {
                canvas.drawLine(x[0], y[0], x[1], y[1], paint);
            }
        }
    }

    public final void toggleMode() {
        // Goes 1 to 2 to 0 and back to 1.
        mode = (mode + 1) % 3;
        invalidate();
    }

    GestureDetector gestureDetector;

    private final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // Returning true makes gestureDetector.onTouchEvent report true for the double tap.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside overlay mode the view declines every event, so neither the tracker nor the
        // detector sees it.
        if (!MainActivity.overlayMode)
            return false;

        if (gestureDetector.onTouchEvent(event)) {
            if (items.size() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle("Delete");
                alertDialogBuilder
                        .setMessage("Are you sure you want to delete")
                        .setCancelable(true)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                // The target is looked up when Yes is clicked, from the pointer
                                // last recorded at that time. When no item is there, hitTest gives
                                // null, and ArrayList.remove(null) removes only a null element.
                                items.remove(hitTest(pointerState));
                                invalidate();
                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.create().show();
            }
        }
        // The tracker still receives every event in overlay mode, including the double tap that
        // opened the dialog.
        return tracker.onTouchEvent(event);
    }

    public final Photo hitTest(DragTracker.Point point) {
        float x = point.getX();
        float y = point.getY();
        StickerItem item;
        // Walks from the end of the list, so the topmost drawn item wins where items overlap.
        for (int i = items.size() - 1; i >= 0; i--) {
            item = (StickerItem) items.get(i);
            if (item.containsPoint(x, y)) {
                return item;
            }
        }
        return null;
    }

}

/*
 * Turns a stream of touch events into new positions for one item at a time. On the first finger
 * down it asks the listener for the item under it. On every finger down or lift it snapshots that
 * item's Renderer and the fingers. On each move it builds a fresh Renderer from the snapshot plus
 * how far the fingers have moved, spread and turned, and passes it to setPosition. The item, the
 * snapshot and the current fingers persist between calls, so events must arrive in order.
 */
package com.zaldavex.insta.square.fit.multitouch;

import android.view.MotionEvent;

/**
 * Turns touch events into drags, pinches and turns of the item under the fingers.
 */
public class DragTracker<T> {

    /** The canvas that holds the items. */
    public interface Listener {
        Object getItemAt(Point point);
        void selectItem(Object obj, Point point);
        void getPosition(Object obj, Renderer renderer);
        boolean setPosition(Object obj, Renderer renderer, Point point);
    }

    /** The fingers of one touch event: where they are, how hard they press and whether any is down. */
    public static class Point {
        private static final int MAX_POINTS = 20;

        private float[] xs = new float[MAX_POINTS];
        private float[] ys = new float[MAX_POINTS];
        private float[] pressures = new float[MAX_POINTS];
        private int numPoints;
        private boolean down;

        public final void set(Point other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            numPoints = other.numPoints;
            down = other.down;
        }

        /** Takes the fingers of the event; a finger that is being lifted no longer counts. */
        final void set(MotionEvent event) {
            int action = event.getActionMasked();
            // At ACTION_POINTER_UP the lifted finger is skipped, so the remaining fingers move up
            // into the first slots. With three fingers down and the second one lifted, event
            // indices 0 and 2 fill slots 0 and 1. Fingers beyond MAX_POINTS are dropped.
            int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            numPoints = 0;
            for (int i = 0; i < event.getPointerCount() && numPoints < MAX_POINTS; i++) {
                if (i != lifted) {
                    xs[numPoints] = event.getX(i);
                    ys[numPoints] = event.getY(i);
                    pressures[numPoints] = event.getPressure(i);
                    numPoints++;
                }
            }
        }

        public final boolean isDown() { return down; }
        public final int getNumTouchPoints() { return numPoints; }
        public final float[] getXs() { return xs; }
        public final float[] getYs() { return ys; }
        public final float[] getPressures() { return pressures; }

        /** The first finger, or the midpoint of the first two. */
        public final float getX() { return numPoints > 1 ? (xs[0] + xs[1]) / 2 : xs[0]; }
        public final float getY() { return numPoints > 1 ? (ys[0] + ys[1]) / 2 : ys[0]; }
    }

    /** An item's centre, scale and angle (radians), and which of them a gesture may change. */
    public static class Renderer {
        /**
         * These fields are package-private so StickerItem can read them. move changes only the
         * values; the three flags pass through from whatever getPosition wrote into the snapshot.
         */
        float x, y, scale, scaleX, scaleY, angle;
        boolean updateScale, updateScaleXY, updateAngle;

        public final void set(float x, float y, boolean updateScale, float scale,
                boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.x = x;
            this.y = y;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }
    }

    private final Listener listener;
    private final Point point = new Point();
    private final Point startPoint = new Point();
    private final Renderer start = new Renderer();
    private final Renderer renderer = new Renderer();
    private T item;

    public DragTracker(Listener listener) {
        this.listener = listener;
    }

    /** Moves the item under the fingers with the event; returns true while it tracks one. */
    @SuppressWarnings("unchecked")
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        point.set(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // The cast is unchecked because the listener returns Object. A miss gives null, which
            // is still passed to selectItem and makes this call return false.
            item = (T) listener.getItemAt(point);
            listener.selectItem(item, point);
        } else if (!point.isDown()) {
            item = null;
            listener.selectItem(null, point);
        } else if (item != null && action == MotionEvent.ACTION_MOVE) {
            move();
        }
        // On a finger down or lifted the gesture starts afresh from here, so the item does not jump.
        if (item != null && action != MotionEvent.ACTION_MOVE) {
            listener.getPosition(item, start);
            startPoint.set(point);
        }
        return item != null;
    }

    private void move() {
        // With one finger the factors stay at 1 and the turn at 0, so only the centre follows.
        // With more fingers, only the first two count.
        float scale = 1.0f, scaleX = 1.0f, scaleY = 1.0f, turn = 0.0f;
        if (point.getNumTouchPoints() > 1) {
            float dx = point.xs[1] - point.xs[0], dy = point.ys[1] - point.ys[0];
            float dx0 = startPoint.xs[1] - startPoint.xs[0], dy0 = startPoint.ys[1] - startPoint.ys[0];
            // Factors are taken against the snapshot, not the previous move, so errors don't build
            // up. Fingers going from (0,0),(10,0) to (0,0),(20,0) give a scale of 2; if the second
            // finger swings to (0,10) instead, the turn is pi/2.
            scale = ratio((float) Math.hypot(dx, dy), (float) Math.hypot(dx0, dy0));
            scaleX = ratio(Math.abs(dx), Math.abs(dx0));
            scaleY = ratio(Math.abs(dy), Math.abs(dy0));
            turn = (float) (Math.atan2(dy, dx) - Math.atan2(dy0, dx0));
        }
        // The centre shifts as much as the finger midpoint does. With the snapshot centre at
        // (100,100) and the midpoint going from (5,0) to (10,0), the new centre is (105,100).
        renderer.set(start.x + point.getX() - startPoint.getX(), start.y + point.getY() - startPoint.getY(),
                start.updateScale, start.scale * scale, start.updateScaleXY, start.scaleX * scaleX,
                start.scaleY * scaleY, start.updateAngle, start.angle + turn);
        listener.setPosition(item, renderer, point);
    }

    /** How far a span grew; a span that started under a pixel gives no ratio. */
    private static float ratio(float span, float startSpan) {
        // Guards the division: two fingers starting on the same x give dx0 = 0, and so a scaleX of
        // 1.
        return startSpan < 1.0f ? 1.0f : span / startSpan;
    }
}

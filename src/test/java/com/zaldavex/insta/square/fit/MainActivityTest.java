/*
 * Robolectric tests drive MainActivity end to end. start writes real PNG files, shares them
 * through an intent and returns the canvas's item list. touch, drag and pinch build MotionEvents
 * with rising times and send them to the canvas. The tests then check centres, scales and angles,
 * or pixels of a drawn CropOverlay. Because overlayMode is static, start sets the toggle on every
 * launch so one test's choice doesn't carry into the next.
 */
package com.zaldavex.insta.square.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.zaldavex.insta.square.fit.multitouch.Photo;
import com.zaldavex.insta.square.fit.photosortr.CropOverlay;
import com.zaldavex.insta.square.fit.photosortr.PhotoSortrView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private PhotoSortrView canvas;
    private CompoundButton toggle;
    private long time;

    /** Starts the app with PNGs of the given widths and heights shared to it, the overlay toggle set. */
    private ArrayList<Photo> start(boolean overlay, int... sizes) throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // sizes holds width and height pairs. With no pairs the intent stays ACTION_MAIN, which
        // MainActivity reads as no photos.
        for (int i = 0; i < sizes.length; i += 2) {
            File file = folder.newFile();
            ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "png", file);
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, uris);
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        canvas = (PhotoSortrView) activity.findViewById(R.id.canvas);
        toggle = (CompoundButton) activity.findViewById(R.id.overlay);
        // Setting the toggle runs its listener, which sets the static overlayMode.
        toggle.setChecked(overlay);
        return canvas.items;
    }

    /** Sends a touch event with a finger at each x, y pair. */
    private void touch(int action, float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 50;
        // The pointer ids 0 and 1 allow at most two fingers. The arguments after coords are meta
        // state 0, both precisions 1, then zero for device, edge flags, source and flags.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, time, action, coords.length, new int[] {0, 1}, coords,
                0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers at the photo's centre -+(dx, dy) move to its centre -+(dx2, dy2). */
    private void pinch(Photo photo, float dx, float dy, float dx2, float dy2) {
        float x = photo.getCenterX(), y = photo.getCenterY();
        touch(MotionEvent.ACTION_DOWN, x - dx, y - dy);
        // ACTION_POINTER_2_DOWN and ACTION_POINTER_2_UP carry action index 1, so the second finger
        // comes and goes while the first stays down. DragTracker treats each of these as a fresh
        // start.
        touch(MotionEvent.ACTION_POINTER_2_DOWN, x - dx, y - dy, x + dx, y + dy);
        touch(MotionEvent.ACTION_MOVE, x - dx2, y - dy2, x + dx2, y + dy2);
        touch(MotionEvent.ACTION_POINTER_2_UP, x - dx2, y - dy2, x + dx2, y + dy2);
        touch(MotionEvent.ACTION_UP, x - dx2, y - dy2);
    }

    private void assertFitted(Photo photo, int width, int height, int part) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // widthPixels / part is an integer division done before the float one. On a 480 by 800
        // screen with part 3, a 400 by 200 photo expects min(160/400, 266/200) = 0.4.
        float scale = Math.min(metrics.widthPixels / part / (float) width, metrics.heightPixels / part / (float) height);
        assertEquals(scale, photo.getScaleX(), 1e-6);
        assertEquals(scale, photo.getScaleY(), 1e-6);
    }

    @Test
    public void startFitsSeveralPhotosWithinAThirdOfTheScreenAndOneWithinHalf() throws Exception {
        ArrayList<Photo> items = start(false, 400, 200, 100, 300);
        assertEquals(2, items.size());
        assertFitted(items.get(0), 400, 200, 3);
        assertFitted(items.get(1), 100, 300, 3);
        assertFitted(start(false, 400, 200).get(0), 400, 200, 2);
        assertEquals(0, start(false).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropOverlayDarkensAllButTheCropSquare() throws Exception {
        start(false);
        CropOverlay overlay = new CropOverlay(activity, null);
        // Laid out at 400 by 600, the view's centre is (200, 300), which the pixel checks below
        // take as the crop's centre.
        overlay.layout(0, 0, 400, 600);
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));

        Resources res = activity.getResources();
        int exterior = res.getColor(R.color.crop_exterior);
        int border = Math.round(res.getDimension(R.dimen.crop_border_thickness));
        int halfWidth = Math.round(res.getDimension(R.dimen.crop_width)) / 2;
        int halfHeight = Math.round(res.getDimension(R.dimen.crop_height)) / 2;
        // Just beyond the border on each side of the crop, outside it and inside it.
        for (int side = -1; side <= 1; side += 2) {
            assertEquals(exterior, bitmap.getPixel(200 + side * (halfWidth + border + 1), 300));
            assertEquals(0, bitmap.getPixel(200 + side * (halfWidth - border - 1), 300));
            assertEquals(exterior, bitmap.getPixel(200, 300 + side * (halfHeight + border + 1)));
            assertEquals(0, bitmap.getPixel(200, 300 + side * (halfHeight - border - 1)));
        }
    }

    @Test
    public void dragMovesTheTouchedPhotoToTheTopWhileTheOverlayToggleIsOn() throws Exception {
        ArrayList<Photo> items = start(true, 100, 100, 100, 100);
        Photo bottom = items.get(0), top = items.get(1);
        // The top photo is dragged 1000 pixels down so it no longer covers the bottom one.
        drag(top.getCenterX(), top.getCenterY(), 0, 1000);
        float x = bottom.getCenterX(), y = bottom.getCenterY();
        drag(-500, -500, 30, -20);
        assertEquals(x, bottom.getCenterX(), 0);
        drag(x, y, 30, -20);
        assertEquals(x + 30, bottom.getCenterX(), 1e-3);
        assertEquals(y - 20, bottom.getCenterY(), 1e-3);
        // The test expects the dragged bottom photo to move from index 0 to index 1.
        assertSame(bottom, items.get(1));

        toggle.performClick();
        drag(x + 30, y - 20, 30, -20);
        assertEquals(x + 30, bottom.getCenterX(), 1e-3);
    }

    @Test
    public void pinchScalesAndTurnsAsTheModeButtonSays() throws Exception {
        Photo photo = start(true, 100, 100).get(0);
        float scale = photo.getScaleX();
        // Twice the distance, a quarter turn, the same x span and four times the y span.
        float[][] expected = {{2, 2}, {2, 8}, {10, 10}};
        for (float[] scales : expected) {
            pinch(photo, 10, 5, -10, 20);
            assertEquals(scales[0] * scale, photo.getScaleX(), 1e-4);
            assertEquals(scales[1] * scale, photo.getScaleY(), 1e-4);
            assertEquals(Math.PI / 2, photo.getAngle(), 1e-4);
            activity.findViewById(R.id.mode).performClick();
        }
    }

    @Test
    public void doubleTapDeletesTheTopmostPhotoOnYesOnly() throws Exception {
        ArrayList<Photo> items = start(true, 100, 100, 100, 100);
        Photo bottom = items.get(0), top = items.get(1);
        float x = bottom.getCenterX(), y = bottom.getCenterY();
        // The top photo is dragged onto the bottom one's centre, so taps there hit both photos and
        // must delete only the top one.
        drag(top.getCenterX(), top.getCenterY(), x - top.getCenterX(), y - top.getCenterY());
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // A one-second gap before each pair keeps the taps apart from earlier touches; within
            // a pair the taps are 50 ms apart.
            time += 1000;
            for (int tap = 0; tap < 2; tap++) {
                touch(MotionEvent.ACTION_DOWN, x, y);
                touch(MotionEvent.ACTION_UP, x, y);
            }
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Idling the main looper lets queued main-thread work from the click run before the
            // list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The first round clicks no and the second clicks yes. Both times the bottom photo
            // stays first, and only after yes is a single photo left.
            assertSame(bottom, items.get(0));
        }
        assertEquals(1, items.size());
    }

    @Test
    public void turnedPhotoIsHitOnlyWhereItIsDrawn() throws Exception {
        Photo photo = start(true, 200, 100).get(0);
        // reach is 90 of the photo's 100 half-width, scaled; diagonal is the cosine and sine of
        // pi/4.
        float y = photo.getCenterY(), reach = 90 * photo.getScaleX(), diagonal = (float) Math.sqrt(0.5);
        // The fingers go from (-10,0),(10,0) to about (-7.07,-7.07),(7.07,7.07), which keeps the
        // span at 20 and turns it by pi/4.
        pinch(photo, 10, 0, 10 * diagonal, 10 * diagonal);
        assertEquals(Math.PI / 4, photo.getAngle(), 1e-4);
        // Near the end of the long axis unturned, now off the photo, then near the end of it turned.
        drag(photo.getCenterX() + reach, y, 0, 30);
        assertEquals(y, photo.getCenterY(), 1e-3);
        // This point maps to (reach, 0), inside the half-width of 100 along the long axis, so the
        // drag moves the photo down by 30.
        drag(photo.getCenterX() + reach * diagonal, y + reach * diagonal, 0, 30);
        assertEquals(y + 30, photo.getCenterY(), 1e-3);
    }
}

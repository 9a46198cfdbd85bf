/*
 * Builds the screen, links the overlay toggle to the static overlayMode flag and the mode button
 * to the canvas, and then turns every image URI in the launching intent into a StickerItem for the
 * canvas. A launch that is neither SEND nor SEND_MULTIPLE hands the canvas an empty list.
 */
package com.zaldavex.insta.square.fit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.zaldavex.insta.square.fit.multitouch.Photo;
import com.zaldavex.insta.square.fit.multitouch.StickerItem;
import com.zaldavex.insta.square.fit.photosortr.PhotoSortrView;

import java.util.ArrayList;

/**
 * Shows the photos shared to the app on a canvas under the square crop overlay.
 */
public class MainActivity extends Activity {

    /** Whether the canvas takes touches; the overlay toggle sets it. */
    public static boolean overlayMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final PhotoSortrView canvas = (PhotoSortrView) findViewById(R.id.canvas);

        CompoundButton overlay = (CompoundButton) findViewById(R.id.overlay);
        // overlayMode is static, so it outlives this activity. The toggle is set from it before
        // the listener is attached, so a new screen shows the last choice without firing anything.
        overlay.setChecked(overlayMode);
        overlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                overlayMode = isChecked;
            }
        });
        findViewById(R.id.mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                canvas.toggleMode();
            }
        });

        // The photos come as images shared to the app: one with SEND, several with SEND_MULTIPLE.
        Intent intent = getIntent();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        ArrayList<Photo> items = new ArrayList<Photo>();
        // Each URI becomes a StickerItem, but the list is typed as Photo because that is the type
        // setItems is given.
        for (Uri uri : uris) {
            items.add(new StickerItem(uri));
        }
        canvas.setItems(this, items);
    }
}

/*
 * The grid must have children and no pending layout before it is drawn, or the picture would show
 * an empty or half-laid-out grid.
 */
package com.syrotra.flashinc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as the host: starts Audioplayer, lets its first load run and
 * writes a picture of its window to target/audioplayer.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView grid = player.findViewById(R.id.tracks);
        host.runUntil(() -> grid.getChildCount() > 0 && !grid.isLayoutRequested());
        View window = player.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which is known only after the activity's layout
        // has run.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if its folder
        // doesn't exist; PNG ignores the quality of 100.
        try (OutputStream out = new FileOutputStream("target/audioplayer.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

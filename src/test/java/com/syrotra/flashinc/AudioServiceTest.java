/*
 * Exercises AudioService through Robolectric's service controller, sending play and stop intents
 * as successive start commands and reading the MediaPlayer it keeps in its player field. Each data
 * source is registered with ShadowMediaPlayer before its intent is sent, either as playable media
 * or as one whose loading throws. After each play command the main looper is idled, so posted
 * player callbacks run before the shadow's state is read.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A second play intent replaces the first track; the stop intent releases the player and stops the service. */
    @Test
    public void playsTrackOfPlayIntentUntilStopIntent() {
        String one = "http://127.0.0.1:8080/one.mp3";
        String two = app.getFilesDir() + "/two.mp3";
        // Registers a 60000 ms duration with no preparation delay for each source, so the shadow
        // player can load both tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(two), new MediaInfo(60000, 0));

        ServiceController<AudioService> controller =
                Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(app, one)).create().startCommand(0, 1);
        // Runs what was posted to the main thread; the STARTED check below relies on it.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = controller.get().player;
        assertEquals(DataSource.toDataSource(one), shadowOf(first).getDataSource());
        assertEquals(State.STARTED, shadowOf(first).getState());

        controller.withIntent(AudioService.createPlayIntent(app, two)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer second = controller.get().player;
        // END means the first player was released once the second track took over.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(two), shadowOf(second).getDataSource());
        assertTrue(second.isPlaying());

        // No idle here: the checks expect the stop to have released the player and called stopSelf
        // within the start command itself.
        controller.withIntent(AudioService.createStopIntent(app)).startCommand(0, 3);
        assertEquals(State.END, shadowOf(second).getState());
        assertNull(controller.get().player);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unplayableTrackStopsService() {
        String path = "http://127.0.0.1:8080/broken.mp3";
        // Makes setting this source throw an IOException, so the service never gets a playing
        // player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        AudioService service = Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(app, path))
                .create().startCommand(0, 1).get();
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

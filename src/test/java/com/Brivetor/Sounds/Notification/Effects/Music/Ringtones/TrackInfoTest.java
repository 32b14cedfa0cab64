/*
 * Exercises the track-info dialog opened from a list item's long-press menu, using Robolectric to
 * run the activity. Each test prepares what the dialog reads, launches the screen, picks the menu
 * entry for one list position, then reads the dialog's text views. The tests supply three kinds of
 * input: metadata registered for a bundled asset, a track with no metadata, and live-stream tracks
 * saved to a playlist file and served by a local HTTP server.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Track info from the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();

    private ActivityController<Audio470305> launch() {
        // setup() runs the activity through create, start and resume, and host.settle() runs
        // afterwards before any dialog is opened.
        ActivityController<Audio470305> controller = Robolectric.buildActivity(Audio470305.class).setup();
        host.settle();
        return controller;
    }

    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Non-visible views come back as "(hidden)", so a test can assert that a section is
        // hidden. Every id passed in must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void showsTheTitleMetadataAndDescriptionAlsoAfterRotation() throws Exception {
        // the device's decoder would read this from the file: an asset is known by its place in the app
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The metadata key is "asset@" plus the asset's start offset, which is the same string the
        // transform above produces. The retriever therefore finds this title and bitrate when the
        // app opens chime.wav.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("chime.wav")) {
            DataSource chime = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rising chime");
            ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        }
        ActivityController<Audio470305> controller = launch();
        host.contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        // The title view shows the list title, a blank line, then the metadata title.
        assertEquals("Chime\n\nRising chime", text(R.id.title_text));
        assertEquals("A soft rising chime", text(R.id.description_text));
        // The bitrate 64000 is shown as 64 kbps. It is the fifth line of the status text, which
        // matches the live-stream layout below.
        assertEquals("Bitrate: 64 kbps", text(R.id.shoutcast_text).split("\n")[4]);
        assertEquals("(hidden)", text(R.id.artist_text));

        // recreate() rebuilds the activity as a rotation would, and the dialog must still be
        // showing with the same title afterwards.
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(true, dialog.isShowing());
        assertEquals("Chime\n\nRising chime", text(R.id.title_text));
    }

    @Test
    public void withoutMetadataOnlyTheTitleAndDescriptionShow() {
        ActivityController<Audio470305> controller = launch();
        host.contextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        assertEquals("Beeps", text(R.id.title_text));
        assertEquals("(hidden)", text(R.id.shoutcast_text));
        assertEquals("Three short beeps", text(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the track URLs are
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,10,100,5,128,Song A, B</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The playlist is written before launch, so the screen lists Radio at position 0 and
            // Gone at position 1.
            new Playlist.Storage(new Playlist.Builder("Audio470305/playlist_0", null)
                    .addTracks(new String[] {url + "/stream", url + "/gone/"}, new String[] {"Radio", "Gone"},
                            new String[] {"Live", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM"})
                    .build()).save(host.app, "Audio470305_playlist.json");
            ActivityController<Audio470305> controller = launch();
            host.contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
            assertEquals("Radio\n\nSong A, B", text(R.id.title_text));
            // Tracing the page 3,1,10,100,5,128: 3 becomes the listeners, 5 the unique listeners,
            // 10 the peak, 100 the max and 128 the bitrate. "Song A, B" keeps its comma in the
            // title.
            assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    text(R.id.shoutcast_text));

            // Robolectric prepares a managed dialog only when it first makes it: a new screen shows the next
            controller.pause().stop().destroy();
            // With the context removed, no /7.html page is served, so the Gone track shows only
            // its title.
            server.removeContext("/7.html");
            host.contextMenu(launch().get(), 1, R.string.audio_context_menu_track_info);
            assertEquals("Gone", text(R.id.title_text));
            assertEquals("(hidden)", text(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }
}

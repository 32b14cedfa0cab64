/*
 * Sends the playlist manager's LOAD, SAVE, EXPAND and CANCEL intents directly and checks the local
 * broadcasts each one produces. Each result is a comma-separated list of broadcast names, each
 * followed by any STATUS extra. send() fills in the same extras for every action: the file
 * list.json, a maximum age, the four track arrays and saving after expansion. Tests set the
 * current playlist on Audio470305_PlaylistManager before an action and read it back afterwards, so
 * they rely on that shared static state.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The playlist manager's own intents, as the screen and the audio service send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.";
    private static final String EXTRA = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private static final String FILE = "list.json";

    private final Host host = new Host();
    /**
     * Recording starts when the test instance is built, so broadcasts from every action are
     * captured.
     */
    private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    /** The broadcasts the action gives, each as its name and the status it carries. */
    private String send(String action, long maxAge) {
        // Clearing first makes each result cover this one action only.
        broadcasts.clear();
        // The action name is appended to PREFIX + "action.", so send("LOAD", ...) targets the load
        // action.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio470305_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470305_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470305_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470305_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470305_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return run(intent);
    }

    private String run(Intent intent) {
        host.start(intent);
        host.settle();
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The name kept is what follows PREFIX + "broadcast.", so a load with no file reads
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            names.append(names.length() > 0 ? ", " : "")
                    .append(broadcast.getAction().substring((PREFIX + "broadcast.").length()))
                    .append(status != null ? " " + status : "");
        }
        return names.toString();
    }

    /**
     * A playlist with the screen's id, Audio470305/playlist_0, and no tracks yet, which EXPAND
     * fills from the arrays.
     */
    private static Playlist template() {
        return new Playlist.Builder("Audio470305/playlist_0", null).build();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        // an audio service asked to play the second sound of this playlist waits for it
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, template().id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                Audio470305_PlaylistManager.newLoadIntent(host.app, FILE), 0));
        // The service gets this request while the playlist has no tracks, and after the expansion
        // it is found playing Beeps, the sound at index 1.
        host.start(play);
        host.settle();

        Audio470305_PlaylistManager.setCurrentPlaylist(template());
        // With saving after expansion on, EXPAND gives two broadcasts in order: expanded, then
        // saved.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", send("EXPAND", 0));
        Playlist expanded = Audio470305_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Beeps", expanded.getItem(1).title);
        assertEquals("beeps.wav", expanded.getItem(1).url);
        assertEquals("Beeps", host.service(AudioService.class).getNowPlayingText());
        assertEquals(PlaylistStatus.SAVED, Audio470305_PlaylistManager.getStoredStatus(host.app));
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        Audio470305_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, and the broadcast is ERROR with
        // ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", send("EXPAND", 0));
    }

    @Test
    public void loadAnswersFreshStaleAndMissingFiles() throws Exception {
        // 86400000 ms is one day; with no file yet, the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", 86400000L));

        Audio470305_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "name")
                .addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"first"}, new String[] {"ASSET"})
                .build());
        assertEquals("PLAYLIST_SAVED", send("SAVE", 0));

        Audio470305_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", 86400000L));
        // A file saved moments ago falls within the one-day limit, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio470305_PlaylistManager.getStoredStatus(host.app));
        assertEquals("A", Audio470305_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // saved 25 hours ago
        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Moves the timestamp 90000000 ms back, which is past the 86400000 ms limit, so the next
        // load reports STALE.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 90000000L)).getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", 86400000L));
        // a max age of 0 takes a file of any age, as the audio service's load intent asks
        broadcasts.clear();
        // run(), unlike send(), does not clear the recorded broadcasts, which is why the clear
        // above is needed.
        assertEquals("PLAYLIST_LOADED", run(Audio470305_PlaylistManager.newLoadIntent(host.app, FILE)));

        // A truncated JSON body makes loading fail with ERROR_LOADING, even with a max age of 0.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send("LOAD", 0));
    }

    @Test
    public void cancelStopsTheManagersWork() {
        Audio470305_PlaylistManager.setCurrentPlaylist(template());
        // The result of the cancel itself is not checked; only its effect on the next two actions
        // is asserted.
        send("CANCEL", 0);
        assertEquals("ERROR CANCELLED_LOADING", send("LOAD", 0));
        // a cancelled expansion also reports that it built nothing
        assertEquals("ERROR CANCELLED_EXPANDING, ERROR ERROR_EXPANDING", send("EXPAND", 0));
    }
}

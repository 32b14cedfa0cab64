/*
 * Checks that launching Audio470305 lists three sounds, and that after the screen is destroyed a
 * later launch shows what Audio470305_playlist.json holds, with status SAVED. It also checks that
 * the refresh item keeps its action view expanded until the list is rebuilt and saved, and it
 * covers the go-to-current-track and long-press share actions. Each test settles the host right
 * after setup, so the assertions read state only after pending work has run.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starting the screen, its refresh and the parts of it that need no playback. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    /**
     * Runs the full setup of a new screen, then settles, so the playlist and its rows are in place
     * before a test reads them.
     */
    private Audio470305 launch() {
        Audio470305 activity = Robolectric.buildActivity(Audio470305.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * Reads the track_name text of the row at an adapter position; position 0 is the first sound,
     * Chime.
     */
    private static String title(Audio470305 activity, int position) {
        return ((TextView) Host.row(activity, position).findViewById(R.id.track_name)).getText().toString();
    }

    @Test
    public void launchListsTheSoundsAndALaterLaunchLoadsThemSaved() throws Exception {
        ActivityController<Audio470305> first = Robolectric.buildActivity(Audio470305.class).setup();
        host.settle();
        assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chime", title(first.get(), 0));
        assertEquals("Alarm", title(first.get(), 2));
        // The file is read only after the screen is destroyed and settled, so whatever writes it
        // on the way out has finished.
        first.pause().stop().destroy();
        host.settle();

        // the saved file is what a later launch shows
        File file = host.app.getFileStreamPath("Audio470305_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Renaming Chime inside the JSON tells a list loaded from the file apart from one rebuilt
        // from the arrays, which would still show Chime.
        Files.write(file.toPath(), json.replace("\"Chime\"", "\"Saved chime\"").getBytes(StandardCharsets.UTF_8));
        Audio470305 second = launch();
        assertEquals("Saved chime", title(second, 0));
        assertEquals(PlaylistStatus.SAVED, Audio470305_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressMeanwhile() throws Exception {
        Audio470305 activity = launch();
        File file = host.app.getFileStreamPath("Audio470305_playlist.json");
        // Deleting the file first lets the exists check below prove that the refresh saved a new
        // one.
        assertTrue(file.delete());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Read before settling, while the refresh is still under way.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio470305_PlaylistManager.getStoredStatus(host.app));
        assertEquals("Chime", title(activity, 0));
    }

    @Test
    public void gotoCurrentTrackAndLongPressShare() {
        Audio470305 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 1 is Beeps, which is the sound the share text names.
        host.contextMenu(activity, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Beeps", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

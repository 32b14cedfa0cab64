/*
 * Drives playback of the three sounds through the on-screen controls, the seek bar, the options
 * menu and the repeat and shuffle indicators. After each step it checks the AudioService state and
 * the text on screen. Each test instance builds one activity and looks up the service it started,
 * and the instance initializer settles them, so every test begins with Chime already playing.
 * Simulated time moves forward on the main looper through play(); a track reaches its end after
 * Host.DURATION milliseconds, and playToTheEnd joins the titles seen at each end.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Playing sounds from the screen: the controls, the options menu and the play modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private final Audio470305 activity = Robolectric.buildActivity(Audio470305.class).setup().get();
    /**
     * Declared after the activity, so the service is looked up only once the activity's setup has
     * run.
     */
    private final AudioService service = host.service(AudioService.class);

    {
        // Runs after the field initializers, so settling happens once the activity and service
        // exist and before any test method.
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by millis and runs every callback due in that span, so
     * playback progress and timers move as if that much time had passed.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The title of each track played, one after another, each to its end. */
    private String playToTheEnd(int tracks) {
        // Starts with the title shown now. Each round plays a full Host.DURATION and appends the
        // new title, or "stopped" once the service has stopped. With repeat off, three rounds give
        // "Chime, Beeps, Alarm, stopped".
        StringBuilder titles = new StringBuilder(text(R.id.track_title));
        for (int i = 0; i < tracks; i++) {
            play(Host.DURATION);
            titles.append(", ").append(service.isStopped() ? "stopped" : text(R.id.track_title));
        }
        return titles.toString();
    }

    @Test
    public void aTappedSoundPlaysWithItsTitleAndTimes() {
        // a fresh launch plays the first sound
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Chime", text(R.id.track_title));

        Host.row(activity, 2).performClick();
        host.settle();
        assertEquals("Alarm", service.getNowPlayingText());
        assertEquals("Alarm", text(R.id.track_title));
        // The total time shown is the length of Alarm, formatted as minutes:seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aNewScreenLeavesTheSoundThatIsPlaying() throws Exception {
        Host.row(activity, 2).performClick();
        play(500);
        int position = service.getCurrentPosition();
        // the new screen's list loads before its audio service connects, as it may on a device
        shadowOf(host.app).declareActionUnbindable(AudioService.ACTION_START);
        Audio470305 second = Robolectric.buildActivity(Audio470305.class).setup().get();
        host.settle();
        // The private audioConnection field is reached by reflection and handed the binder that
        // the running service returns for ACTION_START. This joins the second screen to the
        // service that is already playing Alarm.
        Field connection = Audio470305.class.getDeclaredField("audioConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(second)).onServiceConnected(null,
                service.onBind(new Intent(AudioService.ACTION_START, null, host.app, AudioService.class)));
        host.settle();
        assertEquals("Alarm", service.getNowPlayingText());
        // A position no lower than the earlier one shows that the sound was kept rather than
        // restarted.
        assertTrue(service.getCurrentPosition() >= position);
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        play(500);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int position = service.getCurrentPosition();
        // Half a second of looper time before the pause puts the position at 500 ms or beyond.
        assertTrue(position >= 500);
        // the time blinks while paused
        play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(position, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // it goes on from where it paused
        assertTrue(service.getCurrentPosition() >= position);

        click(R.id.next);
        assertEquals("Beeps", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, seekBar.getMax());
        // Calling the listener with fromUser true acts as the user dragging the thumb to 900; both
        // the service position and the bar follow it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 900, true);
        host.settle();
        assertEquals(900, service.getCurrentPosition());
        assertEquals(900, seekBar.getProgress());
    }

    @Test
    public void aTracksEndFollowsTheRepeatMode() {
        assertEquals("Chime, Beeps, Alarm, stopped", playToTheEnd(3));

        // Each tap on the indicator moves repeat from off, to the current sound, to all sounds,
        // and back to off, as the three toasts show in turn.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        Host.row(activity, 1).performClick();
        host.settle();
        assertEquals("Beeps, Beeps", playToTheEnd(1));

        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        Host.row(activity, 2).performClick();
        host.settle();
        // With repeat all, playback wraps from the last sound, Alarm, to the first, Chime.
        assertEquals("Alarm, Chime", playToTheEnd(1));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu choice is stored as the enum name under REPEAT_MODE in the prefs() file.
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist queue = service.getPlaylist();
        // Repeat all keeps playback going past the end of the shuffle order, so three track ends
        // can be played in a row.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

        StringBuilder expected = new StringBuilder(text(R.id.track_title));
        // The expected sequence walks shuffleOrder from the current track's place and wraps modulo
        // 3. For example, from place 2 it takes places 0, 1 and then 2.
        int position = queue.shuffleOrder.indexOf(queue.getCurrentIndex());
        for (int i = 1; i <= 3; i++) {
            expected.append(", ").append(queue.getItem(queue.shuffleOrder.get((position + i) % 3)).title);
        }
        assertEquals(expected.toString(), playToTheEnd(3));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, queue.shuffleMode);
    }

    @Test
    public void optionsMenuStopAndShare() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // After stop, the title is emptied and the current time goes back to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * The repeat and shuffle settings sit in this preferences file, whose name is the
     * AudioActivity class path, not Audio470305's.
     */
    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }
}

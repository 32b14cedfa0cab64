/*
 * Sets sounds as the system ringtone, notification sound or alarm sound through the list's
 * long-press menu and checks the outcome end to end. The granting path goes through the
 * write-settings dialog and the settings screen, then the storage permission request, which the
 * tests answer by hand. Success is checked by reading back the type's default URI, comparing its
 * bytes with the asset, and checking the media store flag and folder. Every SetRingtoneService
 * result or error broadcast lands in results, so an empty list means no broadcast came.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Setting a sound as the ringtone, notification sound or alarm sound from the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Host host = new Host();
    /**
     * Recorded from construction, so results holds every result and error broadcast of a test, in
     * the order they arrived.
     */
    private final List<Intent> results = host.record(SetRingtoneService.RESULT_ACTION, SetRingtoneService.ERROR_ACTION);

    private Audio470305 launch() {
        Audio470305 activity = Robolectric.buildActivity(Audio470305.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * Sets this app's app-op mode for writing system settings; ERRORED leads the screen to ask for
     * access first, while ALLOWED lets it go on.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The user's answer to the storage permission request the screen made last, as the system hands it back. */
    private void answerPermission(Audio470305 activity, boolean grant) {
        // Takes the request the screen started for a result and checks that it is the system
        // permission request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        if (grant) {
            // The permission is granted on the app as well as reported in the answer, so any later
            // check the code makes sees it.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent();
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE});
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.settle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            // Sizes the buffer from available() and asserts that one read fills it, so the whole
            // asset comes back as one array.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** The system default of the type is a media store entry, with the flag, of a copy holding the asset's bytes. */
    private void assertDefault(int type, String flag, String folder, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
            // Reads one byte more than the asset's length. A read count equal to that length shows
            // the copy is no longer than the asset, and its bytes must then match.
            byte[] bytes = new byte[asset(asset).length + 1];
            assertEquals(bytes.length - 1, copy.read(bytes));
            assertArrayEquals(asset(asset), Arrays.copyOf(bytes, bytes.length - 1));
        }
        try (Cursor entry = host.app.getContentResolver().query(uri, new String[] {flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The type flag must be 1, and the relative path must start with the type's standard
            // folder, such as Ringtones for a ringtone.
            assertEquals(1, entry.getInt(0));
            assertTrue(entry.getString(1).startsWith(folder));
        }
        // The last broadcast must be a result, not an error.
        assertEquals(SetRingtoneService.RESULT_ACTION, results.get(results.size() - 1).getAction());
    }

    @Test
    public void ringtoneThroughWriteSettingsAndStoragePermission() throws Exception {
        // Starts without write-settings access, so the ringtone choice first shows an explanation
        // dialog.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio470305 activity = launch();
        host.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is allowed before that screen's result comes back, as when the user switches it
        // on there; the storage request follows.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        answerPermission(activity, true);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "chime.wav");
    }

    @Test
    public void notificationAndAlarmSoundsWhenAlreadyAllowed() throws Exception {
        // With storage already granted, both choices set their sound directly, without a
        // permission answer being needed.
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio470305 activity = launch();
        host.contextMenu(activity, 1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "beeps.wav");
        host.contextMenu(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "alarm.wav");
    }

    @Test
    public void refusals() throws Exception {
        // a denied permission sets nothing
        Audio470305 activity = launch();
        // Row 0 is Chime; a denied storage permission leaves no broadcast and no alarm default.
        host.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        answerPermission(activity, false);
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // the phone is gone by the time the permission is granted
        host.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // Changing the phone type after the request shows that the phone check also runs once the
        // grant arrives, not only when the menu item is chosen.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerPermission(activity, true);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification choice is refused at once with a toast and no
        // broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // a sound whose data is missing
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", "gone.wav", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Storage is mounted again so that check passes and the failure comes from the sound
        // itself. The error is at index 0 because every earlier refusal broadcast nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.start(intent);
        host.settle();
        assertEquals(SetRingtoneService.ERROR_ACTION, results.get(0).getAction());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        // The playlist file is written before launch, so the screen loads this single live-stream
        // track instead of the three sounds.
        new Playlist.Storage(new Playlist.Builder("Audio470305/playlist_0", null)
                .addTracks(new String[] {"http://127.0.0.1:8000/"}, new String[] {"Radio"}, new String[] {""},
                        new String[] {"LIVE_STREAM"})
                .build()).save(host.app, "Audio470305_playlist.json");
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio470305 activity = launch();
        host.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}

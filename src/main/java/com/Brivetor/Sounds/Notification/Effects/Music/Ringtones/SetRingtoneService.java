/*
 * Handles one request per intent on the IntentService worker thread. setSound picks the public
 * folder by ringtone type, opens the sound from assets or a file, and copies it out. On Android Q
 * and later the copy is written into a new media store entry; earlier, it is written to a file
 * that is then entered in the store. The resulting uri becomes the system default for that type,
 * and a local broadcast reports either that uri or the error message.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a sound the system's ringtone, notification sound or alarm sound: copies it to the
 * matching public folder, enters the copy in the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    static final String RESULT_ACTION = PREFIX + "RINGTONE_SET";
    static final String ERROR_ACTION = PREFIX + "ERROR";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(RESULT_ACTION);
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR_ACTION);
            result.putExtra(EXTRA_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, such as TYPE_ALL, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last path segment of the url as its file name, and its MIME type is
        // guessed from that name's extension, which may give null.
        String name = new File(item.url).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        // An asset is looked up under folder when folder is non-empty; a file: url is turned into
        // a plain path first.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store places the copy in the folder and hands out its stream
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Cannot enter " + name + " in the media store");
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the copy is written directly to public storage, and its path and size
                // are recorded in the DATA and SIZE columns.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // FileOutputStream truncates, so a file of the same name in the folder is
                // replaced.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Cannot enter " + file + " in the media store");
                }
            }
        }
        // Reached only with a non-null uri, since both branches throw when the insert fails.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes only the output stream; the input stays with the caller, whose try-with-resources
        // closes it.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}

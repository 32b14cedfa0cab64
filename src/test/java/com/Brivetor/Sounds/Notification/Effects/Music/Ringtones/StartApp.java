/*
 * Runs one full launch and teardown of Audio470305 on a 360 by 640 dp extra-high-density display
 * with native drawing, printing its findings to standard output. The receiver is registered before
 * setup, so the playlist broadcast sent during launch is heard. The window is then measured and
 * laid out at the display size by hand before it is drawn.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as a phone's launcher would, with Host doing the device's part, and reports what
 * the screen shows: the sounds listed, the one playing, and a picture at target/start.png. The
 * app's files are kept in target/start-data between starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.";

    @Test
    public void start() throws IOException {
        Host host = new Host();
        File kept = new File("target/start-data");
        // Copies files kept from the last run into the app's files directory before the screen
        // exists, so the launch can find a saved playlist.
        copy(kept, host.app.getFilesDir());
        // Only the loaded and expanded broadcasts are matched, so a run prints at most these two
        // kinds of line.
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the loaded action ends in LOADED; the other one ends in EXPANDED.
                System.out.println(intent.getAction().endsWith("LOADED")
                        ? "Playlist loaded from the saved file" : "Playlist expanded from the track arrays");
            }
        }, filter);

        ActivityController<Audio470305> controller = Robolectric.buildActivity(Audio470305.class).setup();
        host.settle();
        Audio470305 activity = controller.get();
        View window = activity.getWindow().getDecorView();
        int width = window.getResources().getDisplayMetrics().widthPixels;
        int height = window.getResources().getDisplayMetrics().heightPixels;
        // Measures exactly at the display's pixel size, 720 by 1280 at xhdpi's factor of 2, so the
        // window fills the screen before it is laid out and drawn.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Prints only the rows the list has attached as children, which may be fewer than the
        // adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so target/ must already exist
        // there or opening the stream fails.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");

        // Copying back happens only after destroy and settle, so files the screen writes when it
        // goes away are included.
        controller.pause().stop().destroy();
        host.settle();
        copy(host.app.getFilesDir(), kept);
    }

    /**
     * Copies only top-level regular files and replaces any that already exist; subfolders are
     * skipped. The target folder is created even when the source is missing and nothing is copied.
     */
    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

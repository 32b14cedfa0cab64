/*
 * Drives AudioCacheService and FileDownloader through Host with real intents. A local HttpServer
 * serves a bundled WAV in two halves, so a test can inspect the cache, notification and broadcasts
 * while a download is half done. Broadcasts are recorded from construction on and compared by the
 * last segment of each action name. Each test gets a new Host, server and pair of latches, and
 * @After releases any waiting handler before stopping the server.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service's own intents, as the screen's fallbacks start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Extras are keyed as PREFIX + "extra." + a name, for example PREFIX + "extra.FROM_URI".
     */
    private static final String EXTRA = PREFIX + "extra.";

    private final Host host = new Host();
    /**
     * Registered at field initialisation, before any test body, so no broadcast is missed.
     * CANCELLED is spelled out because it is FileDownloader's action, not the service's.
     */
    private final List<Intent> broadcasts = host.record(AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED,
            PREFIX + "FileDownloader.broadcast.CANCELLED");
    /**
     * The server counts down halfSent after the first half. goOn holds the second half until the
     * test releases it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch goOn = new CountDownLatch(1);
    private final HttpServer server;
    private final byte[] tone;
    private final String url;

    public AudioCacheTest() throws Exception {
        try (InputStream in = host.app.getAssets().open("chime.wav")) {
            // The asset's available() is taken as its full length, and the assert checks that one
            // read filled the array.
            tone = new byte[in.available()];
            assertEquals(tone.length, in.read(tone));
        }
        // sends half the tone, then the rest once the test lets it go on
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The full length is announced before the first half is sent, so the downloader can
            // report the total progress early.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone, 0, tone.length / 2);
                out.flush();
                halfSent.countDown();
                // The wait is bounded by a timeout, so a test that never releases the latch cannot
                // hold the server thread forever.
                goOn.await(10, TimeUnit.SECONDS);
                out.write(tone, tone.length / 2, tone.length - tone.length / 2);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        // This path answers 200 with an HTML body, so the refusal below can rest only on the
        // content type.
        server.createContext("/page", exchange -> {
            byte[] page = "<html>Not found</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
    }

    @After
    public void stopServer() {
        // Releases a handler still waiting before stop(0) closes the server.
        goOn.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action, String fromUri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    /** Runs the downloader the service started until the server has sent half the tone. */
    private void downloadHalf(Intent download) throws Exception {
        // The service does not download the file itself: it starts FileDownloader, which Host then
        // runs from Robolectric's queue of started services. The method returns only once the
        // server has sent half the tone, so the download is mid-transfer.
        host.start(download);
        Intent downloader = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        host.start(downloader);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
    }

    private String actions() {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so "...broadcast.DOWNLOADED" becomes
            // "DOWNLOADED", joined with ", ".
            names.append(names.length() > 0 ? ", " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    @Test
    public void downloadShowsProgressAndPlaysWhenDone() throws Exception {
        // the screen's update-and-play, after an earlier launch saved the playlist: the download's
        // autoplay intent plays the sound from the saved playlist in an audio service that has none
        ActivityController<Audio470305> screen = Robolectric.buildActivity(Audio470305.class).setup();
        // Running the screen once saves the playlist. Tearing down the screen and AudioService
        // then leaves no loaded playlist, and clearing the list keeps only the download's
        // broadcasts.
        host.settle();
        screen.pause().stop().destroy();
        host.settle();
        host.destroy(AudioService.class);
        broadcasts.clear();
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio470305/playlist_0");
        // The PLAY intent names track 1 and carries a PendingIntent that loads the saved playlist
        // file, so the audio service can rebuild the playlist itself.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio470305_PlaylistManager.newLoadIntent(host.app, "Audio470305_playlist.json"), 0));
        Intent download = cacheIntent("DOWNLOAD", url);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 2, play, 0));
        AudioCacheService service = host.service(AudioCacheService.class);
        // The path is taken before the download, because the finished file must land exactly
        // there.
        String cached = service.currentCache.getPendingPath(url);

        downloadHalf(download);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for at most 100 rounds of 20 ms, idling the main looper each round, until the
        // notification shows a non-zero maximum, meaning the downloader has posted progress.
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(tone.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int received = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        // Only the first half has been sent, so progress must lie between 1 and tone.length / 2.
        assertTrue(received > 0 && received <= tone.length / 2);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.currentCache.getState(url));

        // Releasing the second half lets settle run the download, the autoplay and the playback
        // start to the end.
        goOn.countDown();
        host.settle();
        assertEquals("DOWNLOADED", actions());
        assertArrayEquals(tone, Files.readAllBytes(new File(cached).toPath()));
        assertTrue(cached.startsWith(service.getCacheDirectory()));
        assertTrue(service.isCached(url));
        // the sound the autoplay intent names plays
        assertEquals("Beeps", host.service(AudioService.class).getNowPlayingText());
        assertTrue(host.service(AudioService.class).isPlaying());

        // delete removes the file
        host.start(cacheIntent("DELETE", url));
        // The list was not cleared, so DELETED must follow DOWNLOADED.
        host.settle();
        assertFalse(new File(cached).exists());
        assertFalse(service.isCached(url));
        assertEquals("DOWNLOADED, DELETED", actions());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Pins the current cache file before the download starts.
        service.setCurrentFile("audio_cache.dat", false);
        host.settle();
        downloadHalf(cacheIntent("DOWNLOAD", url));
        // the service moves on to another cache file while the download runs
        service.setCurrentFile("other.dat", false);
        goOn.countDown();
        host.settle();
        // The finished download is written to the file that was current when it started, so it is
        // missing from the now-current map and has to be read from disk.
        assertFalse(service.hasItem(url));
        AudioCacheMap saved = AudioCacheLoader.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertArrayEquals(tone, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
        // Switching files can broadcast before the download ends, so only the last action is
        // checked.
        assertTrue(actions().endsWith("DOWNLOADED"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String cached = host.service(AudioCacheService.class).currentCache.getPendingPath(url);
        downloadHalf(cacheIntent("DOWNLOAD", url));
        // The cancel goes straight to FileDownloader, naming the uri and the current time.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", url);
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        host.start(cancel);
        // Releasing the server lets the downloader's blocked read return, after which it must stop
        // with only CANCELLED, no partial file and the CANCELLED state.
        goOn.countDown();
        host.settle();
        assertEquals("CANCELLED", actions());
        assertFalse(new File(cached).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, host.service(AudioCacheService.class).currentCache.getState(url));
    }

    @Test
    public void withoutANetworkNothingIsDownloadedOrDeleted() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Plants a cached entry backed by a real file, so a delete would have something to remove.
        File cached = new File(service.currentCache.getPendingPath(url));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        service.currentCache.setPath(url, cached.getPath());
        service.currentCache.setFlag(url, true);
        // The mock replaces NetworkChecker.isAvailable only inside this block and is undone when
        // it closes.
        try (MockedStatic<NetworkChecker> network = Mockito.mockStatic(NetworkChecker.class)) {
            network.when(NetworkChecker::isAvailable).thenReturn(false);
            String other = url.replace("tone", "other");
            host.start(cacheIntent("DOWNLOAD", other));
            host.start(cacheIntent("DELETE", url));
            host.settle();
            // Neither request has any effect, and no broadcast is sent.
            assertFalse(service.hasItem(other));
            assertTrue(cached.exists());
            assertEquals("", actions());
            // no download runs, so no download notification shows
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String page = url.replace("tone.wav", "page");
        host.start(cacheIntent("DOWNLOAD", page));
        host.settle();
        assertEquals("ERROR", actions());
        // The message quotes the whole Content-Type header, and the FILE extra carries the
        // requested uri.
        assertEquals("Unacceptable content type text/html; charset=utf-8", broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(page, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, host.service(AudioCacheService.class).currentCache.getState(page));
    }

    @Test
    public void aSavedCacheComesBackAndTheScreensCacheMergesIn() throws Exception {
        // a cache file of the screen's own, from an earlier version
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        own.setState("http://127.0.0.1/old.wav", CacheItem.CacheState.READY);
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio470305_cache.dat"))) {
            own.write(out);
        }
        // the service saves its cache
        AudioCacheService first = host.service(AudioCacheService.class);
        // The path only has to be recorded; no file is written there.
        first.currentCache.setPath(url, "/sdcard/AudioCache/tone.wav");
        first.currentCache.setFlag(url, true);
        // A save needs no uri, only the name of the file to write.
        Intent save = cacheIntent("SAVE_CACHE", null);
        save.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        host.start(save);
        host.settle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // a new process: a new service instance, and the screen binds it
        host.destroy(AudioCacheService.class);
        // Clears what is kept in memory under that name, so the new instance has to read the saved
        // file.
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio470305 screen = Robolectric.buildActivity(Audio470305.class).setup().get();
        host.settle();
        AudioCacheService second = host.service(AudioCacheService.class);
        // Host made a new instance because the old one was destroyed.
        assertTrue(first != second);
        assertEquals("audio_cache.dat", second.currentFilename);
        assertTrue(second.isCached(url));
        assertEquals("/sdcard/AudioCache/tone.wav", second.getFilePath(url));
        // The screen's legacy cache file is merged into the loaded one and then removed.
        assertTrue(second.hasItem("http://127.0.0.1/old.wav"));
        assertFalse(host.app.getFileStreamPath("Audio470305_cache.dat").exists());
        assertTrue(actions().contains("LOADED"));
        screen.finish();
    }

    @Test
    public void aMissingCacheFileIsAnError() {
        // No cache file was ever saved, so the service picks audio_cache.dat, and loading it ends
        // in a single ERROR broadcast.
        Robolectric.buildActivity(Audio470305.class).setup();
        host.settle();
        assertEquals("audio_cache.dat", host.service(AudioCacheService.class).currentFilename);
        assertEquals("ERROR", actions());
    }
}

/*
 * Exercises AudioCacheMap directly, without the service. One test drives a two-entry cache through
 * two evictions and watches both the removal callback and the cached file on disk. The other
 * merges two maps, writes the result, reads it back, and checks that a malformed document makes
 * read throw.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules the audio cache keeps: its size, its files, merging and its saved form. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void theLeastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        final List<String> removed = new ArrayList<>();
        // Capacity 2. The callback records each removed uri with its deleted flag, in the order of
        // removal.
        AudioCacheMap cache = new AudioCacheMap(2, (fromUri, toPath, deleted) -> removed.add(fromUri + " " + deleted));
        File first = new File(cache.getPendingPath("http://host/a/first.wav"));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        cache.setPath("http://host/a/first.wav", first.getPath());
        // This entry has only a flag and no file.
        cache.setFlag("http://host/second.wav", true);
        // a bare file name gives its place in the cache directory; the lookup uses the first entry
        assertEquals("first.wav", cache.getFileName("http://host/a/first.wav"));
        assertEquals(first.getPath(), cache.getFilePath("first.wav"));
        // Third entry: the second uri is evicted, not the older first one, because the two lookups
        // above count as uses of the first entry.
        cache.setFlag("http://host/third.wav", true);
        assertEquals("[http://host/second.wav true]", removed.toString());
        assertTrue(first.exists());

        // Fourth entry: the first uri is now least recently used, so it goes, and its file is
        // deleted from disk.
        cache.setFlag("http://host/fourth.wav", true);
        assertFalse(first.exists());
        assertEquals("[http://host/second.wav true, http://host/a/first.wav true]", removed.toString());
    }

    @Test
    public void mergeAndTheSavedFormKeepEveryEntry() throws Exception {
        // The removal callback may be null.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setState("http://host/a.wav", CacheItem.CacheState.READY);
        loaded.setState("http://host/b.wav", CacheItem.CacheState.READY);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setState("http://host/b.wav", CacheItem.CacheState.DOWNLOADED);
        current.setPlaybackPosition("http://host/b.wav", 1500);
        // Both maps hold b. After the merge, b carries current's DOWNLOADED state and 1500
        // position, while a keeps loaded's READY.
        loaded.merge(current);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        loaded.write(saved);
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(saved.toByteArray()), 10);
        assertEquals(CacheItem.CacheState.READY, read.getState("http://host/a.wav"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.getState("http://host/b.wav"));
        assertEquals(1500, read.getItem("http://host/b.wav").playbackPosition);
        // An unknown uri reads as NONE rather than failing.
        assertEquals(CacheItem.CacheState.NONE, read.getState("http://host/c.wav"));

        try {
            // The url field holds a number instead of text, and read must reject it with an
            // IOException.
            AudioCacheMap.read(new ByteArrayInputStream("[{\"url\":1}]".getBytes("UTF-8")), 10);
            throw new AssertionError("a broken file was read");
        } catch (IOException expected) {
            // the loader reports it as an error
        }
    }
}

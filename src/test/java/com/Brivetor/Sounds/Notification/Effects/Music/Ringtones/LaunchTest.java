package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchListsTheSoundsAndSavesThem() {
        Host host = new Host();
        ActivityController<Audio470305> controller = Robolectric.buildActivity(Audio470305.class).setup();
        host.settle();
        Audio470305 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
        assertTrue(host.app.getFileStreamPath("Audio470305_playlist.json").exists());
    }
}

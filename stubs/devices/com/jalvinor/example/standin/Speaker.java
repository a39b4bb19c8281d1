// Stand-in of the kiosk's loudspeaker: Robolectric's MediaPlayer plays nothing, so this gives it
// each raw sound of the plug-in (android.resource://package/id, as Robolectric names what
// MediaPlayer.create(context, R.raw.x) opens) with a length of one second, and prints
// "Speaker: plays x" when one starts playing.
package com.jalvinor.example.standin;

import android.media.MediaPlayer;

import com.jalvinor.banner.R;
import com.jalvinor.example.Host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Speaker {
    // The player that MediaPlayer.create is making, on the thread that calls it.
    private static final ThreadLocal<ShadowMediaPlayer> MADE = new ThreadLocal<>();

    public static void attach(Host host, String args) throws Exception {
        Map<DataSource, ShadowMediaPlayer.MediaInfo> sounds = new HashMap<>();
        Set<MediaPlayer> playing = Collections.newSetFromMap(new WeakHashMap<>());
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // Robolectric may hand a playback event on twice: one line a player.
            info.scheduleEventAtOffset(10, (player, shadow) -> {
                if (playing.add(player)) {
                    host.print("Speaker: plays " + sound.getName());
                }
            });
            sounds.put(DataSource.toDataSource("android.resource://" + host.page.getPackageName() + "/" + sound.getInt(null)), info);
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> MADE.set(shadow));
        // Asked once, when create sets the sound; from then on a call out of order throws
        // IllegalStateException as on a device (Robolectric's default lets it pass and stop playing).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MADE.get().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            return sounds.get(source);
        });
    }
}

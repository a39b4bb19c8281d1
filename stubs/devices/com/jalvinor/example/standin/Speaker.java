// Stand-in of the kiosk's loudspeaker: Robolectric's MediaPlayer plays nothing, so this gives it
// each raw sound of the plug-in (as MediaPlayer.create(context, R.raw.x) names it) with a length of
// one second, and prints "Speaker: plays x" when one starts playing.
package com.jalvinor.example.standin;

import com.jalvinor.banner.R;
import com.jalvinor.example.Host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class Speaker {

    public static void attach(Host host, String args) throws Exception {
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleEventAtOffset(0, (player, shadow) -> host.print("Speaker: plays " + sound.getName()));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.page.getPackageName() + sound.getInt(null)), info);
        }
    }
}

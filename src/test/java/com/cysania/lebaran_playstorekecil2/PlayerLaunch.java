package com.cysania.lebaran_playstorekecil2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as its host: the launcher activity from the manifest, with the
 * services it starts; prints the rows of its track list and writes a PNG of its window to
 * target/player.png. Run with: mvn -B test -Dtest=PlayerLaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLaunch
{
    @Test
    public void launch() throws Exception
    {
        // Closing the host at the end of this block also ends the launch when a step throws, so
        // one run leaves nothing behind for the next.
        try (Host host = new Host())
        {
            final Audioplayer_1588808438_cec2871c1f player = host.launch();
            for (String row : Host.rows(player)) System.out.println(row);
            Host.screenshot(player, new File("target/player.png"));
        }
    }
}

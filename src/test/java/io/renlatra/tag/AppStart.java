package io.renlatra.tag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.renlatra.tag.device.StandInTag;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program as its users run it here (README, "Start"): the backend replacement on 127.0.0.1, Main launched and
 * its LeService started as Android would, one stand-in tag in range; then writes what the screen shows to
 * target/screen.png. Not a test (the name keeps it out of a plain `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness h = new AppHarness();
        try {
            h.battery(0);
            ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            StandInTag tag = new StandInTag("AA:BB:CC:DD:EE:01");
            h.idle(6000);                             // the phone has been on a while
            Main m = h.start();
            for (int i = 0; i < 24; i++) {            // the tag advertises while the app runs
                tag.advertiseNew();
                h.idle(250);
                Thread.sleep(20);
            }
            View screen = m.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        } finally {
            h.stop();
        }
    }
}

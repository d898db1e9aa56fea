package com.galmenix.agenda;

import android.app.Activity;
import android.content.Intent;

import com.galmenix.agenda.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app's launcher activity under Robolectric, against the stand-in server that
 * already runs on localhost:8080. Prints the screen that shows and its texts, and writes
 * target/start.png. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = host.follow();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        Host.screenshot(screen, "target/start.png");
        System.out.println("Picture: target/start.png");
    }
}

package com.android.xbdedu.tongxinfamily;

import android.view.KeyEvent;

import com.android.xbdedu.tongxinfamily.ui.activity.TMainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Not a test of the suite: README's start command runs it (run.sh) to use the app from its launcher, steps read
 * from the script named by -Dscript. Steps, one a line ('#' starts a comment):
 * type ID TEXT | click ID | back | wait [MS] | show | shot FILE.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver();
        List<String> steps = Files.readAllLines(new File(System.getProperty("script")).toPath());
        app.launch(TMainerActivity.class, null);
        String shown = "";
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                switch (w[0]) {
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "click": app.click(w[1]); break;
                    case "back":
                        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        app.follow();
                        break;
                    case "wait": app.waitFor(w.length > 1 ? Long.parseLong(w[1]) : 2000); break;
                    case "show":
                        System.out.println("  screen: " + app.currentName());
                        System.out.println("  texts : " + app.texts());
                        System.out.println("  toast : " + app.lastToast());
                        break;
                    case "shot": app.screenshot(new File(w[1])); System.out.println("  saved " + w[1]); break;
                    default: System.out.println("  unknown step: " + w[0]);
                }
            } catch (IllegalStateException e) {
                System.out.println("  FAILED: " + e.getMessage());
            }
            if (!app.currentName().equals(shown)) {
                shown = app.currentName();
                System.out.println("  -> now on " + shown);
            }
        }
    }
}

package com.android.xbdedu.tongxinfamily;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.ui.activity.TMainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test of the suite: README's start command runs it (run.sh) to use the app from its launcher, steps read
 * from the script named by -Dscript. Steps, one a line ('#' starts a comment):
 * type ID TEXT | click ID | row ID N [ID2] (item N of a list/grid/tag view, or view ID2 in it) | back | wait [MS] | show | shot FILE.png |
 * image FILE (into the media store) | pick FILE (answers the last outside request: gallery, camera) |
 * latest N (server offers version code N; before the first other step) | restart (leave the app, open it again from the launcher) |
 * sms ID MOBILE (types the code the server last sent to that mobile) | camera FILE (the picture the camera takes) |
 * say TEXT (the speech recogniser hears it) | link ID N (taps the N-th link of a text view)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver();
        List<String> steps = Files.readAllLines(new File(System.getProperty("script")).toPath());
        String shown = "";
        boolean launched = false;
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (!launched && !w[0].equals("latest") && !w[0].equals("image") && !w[0].equals("camera")) {
                app.launch(TMainerActivity.class, null);
                launched = true;
            }
            try {
                switch (w[0]) {
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "click": app.click(w[1]); break;
                    case "row": row(app, w[1], w[2].split(" ")); break;
                    case "image": Device.addMedia(new File(w[1])); break;
                    case "camera": Device.picture = new File(w[1]); break;
                    case "say": say(app, line.substring(4).trim()); break;
                    case "link": link(app, w[1], Integer.parseInt(w[2])); break;
                    case "pick": pick(app, new File(w[1])); break;
                    case "sms": app.type(w[1], AppDriver.server.getSmscode(w[2])); break;
                    case "latest": AppDriver.server.setLatestVercode(Integer.parseInt(w[1])); break;
                    case "restart": app.close(); app.launch(TMainerActivity.class, null); break;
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
                        System.out.println("  sound : " + Device.sound());
                        if (app.current() != null) page(app.current().getWindow().getDecorView());
                        break;
                    case "shot": app.screenshot(new File(w[1])); System.out.println("  saved " + w[1]); break;
                    default: System.out.println("  unknown step: " + w[0]);
                }
            } catch (Exception e) {
                System.out.println("  FAILED: " + (e instanceof IllegalStateException ? "" : e + " ") + e.getMessage());
            }
            if (!app.currentName().equals(shown)) {
                shown = app.currentName();
                System.out.println("  -> now on " + shown);
            }
        }
    }

    private static void row(AppDriver app, String id, String[] args) {
        View v = app.view(id);
        int n = Integer.parseInt(args[0]);
        View item = v instanceof AdapterView ? ((AdapterView<?>) v).getChildAt(n - ((AdapterView<?>) v).getFirstVisiblePosition())
                : ((ViewGroup) v).getChildAt(n);
        if (item == null) throw new IllegalStateException("no item " + n + " in '" + id + "'");
        if (args.length > 1) {
            View inner = item.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(args[1], "id", RuntimeEnvironment.getApplication().getPackageName()));
            if (inner == null) throw new IllegalStateException("no view '" + args[1] + "' in item " + n);
            inner.performClick();
        } else if (v instanceof AdapterView && !item.hasOnClickListeners()) {
            ((AdapterView<?>) v).performItemClick(item, n, ((AdapterView<?>) v).getItemIdAtPosition(n));
        } else {
            item.performClick();
        }
        app.follow();
    }

    /** Answers the last outside request: a capture writes the file where asked, a gallery offers it from the media store. */
    private static void pick(AppDriver app, File src) throws Exception {
        if (app.outside.isEmpty()) throw new IllegalStateException("no request to answer");
        Intent asked = app.outside.remove(app.outside.size() - 1);
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            try (OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                Files.copy(src.toPath(), o);
            }
        }
        shadowOf(app.current()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(out != null ? out : Device.addMedia(src)));
        app.follow();
    }

    /** The address a web view of the screen shows. */
    private static void page(View v) {
        if (v instanceof WebView) System.out.println("  page  : " + shadowOf((WebView) v).getLastLoadedUrl());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) page(((ViewGroup) v).getChildAt(i));
    }

    private static void say(AppDriver app, String text) {
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (r == null) throw new IllegalStateException("no speech recogniser listens");
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(r).triggerOnResults(b);
        app.follow();
    }

    private static void link(AppDriver app, String id, int n) {
        TextView v = (TextView) app.view(id);
        Spanned t = v.getText() instanceof Spanned ? (Spanned) v.getText() : new SpannedString("");
        ClickableSpan[] links = t.getSpans(0, t.length(), ClickableSpan.class);
        Arrays.sort(links, (a, b) -> t.getSpanStart(a) - t.getSpanStart(b));
        if (n >= links.length) throw new IllegalStateException("no link " + n + " in '" + id + "'");
        links[n].onClick(v);
        app.follow();
    }
}

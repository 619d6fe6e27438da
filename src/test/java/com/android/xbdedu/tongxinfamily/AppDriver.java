package com.android.xbdedu.tongxinfamily;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.xbdedu.tongxinfamily.service.PlayService;
import com.android.xbdedu.tongxinfamily.ui.activity.TUserLogonActivity;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric as a user would: follows started screens and services, steps on views by id name. */
public class AppDriver {

    public static StubServer server;

    // No pooled connections: one kept from a stopped server fails the next streamed POST/PUT ("Unexpected end of file").
    static {
        System.setProperty("http.keepAlive", "false");
    }

    /** A fresh stand-in server (seed state) on the port the manifest's dispatch URL names. */
    public static StubServer server() throws java.io.IOException {
        stopServer();
        server = StubServer.start(8686, Paths.get("stubs/server/seed.json"));
        return server;
    }

    /** Signs in through the login screen as a user would (consent given), on a fresh server. */
    public AppDriver signIn(String account, String password) throws java.io.IOException {
        server();
        RuntimeEnvironment.getApplication().getSharedPreferences("consentinfo", 0).edit()
                .putBoolean("istxfamilyconsent", true).commit();
        launch(TUserLogonActivity.class, null);
        type("et_logon_account", account);
        type("et_logon_password", password);
        click("bt_logon_login");
        for (int i = 0; i < 100 && "TUserLogonActivity".equals(currentName()); i++) waitFor(100);
        return this;
    }

    /** From the gift screen: records about a second, stops, and takes the recording back to the gift. */
    public void recordVoice() {
        click("iv_send_audio");
        click("bt_record_sound");
        waitFor(1100);
        click("bt_record_sound");
        click("bt_record_over");
        waitFor(600);
        click("bt_record_over");
    }

    /** Also ends the screens and services of earlier runs: they would still answer the (static) event bus. */
    public static void stopServer() {
        for (AppDriver d : DRIVERS) {
            d.close();
            for (Service s : d.services.values()) s.onDestroy();
            d.services.clear();
        }
        if (server != null) server.stop();
        server = null;
    }

    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Map<String, Service> services = new HashMap<>();
    /** Intents the app started that no screen of its own answers (install, share, camera...). */
    public final List<Intent> outside = new ArrayList<>();
    /** The user allows what the app asks permission for. */
    public boolean allowPermissions = true;
    private static final List<AppDriver> DRIVERS = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();

    public AppDriver() {
        Device.setUp();
        DRIVERS.add(this);
    }

    /** Ends every screen, as when the user leaves the app (its service runs on); launch starts it again. */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (i == screens.size() - 1) c.pause();
            c.stop().destroy();
        }
        screens.clear();
        callers.clear();
    }

    public Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (!services.containsKey(PlayService.class.getName())) {
            // the one service the app binds (BIND_AUTO_CREATE): Robolectric connects a bind only to a registered binder
            Service ps = Robolectric.buildService(PlayService.class).create().get();
            services.put(PlayService.class.getName(), ps);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), PlayService.class), new ComponentName(ps, PlayService.class), ps.onBind(null));
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        screens.add(c);
        c.setup();
        Device.showSurfaces(c.get().getWindow().getDecorView());
        follow();
        return (T) current();
    }

    /** Starts what the app asked for (services, screens), delivers results, drops finished screens. */
    @SuppressWarnings("unchecked")
    public void follow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (boolean again = true; again; ) {
            again = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent si; (si = app.getNextStartedService()) != null; ) {
                String name = si.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                        services.put(name, Robolectric.buildService(cls, si).create().startCommand(0, 1).get());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                again = true;
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity a = screens.get(i).get();
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next != null) {
                    startScreen(next, a);
                    again = true;
                    break;
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = screens.get(i);
                if (c.get().isFinishing()) {
                    screens.remove(i);
                    Activity a = c.get();
                    Activity caller = callers.remove(a);                  // its caller hears the result
                    if (caller != null && !caller.isFinishing() && !caller.isDestroyed())
                        shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    if (i > 0 && i == screens.size() && !screens.get(i - 1).get().isFinishing()) screens.get(i - 1).resume();
                    c.pause().stop().destroy();
                    again = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startScreen(Intent intent, Activity caller) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            System.out.println("[outside app] " + intent);
            if (allowPermissions && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                current().onRequestPermissionsResult(shadowOf(current()).getLastRequestedPermission().requestCode, names, new int[names.length]);
                return;
            }
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            screens.add(c);
            callers.put(c.get(), caller);
            c.setup();
            Device.showSurfaces(c.get().getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets background work (network, timers) finish, running the main looper meanwhile. */
    public void waitFor(long millis) {
        long start = System.currentTimeMillis(), end = start + millis, passed = 0;
        while (System.currentTimeMillis() < end) {
            follow();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            // the main looper's clock (Handler delays, SystemClock) moves with real time
            long now = Math.min(System.currentTimeMillis(), end) - start;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - passed));
            passed = now;
        }
        follow();
    }

    /** The view with that id name in the showing dialog, else in the current screen; null when there is none. */
    public View find(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android"); // dialog buttons
        if (id == 0) return null;
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null && current() != null) v = current().findViewById(id);
        return v;
    }

    public View view(String idName) {
        View v = find(idName);
        if (v == null) throw new IllegalStateException("no view '" + idName + "' on " + currentName());
        return v;
    }

    public void click(String idName) {
        view(idName).performClick();
        follow();
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    public String currentName() {
        return current() == null ? "(no screen)" : current().getClass().getSimpleName();
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts of the showing dialog and the current screen. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
        if (current() != null) collect(current().getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append(" | ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    public void screenshot(File png) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

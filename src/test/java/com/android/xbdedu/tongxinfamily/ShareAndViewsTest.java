/*
 * Robolectric tests drive the ShareSDKUtils share dialog, the FileChooserPopWindow bottom panel,
 * RImageView's aspect-ratio measuring and FlickerTextView's blinking icon against a bare Activity.
 * Listener callbacks are logged as strings in the shared calls list, and each test compares that
 * list's toString with the expected order. JUnit makes a new instance per test, so the list starts
 * empty every time. Packages are faked into the shadow PackageManager before showShare, so the
 * dialog rows follow which apps appear installed. The main looper is idled after UI actions so
 * that work posted by dialogs and popups runs before anything is checked.
 */
package com.android.xbdedu.tongxinfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.android.xbdedu.tongxinfamily.ui.view.FileChooserPopWindow;
import com.android.xbdedu.tongxinfamily.ui.view.FlickerTextView;
import com.android.xbdedu.tongxinfamily.ui.view.RImageView;
import com.android.xbdedu.tongxinfamily.util.ShareSDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25-28 have no screen that opens them: each is called here as a user of the code would. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndViewsTest {

    /**
     * setup() takes the activity through create, start and resume, so it can host the dialogs and
     * popups below.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks are kept in arrival order from both listeners, and assertions compare the exact
     * toString, e.g. "[done SinaWeibo]".
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * This share-outcome listener is passed to showShare and records the platform's getName value
     * after a done or error prefix.
     */
    private final PlatformActionListener listener = new PlatformActionListener() {
        public void onComplete(Platform p, int action, HashMap<String, Object> res) { calls.add("done " + p.getName()); }
        public void onError(Platform p, int action, Throwable t) { calls.add("error " + p.getName()); }
    };

    /**
     * Registers bare PackageInfo entries with only the package name set, so the code under test
     * sees these names as installed apps.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Drains posted main-looper work first, then returns the latest AlertDialog only while it is
     * showing. A dialog that was never created and one that was already dismissed both give null.
     */
    private AlertDialog shareUi() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void shareToWeiboAppendsLinkAndSetsImage() {
        // With Weibo and one WeChat package installed, three rows appear: the single WeChat
        // package supplies both the Wechat and WechatMoments entries.
        install("com.sina.weibo", "com.tencent.mm");
        ShareSDKUtils.showShare(listener, activity, "T", "看看", "http://img.example/a.png", "http://u.example/1");
        AlertDialog ui = shareUi();
        assertEquals("[SinaWeibo, Wechat, WechatMoments]", Arrays.toString(shadowOf(ui).getItems()));
        // Row 0 is SinaWeibo. The intent it sends targets that package, appends the URL straight
        // after the text with no separator, and carries the image URL as the stream Uri.
        shadowOf(ui).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("看看http://u.example/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://img.example/a.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("[done SinaWeibo]", calls.toString());
    }

    @Test
    public void otherPlatformKeepsItsTextAndUninstalledOnesAreHidden() {
        install("com.tencent.mobileqq");
        ShareSDKUtils.showShare(listener, activity, "T", "http://t.example", "看看", "http://img.example/a.png",
                "http://u.example/1", "", "童心家园", "http://site.example");
        AlertDialog ui = shareUi();
        assertEquals("[QQ]", Arrays.toString(shadowOf(ui).getItems()));
        shadowOf(ui).clickOnItem(0);
        // For QQ the content and URL are joined by a newline, unlike the Weibo case, which appends
        // the link directly.
        assertEquals("看看\nhttp://u.example/1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noNetworkShowsNothingAndCallsNoListener() {
        install("com.sina.weibo", "com.tencent.mm");
        // With no active network, showShare is expected to show no dialog, raise no toast and call
        // no listener.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShareSDKUtils.showShare(listener, activity, "T", "看看", "http://img.example/a.png", "http://u.example/1");
        assertNull(shareUi());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(calls.isEmpty());
    }

    /**
     * Each of the six panel actions appends its own tag, so the button test can see which callback
     * a click reached and in what order.
     */
    private final FileChooserPopWindow.FileChoosePopListener chooser = new FileChooserPopWindow.FileChoosePopListener() {
        public void proc_pic() { calls.add("pic"); }
        public void proc_take_pic() { calls.add("take_pic"); }
        public void proc_voice() { calls.add("voice"); }
        public void proc_record_voice() { calls.add("record_voice"); }
        public void proc_video() { calls.add("video"); }
        public void proc_record_video() { calls.add("record_video"); }
    };

    /**
     * Shows the panel at the bottom of the decor view and idles the looper so the popup is
     * attached before its views are used.
     */
    private FileChooserPopWindow showChooser(int type) {
        FileChooserPopWindow pop = new FileChooserPopWindow(activity, chooser, "g1", type);
        pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pop.isShowing());
        return pop;
    }

    /**
     * Lists the VISIBLE row containers in photo, voice, video order, separated by spaces, e.g.
     * "photo voice video" when all show; trim drops the trailing space.
     */
    private static String rows(FileChooserPopWindow pop) {
        StringBuilder sb = new StringBuilder();
        int[] ids = {R.id.ll_photo, R.id.ll_voice, R.id.ll_video};
        String[] names = {"photo", "voice", "video"};
        for (int i = 0; i < ids.length; i++) {
            if (pop.getContentView().findViewById(ids[i]).getVisibility() == View.VISIBLE) sb.append(names[i]).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void fileChooserButtonsCallTheirListenerAndClose() {
        // There are six buttons but five expected tags: cancel closes the panel without adding to
        // calls.
        int[] buttons = {R.id.btn_choose_photo, R.id.btn_take_photo, R.id.btn_record_voice,
                R.id.btn_choose_video, R.id.btn_record_video, R.id.btn_cancel};
        for (int id : buttons) {
            // A fresh panel is built for each click, because every button is expected to dismiss
            // the window.
            FileChooserPopWindow pop = showChooser(0);
            pop.getContentView().findViewById(id).performClick();
            assertFalse(pop.isShowing());
        }
        assertEquals("[pic, take_pic, record_voice, video, record_video]", calls.toString());
    }

    @Test
    public void fileChooserRowsFollowType() {
        // These assertions pin the type-to-row mapping: 0x01 shows photo only, 0x04 voice only,
        // 0x08 video only, and 0x02 all three.
        assertEquals("photo", rows(new FileChooserPopWindow(activity, chooser, "g1", 0x01)));
        assertEquals("voice", rows(new FileChooserPopWindow(activity, chooser, "g1", 0x04)));
        assertEquals("video", rows(new FileChooserPopWindow(activity, chooser, "g1", 0x08)));
        assertEquals("photo voice video", rows(new FileChooserPopWindow(activity, chooser, "g1", 0x02)));
    }

    @Test
    public void fileChooserClosesOnTapAboveThePanel() {
        // Type 0x04 leaves only the voice row, so the sub-panel has a positive top offset with
        // space above it to tap.
        FileChooserPopWindow pop = showChooser(0x04);
        View root = pop.getContentView();
        int top = root.findViewById(R.id.ll_sub_root).getTop();
        assertTrue(top > 0);
        // A tap one pixel above the sub-panel's top lands on the root outside it; the panel must
        // close with no listener call.
        tap(root, top - 1);
        assertFalse(pop.isShowing());
        assertTrue(calls.isEmpty());
    }

    /**
     * Sends a down and then an up event 50 ms apart at x=5 and the given y straight into the view
     * tree, so the root's own touch handling decides what happens.
     */
    private static void tap(View v, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void rImageViewDerivesOneSideFromTheOther() {
        // The ratio 0.75 is supplied through a built AttributeSet, the way it would arrive from
        // layout XML.
        RImageView v = new RImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "0.75").build());
        // Exact width 300 with a free height gives a derived height of 300 × 0.75 = 225.
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("300x225", v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
        // Exact height 150 with the width only capped at 500 gives a derived width of 150 / 0.75 =
        // 200, which is within the cap.
        v.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals("200x150", v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
        try {
            // When both sides are EXACTLY, no ratio can be applied, and measure is expected to
            // throw a RuntimeException carrying this message.
            v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            fail("both sides exact");
        } catch (RuntimeException e) {
            assertEquals("无法设定宽高比", e.getMessage());
        }
    }

    @Test
    public void flickerTextViewSwapsIconsEvery500ms() throws InterruptedException {
        // The view is not attached to any window in this first phase, yet its icon is expected to
        // blink.
        FlickerTextView v = new FlickerTextView(activity);
        List<Integer> icons = new ArrayList<>();
        List<Long> at = new ArrayList<>();
        long start = System.currentTimeMillis();
        // Polls for 1.3 s of wall time. It records the left drawable's source resource id, with
        // the time, whenever that id differs from the last one recorded.
        while (System.currentTimeMillis() - start < 1300) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // With no left drawable set yet there is nothing to compare, so the poll skips until
            // one appears.
            if (v.getCompoundDrawables()[0] == null) continue;
            int icon = shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
            // icons.get returns an Integer, and != against the int icon unboxes it, so this is a
            // value comparison.
            if (icons.isEmpty() || icons.get(icons.size() - 1) != icon) {
                icons.add(icon);
                at.add(System.currentTimeMillis());
            }
        }
        // The first three distinct frames alternate gone, visible, gone. Each switch comes at
        // least 400 ms after the previous one, leaving slack below the 500 ms period.
        assertEquals(Arrays.asList(R.mipmap.icon_recing_gone, R.mipmap.icon_recing_visable, R.mipmap.icon_recing_gone),
                icons.subList(0, 3));
        assertTrue(at.get(1) - at.get(0) >= 400 && at.get(2) - at.get(1) >= 400);

        ViewGroup root = activity.findViewById(android.R.id.content);   // off the window, it stops
        // Adding and then removing the view detaches it from a live window. The 50 ms wait and
        // idle let an already queued frame run before the reference drawable is taken.
        root.addView(v);
        root.removeView(v);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        Drawable last = v.getCompoundDrawables()[0];
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame requires the very same Drawable object after 1.1 s, more than two periods, so
        // no further frame may have been set.
        assertSame(last, v.getCompoundDrawables()[0]);
    }
}

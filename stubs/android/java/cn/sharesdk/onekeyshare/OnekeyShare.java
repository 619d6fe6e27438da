// Stand-in for ShareSDK (cn.sharesdk, not served by a registry): own small implementation.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the share content; show() lists the platforms not hidden whose client is installed and
 * sends the content to the chosen one.
 */
public class OnekeyShare {

    private static final String[] PLATFORMS = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, QQ.NAME};

    private final HashMap<String, Object> params = new HashMap<>();
    private final Set<String> hiddenPlatforms = new HashSet<>();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String title) {
        params.put("title", title);
    }

    /**
     * This value is stored but never read by this stub's share, which uses only title, text, url
     * and imageUrl. The same holds for the comment, site, site URL, silent, venue and SSO setters
     * below. ShareSDK's OnekeyShare hands these values on to the platforms.
     */
    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setSilent(boolean silent) {
        params.put("silent", silent);
    }

    public void setVenueName(String venueName) {
        params.put("venueName", venueName);
    }

    public void setVenueDescription(String venueDescription) {
        params.put("venueDescription", venueDescription);
    }

    public void disableSSOWhenAuthorize() {
        params.put("disableSSO", true);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void show(final Context context) {
        final List<Platform> platforms = new ArrayList<>();
        for (String name : PLATFORMS) {
            Platform platform = ShareSDK.getPlatform(name);
            if (!hiddenPlatforms.contains(name) && platform.isClientValid()) {
                platforms.add(platform);
            }
        }
        if (platforms.isEmpty()) {
            Toast.makeText(context, "没有可用的分享平台", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[platforms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = platforms.get(i).getName();
        }
        new AlertDialog.Builder(context).setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, platforms.get(which));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams shareParams = new Platform.ShareParams(params);
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, shareParams);
        }
        Intent intent = platform.getShareIntent(shareParams);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            // Success is reported as soon as the client app's activity starts, whereas ShareSDK
            // calls onComplete when the platform reports the share done.
            if (callback != null) {
                callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
            }
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(platform, Platform.ACTION_SHARE, e);
            }
        }
    }
}

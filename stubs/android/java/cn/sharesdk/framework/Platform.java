// Stand-in for ShareSDK (cn.sharesdk, not served by a registry): own small implementation.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A share target, backed by the client app with the given package.
 */
public class Platform {

    public static final int ACTION_SHARE = 9;

    private final String name;
    private final String packageName;

    protected Platform(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the platform's client app is installed.
     */
    public boolean isClientValid() {
        Context context = ShareSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A text share (with the image URL, if any) handed to the client app.
     */
    public Intent getShareIntent(ShareParams params) {
        String text = params.get("text");
        String url = params.get("url");
        if (url != null && !url.isEmpty() && (text == null || !text.contains(url))) {
            text = text == null ? url : text + "\n" + url;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName)
                .putExtra(Intent.EXTRA_SUBJECT, params.get("title")).putExtra(Intent.EXTRA_TEXT, text);
        String imageUrl = params.get("imageUrl");
        return imageUrl == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
    }

    public static class ShareParams {
        private final HashMap<String, Object> fields;

        public ShareParams(Map<String, Object> fields) {
            this.fields = new HashMap<>(fields);
        }

        public void setText(String text) {
            fields.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            fields.put("imageUrl", imageUrl);
        }

        public String get(String key) {
            Object value = fields.get(key);
            return value == null ? null : String.valueOf(value);
        }
    }
}

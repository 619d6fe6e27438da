// Stand-in for ShareSDK (cn.sharesdk, not served by a registry): own small implementation.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Called with the chosen platform and its params before the share is sent.
 */
public interface ShareContentCustomizeCallback {

    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}

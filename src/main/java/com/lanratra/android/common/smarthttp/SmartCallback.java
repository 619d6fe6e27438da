package com.lanratra.android.common.smarthttp;

/**
 * 请求回调（主线程）。errcode 非 0 时 onFailure(errcode, message)，请求失败时 onFailure(IConfig.ERRCODE_*, 提示)
 */
public interface SmartCallback<T> {

    void onSuccess(int statusCode, T result);

    void onFailure(int statusCode, String message);
}

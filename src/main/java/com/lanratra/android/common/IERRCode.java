package com.lanratra.android.common;

/**
 * 错误码标记接口
 */
public interface IERRCode {
}

/*
 * Response whose nested data carries two address strings, one for the privacy policy and one for
 * the user agreement, each read through its own getter.
 */
package com.android.xbdedu.tongxinfamily.response;

import com.lanratra.android.common.response.Result;

/**
 * 隐私政策和用户协议地址
 */
public class PrivacyResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String privacyUrl;
        private String agreementUrl;

        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public String getAgreementUrl() {
            return agreementUrl;
        }
    }
}

/*
 * Response carrying gift page addresses and counters in a nested data object: six url strings and
 * three int counters, each exposed by a plain getter.
 */
package com.android.xbdedu.tongxinfamily.response;

import com.lanratra.android.common.response.Result;

/**
 * 礼物页面地址（url1..url6）和计数（cnt1..cnt3）
 */
public class GiftUrlResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The url fields are object references and stay null until assigned.
         */
        private String url1;
        private String url2;
        private String url3;
        private String url4;
        private String url5;
        private String url6;
        /**
         * The counters are primitive ints, so they read 0 rather than null when never set.
         */
        private int cnt1;
        private int cnt2;
        private int cnt3;

        public String getUrl1() {
            return url1;
        }

        public String getUrl2() {
            return url2;
        }

        public String getUrl3() {
            return url3;
        }

        public String getUrl4() {
            return url4;
        }

        public String getUrl5() {
            return url5;
        }

        public String getUrl6() {
            return url6;
        }

        public int getCnt1() {
            return cnt1;
        }

        public int getCnt2() {
            return cnt2;
        }

        public int getCnt3() {
            return cnt3;
        }
    }
}

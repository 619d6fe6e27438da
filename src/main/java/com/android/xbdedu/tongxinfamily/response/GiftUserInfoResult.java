/*
 * Response with the user's profile plus four counts (gifts received and sent, likes received and
 * sent), all held in the nested data object.
 */
package com.android.xbdedu.tongxinfamily.response;

import com.android.xbdedu.tongxinfamily.persist.TUser;
import com.lanratra.android.common.response.Result;

/**
 * 用户信息和礼物、点赞的收发数目
 */
public class GiftUserInfoResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private TUser user;
        /**
         * The counts are primitive ints, so unset values read as 0, while user stays null until
         * assigned.
         */
        private int presentrecvnum;
        private int presentsendnum;
        private int favoriterecvnum;
        private int favoritesendnum;

        public TUser getUser() {
            return user;
        }

        public int getPresentrecvnum() {
            return presentrecvnum;
        }

        public int getPresentsendnum() {
            return presentsendnum;
        }

        public int getFavoriterecvnum() {
            return favoriterecvnum;
        }

        public int getFavoritesendnum() {
            return favoritesendnum;
        }
    }
}

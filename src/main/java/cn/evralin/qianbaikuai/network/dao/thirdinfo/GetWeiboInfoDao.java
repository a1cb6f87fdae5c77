package cn.evralin.qianbaikuai.network.dao.thirdinfo;

import android.content.Context;

import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;

/**
 * Fetches the Weibo profile of the user who just signed in with Weibo. listenerHelper may be null.
 */
public class GetWeiboInfoDao {
    private static final String TAG = "GetWeiboInfoDao";

    private VolleyListenerHelper listenerHelper;

    public GetWeiboInfoDao(Context context, VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    /**
     * url is the full profile API address including the access token; null does nothing.
     */
    public void getWeiboInfo(String url) {
        ThirdInfoRequest.get(TAG, url, listenerHelper);
    }
}

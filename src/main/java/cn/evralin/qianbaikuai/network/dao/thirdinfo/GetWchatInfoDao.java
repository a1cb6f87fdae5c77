package cn.evralin.qianbaikuai.network.dao.thirdinfo;

import android.content.Context;

import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;

/**
 * Fetches the WeChat profile of the user who just signed in with WeChat. listenerHelper may be null.
 */
public class GetWchatInfoDao {
    private static final String TAG = "GetWchatInfoDao";

    private VolleyListenerHelper listenerHelper;

    public GetWchatInfoDao(Context context, VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    /**
     * url is the full profile API address including the access token; null does nothing.
     */
    public void getWchatInfo(String url) {
        ThirdInfoRequest.get(TAG, url, listenerHelper);
    }
}

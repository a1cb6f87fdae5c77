package cn.evralin.qianbaikuai.network.dao.thirdinfo;

import android.content.Context;

import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;

/**
 * Fetches the QQ profile of the user who just signed in with QQ. listenerHelper may be null.
 */
public class GetQqInfoDao {
    private static final String TAG = "GetQqInfoDao";

    private VolleyListenerHelper listenerHelper;

    public GetQqInfoDao(Context context, VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    /**
     * url is the full profile API address including the access token; null does nothing.
     */
    public void getQqInfo(String url) {
        ThirdInfoRequest.get(TAG, url, listenerHelper);
    }
}

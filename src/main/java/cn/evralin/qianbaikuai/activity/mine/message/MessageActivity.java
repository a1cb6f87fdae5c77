/*
 * Shows the user's message list, filling it first from a cached JSON array in shared preferences
 * and then from a POST request to the server. The cache key goes through StringUtil.bindUid before
 * each read and write. A successful reply replaces the list, stores the raw message array back
 * into the cache and resets the unread message count. A failed request only hides the progress
 * dialog, so the cached list stays on screen.
 */
package cn.evralin.qianbaikuai.activity.mine.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**消息列表
 *
 */
public class MessageActivity extends BaseActivity {

    /**
     * Base cache key; it always passes through StringUtil.bindUid before use, for both reading and
     * writing.
     */
    private static final String KEY_CACHE_DATA = "key_cache_message";

    private ListView listView;
    private MessageAdapter adapter;
    /**
     * The adapter is built from this list object, and the code only changes it in place with clear
     * and addAll before notifying the adapter.
     */
    private ArrayList<Message> data = new ArrayList<Message>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_message);
        // With null right text and -1 as the image id, neither right-button branch in
        // BaseActivityHelper.init runs, so only the back button and the title are set.
        getBaseActivityHelper().init(true, R.string.str_message, null, -1);
        initUI();
    }

    private void initUI() {
        listView = (ListView) findViewById(R.id.list);
        adapter = new MessageAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty));

        // The cache is read before the request starts, so stored messages show while the reply is
        // pending, and a successful reply then replaces them.
        getCacheData();
        getData();
    }


    /**
     * 获取缓存的数据
     */
    private void getCacheData() {
        String cache = SharedPreferencesUtil.getStringValue(this, StringUtil.bindUid(KEY_CACHE_DATA));
        if (!TextUtils.isEmpty(cache) ) {
            ArrayList<Message> list = JsonTool.fromJson(cache, new TypeToken<ArrayList<Message>>(){}.getType());
            // A cache that does not parse shows nothing until the server answers.
            if (list != null) {
                data.addAll(list);
            }
        }
        // This runs even when the cache is empty or unreadable, so the empty view appears until
        // the server answers.
        adapter.notifyDataSetChanged();
    }

    /**
     * 从服务器端获取数据
     */
    private void getData() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("detail", "1");

        BaseJsonDao dao = new BaseJsonDao("https://api.lending-app.example/userproduct/api/3.0.0/message/fetchMessage",
                Request.Method.POST, true, listener, params);
        dao.requestDataAsync();
        showBaseProgressBar();
    }
    private VolleyListenerHelper listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            // When the server reports failure, the list, the cache and the unread count are all
            // left as they were.
            if (response.isSuccess) {
                JSONObject json = oriData.optJSONObject("data");
                if (json != null) {
                    JSONArray message = json.optJSONArray("message");
                    if (message != null) {
                        ArrayList<Message> list = JsonTool.fromJson(message.toString(), new TypeToken<ArrayList<Message>>(){}.getType());
                        if (list != null) {
                            data.clear();
                            data.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                        //添加为缓存
                        SharedPreferencesUtil.putStringValue(MessageActivity.this, StringUtil.bindUid(KEY_CACHE_DATA), message.toString());
                    }
                }
                //请求成功时更新未读消息条数
                AppStatusManager.getInstance().updateUnreadMessageCount(0, true);
            }
            
        }

        @Override
        public void handleFail(VolleyError error) {
            // Only the progress dialog is hidden here; the list keeps whatever the cache supplied.
            hideBaseProgressBar();
            
        }
        
    };


}

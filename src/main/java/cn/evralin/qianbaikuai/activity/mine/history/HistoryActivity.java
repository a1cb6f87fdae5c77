/*
 * Lists the user's loans. onCreate sets up a ListView whose HistoryAdapter shares this activity's
 * data list, then getData sends a GET request with the common request parameters. The response
 * listener replaces the list's contents in place and notifies the adapter, so the adapter never
 * needs a new list. Tapping a row's detail arrow changes which single row the adapter shows
 * expanded. getCacheData can fill the same list from a per-user JSON string kept in shared
 * preferences.
 */
package cn.evralin.qianbaikuai.activity.mine.history;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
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

public class HistoryActivity extends BaseActivity {
    private static final String TAG = "HistoryActivity";
    /**
     * Owned here and passed by reference to the adapter; it is only changed in place so that the
     * adapter keeps seeing the same object.
     */
    private ArrayList<HistoryBorrow> data = new ArrayList<>();
    private ListView listView;
    private HistoryAdapter adapter;
    /**
     * Base key for the cached JSON list, passed through StringUtil.bindUid before use.
     */
    private static final String KEY_CACHE_DATA = "key_cache_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_history);
        getBaseActivityHelper().init(true, R.string.str_history, null, -1);
        initUI();
    }

    private void initUI() {
        listView = (ListView) findViewById(R.id.list);
        // Tapping the arrow of the row that is already expanded collapses it with -1; tapping any
        // other row moves the single expansion there.
        adapter = new HistoryAdapter(this, data, new HistoryAdapter.OnDetailClickedListener() {
            @Override
            public void onClicked(int index) {
                if (adapter.getSelect() == index) {
                    adapter.setSelect(-1);
                } else {
                    adapter.setSelect(index);
                }
            }
        });
        listView.setAdapter(adapter);
        // The empty view shows while data has no items, which includes the time before the first
        // response arrives.
        listView.setEmptyView(findViewById(R.id.empty));
        getData();
    }

    private void getCacheData(){
        String cache = SharedPreferencesUtil.getStringValue(this, StringUtil.bindUid(KEY_CACHE_DATA));
        if (!TextUtils.isEmpty(cache)) {
            // Cached entries are appended to whatever data already holds rather than replacing it,
            // and the adapter is notified either way.
            ArrayList<HistoryBorrow> list = JsonTool.fromJson(cache, new TypeToken<ArrayList<HistoryBorrow>>() {
            }.getType());
            data.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private void getData() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        // Runs asynchronously, and the result arrives in listener, an instance field that is
        // already set by the time onCreate calls this method.
        BaseJsonDao dao = new BaseJsonDao<>("https://api.app.example/userproduct/api/3.0.0/loan/getAll", Request.Method.GET, true, listener, params);
        dao.requestDataAsync();
        // Shown once the request is queued, and hidden in both handleSuccess and handleFail.
        showBaseProgressBar();
    }
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            // A response that is not a success, a missing data array or a parse that yields null
            // each leaves the current list unchanged.
            if (response.isSuccess) {
                JSONArray array = oriData.optJSONArray("data");
                LogUtil.i(TAG, "array.toString()=" + array);
                if (array != null) {
                    ArrayList<HistoryBorrow> list = JsonTool.fromJson(array.toString(), new TypeToken<ArrayList<HistoryBorrow>>() {
                    }.getType());
                    if (list != null) {
                        // Cleared and refilled rather than reassigned, because the adapter holds
                        // this same list object.
                        data.clear();
                        data.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }
    };
}

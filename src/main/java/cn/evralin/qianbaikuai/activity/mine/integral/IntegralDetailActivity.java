/*
 * Loads the user's point total and change log, marks which log rows start a new day, and hands
 * them to InDetailAdapter. initUI sends the request and attaches the adapter to the shared data
 * list. The callback replaces that list's contents in place, so the adapter keeps the same
 * reference and only needs notifyDataSetChanged.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分详情
 */
public class IntegralDetailActivity extends BaseActivity {

    private TextView mPoint;
    private ArrayList<IntegralDetail> data = new ArrayList<>();
    private ListView listView;
    private InDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_integral_detail);
        getBaseActivityHelper().init(true, R.string.str_integral_detail, null, -1);
        initUI();
    }

    private void initUI() {
        mPoint = (TextView) findViewById(R.id.point);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is attached over the same data list that the callback fills, so a response
        // arriving later just updates rows that are already bound.
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lending.example/userproduct/api/3.0.0/point/pointList",
                Request.Method.POST, true, listener, params);
        dao.requestDataAsync();
        showBaseProgressBar();
        adapter = new InDetailAdapter(this, data);
        listView.setAdapter(adapter);
    }

    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                LogUtil.i(TAG, "积分明细 oriData=" + oriData);
                mPoint.setText(String.valueOf(response.data.optInt("point")));
                JSONArray array = response.data.optJSONArray("userPointChangeLogs");
                LogUtil.i(TAG, "array=" + array);
                if (array != null) {
                    ArrayList<IntegralDetail> list = JsonTool.fromJson(array.toString(),
                            new TypeToken<ArrayList<IntegralDetail>>() {
                            }.getType());
                    // 同一天的记录只在第一条上显示日期
                    if (list != null && list.size() == 1) {
                        // A lone entry has no pair to compare with; it is the first of its day.
                        list.get(0).show = true;
                        list.get(0).status = 1;
                    }
                    // Pairwise pass: row i stays visible, and each later row j is hidden (status
                    // -1) if it formats to the same day, or shown if it does not. For days A, A,
                    // B: i=0 hides row 1 and shows row 2; i=1 is already -1 and breaks at once.
                    // The result is A shown, A hidden, B shown.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        for (int j = i + 1; j < list.size(); j++) {
                            if (getTime(list.get(i).addTime).equals(getTime(list.get(j).addTime))) {
                                // A row already hidden as a same-day follower stops its inner
                                // loop, so it never re-marks later rows; the earlier first-of-day
                                // row has already handled them.
                                if (list.get(i).status == -1) {
                                    break;
                                }
                                list.get(i).show = true;
                                list.get(i).status = 1;
                                list.get(j).show = false;
                                list.get(j).status = -1;
                            } else {
                                if (list.get(i).status == -1) {
                                    break;
                                }
                                list.get(i).show = true;
                                list.get(i).status = 1;
                                list.get(j).show = true;
                                list.get(j).status = 1;
                            }
                        }
                    }
                    LogUtil.i(TAG, "list2222222222=" + list);
                    // If list is null, the previous rows stay on screen. Otherwise data is
                    // refilled in place, so the adapter's reference stays valid.
                    if (list != null) {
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

    /**
     * Rows are grouped by this formatted day string, so two timestamps count as the same day
     * exactly when they format to equal strings.
     */
    private String getTime(long time) {
        return StringUtil.formatTimeStamp2Day(time);
    }
}

/*
 * Shows the user's exchange history. getData posts the record request, and its listener refills
 * the shared data list in place, which RecordAdapter reads by reference. Loads come from
 * onCreateView and from setUserVisibleHint when the page becomes visible after its view exists.
 * Each row shows the name, the points spent, the exchange time and a status label.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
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
 * 兑换记录: lists the user's past exchanges (point/exchangeRecord). Loaded when the page is
 * created and again each time it is shown, so an exchange made on the other page appears.
 */
public class InRecordFragment extends Fragment {
    private static final String TAG = "InRecordFragment";
    private static final String URL_EXCHANGE_RECORD = "https://api.lender.example/userproduct/api/3.0.0/point/exchangeRecord";

    private ListView listView;
    /**
     * Only cleared and refilled, never replaced, so RecordAdapter's reference stays current.
     */
    private ArrayList<ExchangeRecord> data = new ArrayList<>();
    private RecordAdapter adapter;

    public InRecordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lay_fg_integral_record, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new RecordAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        getData();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, while adapter is still null; the load is then
        // skipped and onCreateView makes it instead. When both run, two requests go out and
        // whichever reply arrives last sets the rows.
        if (isVisibleToUser && adapter != null && isAdded()) {
            getData();
        }
    }

    private void getData() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao<>(URL_EXCHANGE_RECORD, Request.Method.POST, true, listener, params);
        dao.requestDataAsync();
    }

    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "兑换记录 oriData=" + oriData);
            // Late, failed or data-less replies leave the current rows as they were.
            if (!isAdded() || !response.isSuccess || response.data == null) {
                return;
            }
            JSONArray array = response.data.optJSONArray("exchangeRecords");
            // A missing array or a failed parse keeps the old rows; an empty array clears them and
            // shows the empty view.
            if (array != null) {
                ArrayList<ExchangeRecord> list = JsonTool.fromJson(array.toString(),
                        new TypeToken<ArrayList<ExchangeRecord>>() {
                        }.getType());
                if (list != null) {
                    data.clear();
                    data.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
        }
    };

    private static String getStatusText(int status) {
        // Status codes 0, 1 and 2 get labels; any other value gives a blank status.
        switch (status) {
            case 0:
                return "未使用";
            case 1:
                return "已使用";
            case 2:
                return "已过期";
            default:
                return "";
        }
    }

    /**
     * Static, since it uses only its own fields and the static getStatusText.
     */
    private static class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ExchangeRecord> list;

        RecordAdapter(Context context, ArrayList<ExchangeRecord> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lay_item_integral_record, parent, false);
            }
            // Rows are bound by findViewById on every call, without a holder. Cost is shown as
            // spent, e.g. 100 becomes "-100积分", and an addTime of 0 leaves the time blank.
            ExchangeRecord item = list.get(position);
            // Same fallback as the offers page: a nameless record with value 5 shows "5元还款抵扣券".
            String name = TextUtils.isEmpty(item.name) ? item.value + "元还款抵扣券" : item.name;
            ((TextView) convertView.findViewById(R.id.name)).setText(name);
            ((TextView) convertView.findViewById(R.id.cost)).setText("-" + item.cost + "积分");
            ((TextView) convertView.findViewById(R.id.addTime)).setText(
                    item.addTime > 0 ? StringUtil.formatTimeStamp2Seconds(item.addTime) : "");
            ((TextView) convertView.findViewById(R.id.status)).setText(getStatusText(item.status));
            return convertView;
        }
    }
}

/*
 * Shows the user's points offers and redeems one on confirmation. getData posts the list request,
 * and its listener stores the user's points in myPoint and refills the shared data list in place,
 * which ExchangeAdapter reads by reference. Each row's button goes to confirmExchange, which turns
 * away an offer the known points cannot cover and otherwise asks for confirmation before exchange
 * posts the offer id. After a successful exchange, the remaining points are written into the
 * host's header view and the list is loaded again.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.app.Activity;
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
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.widget.MaterialDialogBuilder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分兑换: lists the points offers (point/exchangeList) and redeems one after a confirmation
 * (point/exchange with the offer id). A redeemed ticket can then be used on the repay screen.
 */
public class InExchangeFragment extends Fragment {
    private static final String TAG = "InExchangeFragment";
    private static final String URL_EXCHANGE_LIST = "https://api.lender.example/userproduct/api/3.0.0/point/exchangeList";
    private static final String URL_EXCHANGE = "https://api.lender.example/userproduct/api/3.0.0/point/exchange";

    private ListView listView;
    /**
     * Shared with ExchangeAdapter and only ever cleared and refilled, never replaced, so the
     * adapter keeps seeing current rows.
     */
    private ArrayList<ExchangeItem> data = new ArrayList<>();
    private ExchangeAdapter adapter;
    /**
     * The user's points as last reported by the server, -1 while unknown.
     */
    private int myPoint = -1;

    public InExchangeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lay_fg_integral_exchange, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new ExchangeAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        // The list is requested on each view creation; until it returns, the empty view is shown.
        getData();
        return rootView;
    }

    private void getData() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao<>(URL_EXCHANGE_LIST, Request.Method.POST, true, listListener, params);
        dao.requestDataAsync();
    }

    private VolleyListenerHelper listListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "积分兑换列表 oriData=" + oriData);
            // Replies after the fragment is detached are dropped, as are unsuccessful ones, so the
            // old list and myPoint stay as they were.
            if (!isAdded() || !response.isSuccess || response.data == null) {
                return;
            }
            // A reply without point resets myPoint to -1, which turns the local points check off.
            myPoint = response.data.optInt("point", -1);
            JSONArray array = response.data.optJSONArray("exchangeList");
            // A missing exchangeList or a failed parse leaves the current rows untouched; an empty
            // array clears them and brings up the empty view.
            if (array != null) {
                ArrayList<ExchangeItem> list = JsonTool.fromJson(array.toString(),
                        new TypeToken<ArrayList<ExchangeItem>>() {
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

    private void confirmExchange(final ExchangeItem item) {
        // Only a known balance blocks: with myPoint 50 and cost 100 the toast shows and no dialog
        // opens, while with myPoint -1 the dialog always opens and the server decides.
        if (myPoint >= 0 && myPoint < item.cost) {
            Toast.makeText(getActivity(), "积分不足，暂不能兑换", Toast.LENGTH_SHORT).show();
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialogBuilder(getActivity());
        builder.title("积分兑换")
                .content("确定使用" + item.cost + "积分兑换" + getItemName(item) + "？")
                .positiveText("确定")
                .negativeText("取消")
                .cancelable(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The item captured when the row was drawn is redeemed, even if the list
                        // was reloaded while the dialog was open.
                        exchange(item);
                    }
                });
        builder.build().show();
    }

    private void exchange(final ExchangeItem item) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("id", item.id);
        BaseJsonDao dao = new BaseJsonDao<>(URL_EXCHANGE, Request.Method.POST, true, new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                LogUtil.i(TAG, "积分兑换 oriData=" + oriData);
                // The progress bar is hidden before the isAdded check, so it is cleared even when
                // the fragment has gone.
                showProgress(false);
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccess) {
                    Toast.makeText(getActivity(), "兑换成功", Toast.LENGTH_SHORT).show();
                    // The server's remaining points win; otherwise they are derived locally, e.g.
                    // myPoint 300 and cost 100 give 200. If neither is known, left stays -1 and
                    // the header is left alone.
                    int left = response.data != null ? response.data.optInt("point", -1) : -1;
                    if (left < 0 && myPoint >= 0) {
                        left = myPoint - item.cost;
                    }
                    if (left >= 0) {
                        myPoint = left;
                        // The points shown in the header of IntegralActivity.
                        View point = getActivity().findViewById(R.id.point);
                        // A null result from findViewById fails the instanceof check, so a host
                        // without this view is skipped.
                        if (point instanceof TextView) {
                            ((TextView) point).setText(String.valueOf(left));
                        }
                    }
                    // Reloading refreshes both the offers and myPoint from the server.
                    getData();
                } else {
                    Toast.makeText(getActivity(), TextUtils.isEmpty(response.msg) ? "兑换失败" : response.msg,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleFail(VolleyError error) {
                showProgress(false);
                if (isAdded()) {
                    Toast.makeText(getActivity(), "兑换失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
        }.setToastInfo(false), params);
        dao.requestDataAsync();
        // The progress bar is shown after the request is queued, and both listener paths hide it.
        showProgress(true);
    }

    private void showProgress(boolean show) {
        // With no host, or a host that is not a BaseActivity, nothing is shown or hidden.
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            if (show) {
                ((BaseActivity) activity).showBaseProgressBar();
            } else {
                ((BaseActivity) activity).hideBaseProgressBar();
            }
        }
    }

    private static String getItemName(ExchangeItem item) {
        // An offer with no name is labelled from its value, e.g. value 5 gives "5元还款抵扣券".
        return TextUtils.isEmpty(item.name) ? item.value + "元还款抵扣券" : item.name;
    }

    private class ExchangeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ExchangeItem> list;

        ExchangeAdapter(Context context, ArrayList<ExchangeItem> list) {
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
                convertView = inflater.inflate(R.layout.lay_item_integral_exchange, parent, false);
            }
            final ExchangeItem item = list.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(getItemName(item));
            ((TextView) convertView.findViewById(R.id.cost)).setText(item.cost + "积分");
            // The click listener is set on every bind, so a recycled row always redeems the item
            // it now shows.
            convertView.findViewById(R.id.exchange).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmExchange(item);
                }
            });
            return convertView;
        }
    }
}

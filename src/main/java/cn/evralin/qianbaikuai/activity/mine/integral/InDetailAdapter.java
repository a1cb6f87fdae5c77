/*
 * Feeds IntegralDetail rows from a caller-owned list into a ListView, showing each row's point
 * change, its remark and, only for rows flagged as the first of their day, a date header. The list
 * is held by reference, so its owner changes it in place and then calls notifyDataSetChanged to
 * refresh. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;

import java.util.List;

/**
 * 积分详情列表
 */
public class InDetailAdapter extends BaseAdapter {
    private static final String TAG = "InDetailAdapter";
    private LayoutInflater inflater;
    private Context context;
    private List<IntegralDetail> detailList;
    public InDetailAdapter(Context context, List<IntegralDetail> list) {
        this.context = context;
        this.detailList = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return detailList.size();
    }

    @Override
    public Object getItem(int position) {
        return detailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder from its tag. Because rows are reused, every branch below must set both the text
        // and the visibility it controls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lay_item_integral_detail, null, false);
            holder = ViewHolder.buildHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IntegralDetail detail = detailList.get(position);
        LogUtil.i(TAG, "detail="+detail.show);
        // Positive changes get an explicit plus sign and the deep gray colour. Zero and negative
        // values go through String.valueOf, so 5 shows as "+5", while -3 shows as "-3" and 0 as
        // "0", both in light blue.
        if (detail.delta > 0) {
            holder.particulars.setText("+" + detail.delta);
            holder.particulars.setTextColor(context.getResources().getColor(R.color.color_tv_gray_deep));
        } else {
            holder.particulars.setText(String.valueOf(detail.delta));
            holder.particulars.setTextColor(context.getResources().getColor(R.color.color_tv_blue_light));
        }
        holder.remark.setText(detail.remark);
        // Both flags are required. IntegralDetailActivity marks day-first rows with show true and
        // status 1 and later same-day rows with status -1, so only day-first rows keep the date
        // layout.
        if (detail.show && detail.status == 1) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.addTime.setText(StringUtil.formatTimeStamp2Day(detail.addTime));
        } else {
            holder.timeLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView particulars;
        private TextView remark;
        private TextView addTime;
        public RelativeLayout timeLayout;

        public static ViewHolder buildHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.particulars = (TextView) view.findViewById(R.id.particulars);
            holder.remark = (TextView) view.findViewById(R.id.remark);
            holder.addTime = (TextView) view.findViewById(R.id.addTime);
            holder.timeLayout = (RelativeLayout) view.findViewById(R.id.time_layout);
            return holder;
        }
    }
}

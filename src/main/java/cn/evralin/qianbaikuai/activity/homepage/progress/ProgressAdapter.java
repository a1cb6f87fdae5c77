package cn.evralin.qianbaikuai.activity.homepage.progress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.utils.StringUtil;

import java.util.List;

/**
 * Lists the steps of the last borrow, one row per step with its title, description and time, in
 * the order the server sent them.
 */
public class ProgressAdapter extends BaseAdapter {
    private List<BorrowProgressInfo> data;
    private LayoutInflater mInflater;

    public ProgressAdapter(Context mContext, List<BorrowProgressInfo> data) {
        mInflater = LayoutInflater.from(mContext);
        // Keeps the caller's list itself. The caller clears and refills it, then calls
        // notifyDataSetChanged.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lay_item_hp_progress, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BorrowProgressInfo item = data.get(position);
        holder.title.setText(item.title == null ? "" : item.title);
        holder.content.setText(item.content == null ? "" : item.content);
        // time is in milliseconds. A step without a time (0) shows no time.
        holder.time.setText(item.time > 0 ? StringUtil.formatTimeStamp2Seconds(item.time) : "");
        return convertView;
    }

    private static class ViewHolder {
        TextView title, content, time;
    }
}

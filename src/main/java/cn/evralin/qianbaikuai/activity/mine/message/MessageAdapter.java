/*
 * Binds each message to a row showing its title, content and formatted time, reusing rows through
 * a ViewHolder kept as the view's tag.
 */
package cn.evralin.qianbaikuai.activity.mine.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.utils.StringUtil;

import java.util.ArrayList;

/**
 * 消息列表: one row per message with its title, content and time. The list is kept by reference;
 * MessageActivity refills it in place and calls notifyDataSetChanged.
 */
public class MessageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<Message> data;

    public MessageAdapter(Context context, ArrayList<Message> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView, which index data directly, are only
        // reached for positions below a non-zero count.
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
        // The holder is created only with a new row; a recycled row already carries one in its
        // tag, so the three lookups run once per row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lay_item_message, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message item = data.get(position);
        // Every field is set on each bind, including the blank time, so nothing from a recycled
        // row's earlier message remains.
        holder.title.setText(item.title);
        holder.content.setText(item.content);
        // A message without a time (0) shows no time rather than 1970.
        if (item.addTime > 0) {
            holder.time.setText(StringUtil.formatTimeStamp2Seconds(item.addTime));
        } else {
            holder.time.setText("");
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }
}

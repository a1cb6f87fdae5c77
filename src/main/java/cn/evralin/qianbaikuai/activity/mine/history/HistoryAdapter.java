/*
 * Builds loan history rows for a ListView. Each row shows the capital, the apply time and a
 * repayment status that decides which status text, repay button and detail arrow are visible. At
 * most one row is expanded at a time: selectedIndex holds its position, or -1 for none, and
 * setSelect changes it and redraws the rows. Detail arrow taps report the row position to
 * OnDetailClickedListener, whose listener in HistoryActivity toggles the selection through
 * setSelect, while the collapse arrow hides the detail in place. An expanded row lists loan
 * details built with genView, and adds overdue fields when accountStatus is 3.
 */
package cn.evralin.qianbaikuai.activity.mine.history;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private static final String TAG = "HistoryAdapter";
    private List<HistoryBorrow> data;
    private OnDetailClickedListener listener;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Position of the one expanded row; -1 means no row is expanded.
     */
    private int selectedIndex = -1;

    /**
     * Also redraws the visible rows, so the old expanded row collapses and the new one opens.
     */
    public void setSelect(int position) {
        selectedIndex = position;
        notifyDataSetChanged();
    }

    public int getSelect() {
        return selectedIndex;
    }

    /**
     * Keeps the list by reference, so the caller's later in-place changes show once
     * notifyDataSetChanged runs.
     */
    public HistoryAdapter(Context mContext, List<HistoryBorrow> data, OnDetailClickedListener listener) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row view keeps its ViewHolder in its tag; a new one is inflated without being
        // attached to the parent.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lay_item_history, null, false);
            holder = ViewHolder.buildHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final HistoryBorrow item = data.get(position);
        holder.applyTime.setText(StringUtil.formatTimeStamp2Seconds(item.applyTime));
        LogUtil.i(TAG, "item=" + item);

        // The status decides the row's look. 0 and 2 show repayStatus2 with the repay button,
        // while 1 and 3 show repayStatus in grey or orange without it. Only status 1 uses
        // detailImg1 as its arrow; the others use detailImg2. A value outside 0 to 3 leaves these
        // views as the recycled row had them.
        final int finalRepayStatus = item.repayStatus;
        switch (finalRepayStatus) {
            case 0:
                holder.repayStatus.setVisibility(View.GONE);
                holder.repayStatus2.setVisibility(View.VISIBLE);
                holder.repayStatus2.setText("待还款");
                holder.repay.setVisibility(View.VISIBLE);
                holder.detailImg1.setVisibility(View.GONE);
                holder.detailImg2.setVisibility(View.VISIBLE);
                holder.mergeDetailImg.setVisibility(View.GONE);
                break;
            case 1:
                holder.repayStatus2.setVisibility(View.GONE);
                holder.repayStatus.setVisibility(View.VISIBLE);
                holder.repayStatus.setText("已还款");
                holder.repayStatus.setTextColor(mContext.getResources().getColor(R.color.color_tv_gray_deep));
                holder.repay.setVisibility(View.GONE);
                holder.detailImg1.setVisibility(View.VISIBLE);
                holder.detailImg2.setVisibility(View.GONE);
                holder.mergeDetailImg.setVisibility(View.GONE);
                break;
            case 2:
                holder.repayStatus.setVisibility(View.GONE);
                holder.repayStatus2.setVisibility(View.VISIBLE);
                holder.repayStatus2.setText("还款失败");
                holder.repay.setVisibility(View.VISIBLE);
                holder.detailImg1.setVisibility(View.GONE);
                holder.detailImg2.setVisibility(View.VISIBLE);
                holder.mergeDetailImg.setVisibility(View.GONE);
                break;
            case 3:
                holder.repayStatus2.setVisibility(View.GONE);
                holder.repayStatus.setVisibility(View.VISIBLE);
                holder.repayStatus.setText("还款中");
                holder.repayStatus.setTextColor(mContext.getResources().getColor(R.color.color_tv_orange));
                holder.repay.setVisibility(View.GONE);
                holder.detailImg1.setVisibility(View.GONE);
                holder.detailImg2.setVisibility(View.VISIBLE);
                holder.mergeDetailImg.setVisibility(View.GONE);
                break;
        }
        holder.applyCount.setText(StringUtil.formatMoney(item.capital));//总的
        // The button is visible only for statuses 0 and 2, and the click repeats that check before
        // opening RepayActivity with no extras.
        holder.repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalRepayStatus == 0 || finalRepayStatus == 2) {
                    Intent intent = new Intent(mContext, RepayActivity.class);
                    mContext.startActivity(intent);
                }
            }
        });

        // Both arrows report only the position; the listener, not the adapter, decides whether the
        // row expands or collapses.
        holder.detailImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(position);
                }
            }
        });

        holder.detailImg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(position);
                }
            }
        });

        // Collapses in place and clears selectedIndex, so the next arrow tap opens the row again.
        // It brings back the arrow that the row's status case shows.
        holder.mergeDetailImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = -1;
                if (finalRepayStatus == 0 || finalRepayStatus == 2 || finalRepayStatus == 3) {//待还款，还款失败，还款中
                    holder.detailImg2.setVisibility(View.VISIBLE);
                } else {
                    holder.detailImg1.setVisibility(View.VISIBLE);
                }
                holder.detailLayout.setVisibility(View.GONE);
                holder.mergeDetailImg.setVisibility(View.GONE);
            }
        });
        LogUtil.i(TAG, "selectedIndex=" + selectedIndex + ",position=" + position);
        // In an expanded row, both arrows give way to the collapse arrow. removeAllViews clears
        // detail rows left in a recycled view before the new ones are added; without it the rows
        // would pile up on each redraw.
        if (selectedIndex == position) {
            holder.detailImg2.setVisibility(View.GONE);
            holder.detailImg1.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.detailLayout.removeAllViews();
            holder.mergeDetailImg.setVisibility(View.VISIBLE);
            holder.detailLayout.addView(genView("到账金额", mContext.getString(R.string.str_yuan, StringUtil.formatMoney(item.loanAmount))));//到账
            holder.detailLayout.addView(genView("借款周期", mContext.getString(R.string.str_day, String.valueOf(item.borrowDays))));//借款周期
            holder.detailLayout.addView(genView("借款费用", mContext.getString(R.string.str_yuan, StringUtil.formatMoney(item.fee))));//借款费用
            holder.detailLayout.addView(genView("入账卡号", item.cardNo));//入账卡号
            holder.detailLayout.addView(genView("放款时间", item.lendDate));//放款时间
            // The overdue fields, one row for each repayment fee line, then the channel and clear
            // time are added only when accountStatus is 3; a null periodRepayDtlInfos adds no fee
            // lines.
            if (item.accountStatus == 3) {
                holder.detailLayout.addView(genView("逾期金额", mContext.getString(R.string.str_yuan, StringUtil.formatMoney(item.delinquentAmount))));//逾期
                holder.detailLayout.addView(genView("减免金额", mContext.getString(R.string.str_yuan, StringUtil.formatMoney(item.freeChargeAmount))));//减免
                holder.detailLayout.addView(genView("逾期天数", mContext.getString(R.string.str_day, String.valueOf(item.maxDelinquentDays))));//逾期天数
                if (item.periodRepayDtlInfos != null) {
                    for (AccPeriodRepayDtResponse detailItem : item.periodRepayDtlInfos) {
                        holder.detailLayout.addView(genView(detailItem.feeName, mContext.getString(R.string.str_yuan, StringUtil.formatMoney(detailItem.curReceiptAmount))));
                    }
                }
                holder.detailLayout.addView(genView("还款方式", item.repayChannel));//还款方式
                holder.detailLayout.addView(genView("还款时间", StringUtil.formatTimeStamp2Seconds(item.clearTime)));//还款时间
            }
        } else {
            // A collapsed row hides the detail and the collapse arrow, which a recycled expanded
            // view may still show; the status case above has already set the arrow.
            holder.detailLayout.setVisibility(View.GONE);
            holder.mergeDetailImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Inflates a new title and content row on each call without attaching it to a parent; the
     * caller adds it to detailLayout.
     */
    private View genView(String title, String content) {
        View result = mInflater.inflate(R.layout.lay_item_loan_history_detail, null);
        TextView titleTv = (TextView) result.findViewById(R.id.title);
        titleTv.setText(title);
        TextView contentTv = (TextView) result.findViewById(R.id.content);
        contentTv.setText(content);
        return result;
    }

    /**
     * Receives the row position of a tapped detail arrow.
     */
    public interface OnDetailClickedListener {
        void onClicked(int position);
    }

    /**
     * Caches a row's child views so that getView does not repeat findViewById; the private
     * constructor makes buildHolder the only way to create one.
     */
    public static class ViewHolder {
        public TextView applyCount, applyTime, repayStatus, repayStatus2, repay;
        public View detail;
        public ImageView detailImg1, detailImg2;
        private ImageView mergeDetailImg;
        public ViewGroup detailLayout;

        private ViewHolder() {
        }

        public static ViewHolder buildHolder(View convertView) {
            ViewHolder result = new ViewHolder();
            result.applyCount = (TextView) convertView.findViewById(R.id.applyCount);
            result.applyTime = (TextView) convertView.findViewById(R.id.applyTime);
            result.repayStatus = (TextView) convertView.findViewById(R.id.repay_status);
            result.repayStatus2 = (TextView) convertView.findViewById(R.id.repay_status2);
            result.repay = (TextView) convertView.findViewById(R.id.repay);
            result.detail = convertView.findViewById(R.id.detail);
            result.detailImg1 = (ImageView) convertView.findViewById(R.id.detailImg1);
            result.detailImg2 = (ImageView) convertView.findViewById(R.id.detailImg2);
            result.mergeDetailImg = (ImageView) convertView.findViewById(R.id.merge_detailImg);
            result.detailLayout = (ViewGroup) convertView.findViewById(R.id.detail_layout);
            return result;
        }
    }
}

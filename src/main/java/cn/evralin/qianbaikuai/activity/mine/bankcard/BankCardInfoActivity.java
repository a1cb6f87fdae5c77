/*
 * Shows the user's debit cards from the server in a list, lets a swiped-open row delete a card,
 * and turns a tap on a card into one of three repay requests, chosen by boolean Intent extras.
 * initUI reads those extras and ticketId, and bindView must run after it because the list
 * request's channel depends on them. The list listener fills the data list that BankcardAdapter
 * also reads; the delete flow removes from that same list. The fast and wing repay replies trigger
 * a user-info refresh through GetLoanInfoDao whose listeners open RepayResultActivity and close
 * this screen, while the LL path hands a server-built order to MobileSecurePayer and gets the
 * outcome back as a message on mHandler.
 */
package cn.evralin.qianbaikuai.activity.mine.bankcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayResultActivity;
import cn.evralin.qianbaikuai.activity.llzf.LlzfFailedDao;
import cn.evralin.qianbaikuai.activity.llzf.LlzfVo;
import cn.evralin.qianbaikuai.activity.llzf.utils.BaseHelper;
import cn.evralin.qianbaikuai.activity.llzf.utils.MobileSecurePayer;
import cn.evralin.qianbaikuai.activity.llzf.utils.PayOrder;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetLoanInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardInfoActivity extends BaseActivity{

    public static final String TAG=BankCardInfoActivity.class.getSimpleName();
    /**
     * PAGE is the page name sent with the enter, exit and submit log calls in this screen.
     */
    public static final String PAGE="BankCardInfo";
    /**
     * These Intent keys are three boolean repay-mode flags and a long ticket id; the ticket id is
     * forwarded to repay requests only when it is non-zero.
     */
    public static final String FAST_REPAY ="fast_repay";
    public static final String LL_REPAY ="ll_repay";
    public static final String WING_REPAY ="wing_repay";
    public static final String TICKET_ID="ticketId";

    /**
     * Shared by reference with the adapter, so the list listener replaces its contents in place
     * and the delete listener removes from it; swapping in a new list object would leave the
     * adapter showing the old one.
     */
    private ArrayList<DebitCard> data=new ArrayList<>();
    private BankcardAdapter adapter;

    /**
     * Read once in initUI. bindView tests them in the order fast, wing, LL, while onCardSelected
     * tests fast, LL, wing, so only the first true flag in each order takes effect.
     */
    private boolean isFastPay=false;
    private boolean isLLRepay=false;
    private boolean isWingRepay=false;
    private long ticketId;

    /**
     * Request code for AddBankCardActivity, which is started both when the list comes back empty
     * and from the right navigation button; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_ADD = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_bankcard);
        getBaseActivityHelper().init(true,R.string.str_bankcard,"添加",-1);
        // initUI runs first because bindView reads the mode flags it sets.
        initUI();
        bindView();
    }

    private void initUI() {
        isFastPay = getIntent().getBooleanExtra(FAST_REPAY, false);
        isLLRepay = getIntent().getBooleanExtra(LL_REPAY, false);
        isWingRepay = getIntent().getBooleanExtra(WING_REPAY, false);
        // A missing extra gives 0, which the repay paths treat as no ticket and so leave out of
        // the request.
        ticketId=getIntent().getLongExtra(TICKET_ID,0);

        listView=(ListView)findViewById(R.id.list);
        adapter=new BankcardAdapter(this,data);
        listView.setAdapter(adapter);
        // The empty view shows whenever data has no items, including before the first response
        // arrives.
        listView.setEmptyView(findViewById(R.id.empty));
    }

    private void bindView() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("cardType", 1);//1 借记卡 2 信用卡
        // The channel follows the first true flag: fast sends 1, wing sends 2, LL sends 3; with no
        // flag set, no channel parameter is sent.
        if(isFastPay) {
            params.put("channel",1);
        }else if(isWingRepay){
            params.put("channel",2);
        }else if(isLLRepay){
            params.put("channel",3);
        }
        // The GET reply goes to listener, which hides the progress bar shown next on both success
        // and failure.
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/bank/getCardList", Request.Method.GET, true, listener, params);
        dao.requestDataAsync();
        showBaseProgressBar();
    }

    /**
     * Assigned in initUI.
     */
    private ListView listView;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. buildHolder
     * leaves swipView empty; getView assigns it on every bind, because the row root is itself the
     * SwipeView.
     */
    public static class ViewHolder {
        public View bg;
        public ImageView icon;
        public ImageView delete;
        public TextView cardNumber;
        public TextView bankName;
        public TextView cardtype;
        public SwipeView swipView;

        private ViewHolder() {
        }

        public static ViewHolder buildHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.bg = view.findViewById(R.id.bg);
            holder.cardNumber = (TextView) view.findViewById(R.id.cardNumber);
            holder.bankName = (TextView) view.findViewById(R.id.bankname);
            holder.cardtype = (TextView) view.findViewById(R.id.cardtype);
            holder.delete = (ImageView) view.findViewById(R.id.delete);
            return holder;
        }
    }

    /**
     * Binds each DebitCard to a swipeable row and keeps at most one row open at a time. It also
     * runs the delete flow, remembering the chosen row in deletePosition.
     */
    public class BankcardAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * The same list object as the activity's data field.
         */
        private List<? extends DebitCard> data;
        /**
         * The row currently swiped open, or null; onOpen sets it and onClose clears it.
         */
        private SwipeView openedSwipeView;

        public BankcardAdapter(Context context, List<? extends DebitCard> data) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            this.data = data;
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
            // The id is just the position, so ids shift when a card is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lay_item_bankcard_swipeview, parent, false);
                holder = ViewHolder.buildHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners and the position tag are set on every bind, because a recycled row still
            // carries the previous row's values.
            holder.delete.setOnClickListener(myOnClick);
            // The cast depends on the root of the inflated row layout being a SwipeView.
            holder.swipView=(SwipeView)convertView;
            holder.swipView.setOnSwipeChangeListener(mySwipeChange);
            // myOnClick reads this tag back to learn which card the delete icon belongs to.
            holder.delete.setTag(position);
            final DebitCard item = data.get(position);
            holder.cardNumber.setText(StringUtil.formatBankCardForShow(item.cardNo));
            holder.bankName.setText(item.bankName);
            holder.cardtype.setText(mContext.getString(R.string.str_bankcard_cck));

            // The icon and background resources are picked by bank name.
            BankcardIconUtil.BankItemViewVo bankItemViewVo= BankcardIconUtil.getBankItemViewVo(item.bankName);
            holder.icon.setImageResource (bankItemViewVo.iconRes);
            holder.bg.setBackgroundResource(bankItemViewVo.bgRes);
            LogUtil.i(TAG, "data.size()1" + data.size());
            // A tap on the card body runs onCardSelected with this row's card, captured as final
            // for the click listener.
            holder.bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCardSelected(item);
                }
            });
            return convertView;
        }

        /**
         * Keeps one row open: pressing on a different row closes the open one, and onClose forgets
         * the reference only when the row closing is the one remembered, so closing another row
         * keeps it.
         */
        private SwipeView.OnSwipeChangeListener mySwipeChange=new SwipeView.OnSwipeChangeListener() {

            @Override
            public void onOpen(SwipeView swipeView) {
                openedSwipeView=swipeView;
            }

            @Override
            public void onDown(SwipeView swipeView) {
                if(openedSwipeView!=null&&openedSwipeView!=swipeView)
                    openedSwipeView.close();
            }

            @Override
            public void onClose(SwipeView swipeView) {
                if(openedSwipeView!=null&&openedSwipeView==swipeView)
                    openedSwipeView=null;
            }
        };

        private View.OnClickListener myOnClick=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set as an Integer in getView and is unboxed here.
                deletePosition=(int)v.getTag();
                // The position goes into a field because the dialog's delete button and
                // deleteBankListener both read it later.
                creatDeleteDialog();
            }
        };

        /**
         * Confirms deletion in a dialog; cancel closes the dialog and the open row, while delete
         * first checks the cached loan state.
         */
        private void creatDeleteDialog(){
            View view= LayoutInflater.from(BankCardInfoActivity.this).inflate(R.layout.lay_dialog_delete_bankcard,null);
            final AlertDialog dialog=new AlertDialog.Builder(BankCardInfoActivity.this).create();

            dialog.setView(view);
            dialog.show();
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    openedSwipeView.close();
                }
            });
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                    // With no user info, no borrow record, or an addTime of 0, the card is deleted
                    // without looking at the loan status.
                    if (userInfo == null || userInfo.getBorrow() == null || userInfo.getBorrow().addTime == 0) {
                        deleteBankCard(v);
                    } else {
                        int status = userInfo.getBorrow().status;
                        // Status 0, 1, 3 or 4 blocks deletion with a toast and returns early after
                        // closing the dialog and row; any other value, for example 2, goes on to
                        // delete.
                        if(status == 0 || status == 1|| status == 3 || status == 4) {
                            Toast.makeText(BankCardInfoActivity.this, "您的借款未还清，暂不支持此操作", Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                            openedSwipeView.close();
                            return;
                        }else{
                            deleteBankCard(v);
                        }
                    }
                    // Both branches that reach here have sent the delete request; the dialog and
                    // the open row close right away, before the server answers.
                    dialog.cancel();
                    openedSwipeView.close();
                }
            });
        }

        /**
         * Deletes the card at deletePosition, which the row's delete icon set from its tag; the
         * shared listener drops that row once the server confirms.
         */
        private void deleteBankCard(View v) {
            // The submit log goes out before the delete request.
            new SubmitLogDao(BankCardInfoActivity.this).getSubmitLog(PAGE, "disableBankCard"); //提交日志
            LogUtil.i(TAG, "data.size()2" + data.size());
            LogUtil.i(TAG, "position=" + deletePosition);
            // Only the card's number is sent; the row itself is removed later by
            // deleteBankListener using the same deletePosition.
            final DebitCard item = data.get(deletePosition);
            HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
            params.put("cardNo", item.cardNo);
            LogUtil.i(TAG, "cardNo=" + item.cardNo);
            // POST whose reply goes to deleteBankListener.
            BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/bank/disableBankCard", Request.Method.POST, true, deleteBankListener, params);
            dao.requestDataAsync();
        }

        //删除
        private int deletePosition;
        /**
         * Removes the stored position only when the server reports success; on a failure response
         * or a network error the list is left unchanged.
         */
        private VolleyListenerHelper deleteBankListener=new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                LogUtil.i(TAG, "删除银行卡 oriData=" + oriData);

                if (response.isSuccess) {
                    data.remove(deletePosition);
                    // Notifying the adapter makes the ListView redraw without the removed row, or
                    // show the empty view if it was the last card.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void handleFail(VolleyError error) {

            }
        };
    }

    /**
     * Each mode logs a button press first. The fast and LL modes send the borrow nid, the card
     * number and a non-zero ticketId at once; the wing mode asks for confirmation first. With no
     * flag set, a tap does nothing.
     */
    public void onCardSelected(final DebitCard item) {
        LogUtil.i(TAG,"------------------------------2");
        if (isFastPay) {
            new ButtonLogDao(this).getButtonLog(BankCardInfoActivity.class.getSimpleName(),"lycheeRepayV2"); //按钮
            HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
            // The nid comes from the borrow record of the cached user info.
            String nid = userInfo.getBorrow().nid;
            params.put("nid", nid);
            params.put("cardNo", item.cardNo);
            if(ticketId!=0)
                params.put(TICKET_ID, ticketId);
            LogUtil.i(TAG, "3params=" + params);
            // The reply goes to quickListener, which chooses the result by error code.
            BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/loan/lycheeRepayV2", Request.Method.POST, true, quickListener, params);
            dao.requestDataAsync();
            showBaseProgressBar();
        } else if (isLLRepay) {
            new ButtonLogDao(this).getButtonLog(BankCardInfoActivity.class.getSimpleName(),"lianlianSdkPayV2"); //按钮
            HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
            String nid = userInfo.getBorrow().nid;
            params.put("nid", nid);
            params.put("cardNo", item.cardNo);
            if(ticketId!=0)
                params.put(TICKET_ID, ticketId);
            LogUtil.i(TAG, "2params=" + params);
            // The reply goes to llListener, which starts the in-app payment.
            BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/loan/lianlianSdkPayV2", Request.Method.POST, true, llListener, params);
            dao.requestDataAsync();
            showBaseProgressBar();
        } else if (isWingRepay) {
            new ButtonLogDao(this).getButtonLog(BankCardInfoActivity.class.getSimpleName(),"onekeyRepayV2"); //按钮
            // The wing request is sent only from the dialog's repay button.
            creatRepayDialog(item);
        }
    }

    /**
     * Confirms a wing repayment, showing the card formatted by formatDebitCardForShow in the
     * dialog text. Repay sends the same nid, card and ticket parameters as the other modes, with
     * the reply going to oneListener, then closes the dialog; cancel only closes it.
     */
    private void creatRepayDialog(final DebitCard item){
        View view= LayoutInflater.from(this).inflate(R.layout.lay_dialog_wing_repay,null);
        TextView content=(TextView)view.findViewById(R.id.content);
        content.setText(getString(R.string.str_dialog_wing_repay_content, StringUtil.formatDebitCardForShow(item)));
        final AlertDialog dialog=new AlertDialog.Builder(this).create();
        dialog.setView(view);
        dialog.show();
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        view.findViewById(R.id.repay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                String nid = userInfo.getBorrow().nid;
                params.put("nid", nid);
                params.put("cardNo", item.cardNo);
                if(ticketId!=0)
                    params.put(TICKET_ID, ticketId);
                LogUtil.i(TAG, "1params=" + params);
                BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/loan/onekeyRepayV2", Request.Method.POST, true, oneListener, params);
                dao.requestDataAsync();
                showBaseProgressBar();
                dialog.cancel();
            }
        });
    }

    /**
     * Handles the card list reply: parses the data array into DebitCards, stores them on the
     * cached user info and copies them into the shared list.
     */
    private VolleyListenerHelper listener=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                // When the reply has no data array, nothing past hiding the progress bar happens
                // and the list keeps its contents.
                JSONArray array = oriData.optJSONArray("data");
                LogUtil.i(TAG, "获取银行卡列表oriData=" + oriData);

                UserInfo info= UserInfoManager.getInstance().getUserInfo();
                if(array!=null) {
                    ArrayList<DebitCard> data = JsonTool.fromJson(array.toString(), new TypeToken<ArrayList<DebitCard>>() {
                    }.getType());
                    // The cached user info gets the parsed cards before the screen updates.
                    info.setDebitCard(data);
                    // An empty list opens the add-card screen; the shared list is still cleared
                    // below so the empty view shows, and onActivityResult closes this screen if
                    // the user comes back without adding.
                    if(data.size()==0){
                        Intent intent=new Intent();
                        intent.setClass(BankCardInfoActivity.this,AddBankCardActivity.class);
                        startActivityForResult(intent,REQUEST_CODE_ADD);

                    }
                    if (data != null) {
                        // Clearing and refilling in place keeps the adapter's list reference
                        // valid.
                        BankCardInfoActivity.this.data.clear();
                        BankCardInfoActivity.this.data.addAll(data);

                        LogUtil.i(TAG,"data.size()=" + BankCardInfoActivity.this.data.size());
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
     * Chooses the result by comparing response.error with three codes. For E00000000, E00070000
     * and any other value, user info is refreshed and the result screen opens only once that
     * refresh succeeds, through listener1, listener2 or listener3. For E00000001 the refresh runs
     * without a listener and the screen opens at once with response.msg. setToastInfo(false) is
     * called on this listener alone among the file's listeners.
     */
    private VolleyListenerHelper quickListener=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG,"快捷还款oriData=" + oriData);
            // Example: an error of E00070000 skips the first branch, matches the second, and after
            // the refresh RepayResultActivity receives E00070000.
            String error=response.error;
            LogUtil.i(TAG,"error=" + error);
            if(error.equals("E00000000")){
                new GetLoanInfoDao(listener1).getUserInfo();
            }else if(error.equals("E00070000")){
                new GetLoanInfoDao(listener2).getUserInfo();
            }else if(error.equals("E00000001")){
                new GetLoanInfoDao(null).getUserInfo();
                LogUtil.i(TAG, "~~~~~~~~~response.msg=" + response.msg);
                jump2RepayResult(response.msg);
            }else{
                new GetLoanInfoDao(listener3).getUserInfo();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
        }
    }.setToastInfo(false);

    /**
     * A successful reply leads through listener1 to the result E00000000; any unsuccessful reply
     * leads through listener4 to the string false.
     */
    private VolleyListenerHelper oneListener=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG,"一键还款oriData=" + oriData);
            if(response.isSuccess){
                new GetLoanInfoDao(listener1).getUserInfo();
            }else{
                new GetLoanInfoDao(listener4).getUserInfo();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On success, parses response.data into an LlzfVo and starts the payment; an unsuccessful
     * reply only hides the progress bar.
     */
    private VolleyListenerHelper llListener=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG,"连连支付oriData=" + oriData);
            if(response.isSuccess){
                LlzfVo llzfVo=JsonTool.fromJson(response.data.toString(), LlzfVo.class);
                // The payment result arrives later on mHandler; the user-info refresh that follows
                // has no listener, so this path does not open the result screen here.
                callLLzf(llzfVo);
                new GetLoanInfoDao(null).getUserInfo();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * listener1 to listener4 ignore the refreshed data and pass a fixed string to
     * jump2RepayResult, so the result screen opens only when the user-info refresh succeeds; if
     * the refresh fails, nothing happens.
     */
    private VolleyListenerHelper listener1=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            jump2RepayResult("E00000000");
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    };

    /**
     * Passes E00070000 on.
     */
    private VolleyListenerHelper listener2=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            jump2RepayResult("E00070000");
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    };

    /**
     * Passes ELSECODE for any code that quickListener did not match.
     */
    private VolleyListenerHelper listener3=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            jump2RepayResult("ELSECODE");
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    };

    /**
     * Passes the string false after an unsuccessful wing reply.
     */
    private VolleyListenerHelper listener4=new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            jump2RepayResult("false");
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    };

    /**
     * Hands the result string to RepayResultActivity under EXTRA_RESULT, then closes this screen,
     * which also sends the exit log through the finish override.
     */
    private void jump2RepayResult(String msg){
        Intent intent=new Intent();
        intent.setClass(this, RepayResultActivity.class);
        intent.putExtra("EXTRA_RESULT", msg);
        startActivity(intent);
        finish();
    }

    /**
     * 支付结果回调
     */
    private Handler mHandler = createHandler();
    /**
     * Set by callLLzf before the payment starts, so the handler can report a failure with the
     * order number; null until the first LL payment.
     */
    private String no_order=null;
    /**
     * Created when the field is initialised; the no-argument Handler binds to the Looper of the
     * thread that constructs the activity.
     */
    private Handler createHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                // msg.obj is the raw result string, and what 1 matches the value passed to msp.pay
                // in callLLzf.
                String strRet = (String) msg.obj;
                switch (msg.what) {
                    case 1: { // 支付结果
                        JSONObject objContent = BaseHelper.string2JSON(strRet);
                        // optString gives an empty string for a missing key, so a result without
                        // ret_code falls through to the failure branch.
                        String retCode = objContent.optString("ret_code");
                        String retMsg = objContent.optString("ret_msg");

                        // 成功
                        if ("0000".equals(retCode)) {
                            String resulPay = objContent.optString("result_pay");
                            // Only a result_pay of SUCCESS, in any case, leads to the result
                            // screen through listener1; any other value shows the message and code
                            // in a dialog, reports the failure with no_order and the raw string,
                            // and refreshes user info.
                            if ("SUCCESS".equalsIgnoreCase(resulPay)) {
                                new GetLoanInfoDao(BankCardInfoActivity.this.listener1).getUserInfo();
                            } else {
                                BaseHelper.showDialog(
                                        BankCardInfoActivity.this,
                                        "提示",
                                        retMsg + "，交易状态码:" + retCode,
                                        android.R.drawable.ic_dialog_alert);
                                //支付失败后向服务器推送支付结果
                                new LlzfFailedDao(null).sendFailInfo(no_order, strRet);
                                new GetLoanInfoDao(null).getUserInfo();
                            }
                        }
                        // 处理中
                        else if ("2008".equals(retCode)) {
                            String resulPay = objContent.optString("result_pay");
                            // Under code 2008, only a result_pay of PROCESSING shows the dialog
                            // and refreshes; any other result_pay under that code does nothing.
                            if ("PROCESSING".equalsIgnoreCase(resulPay)) {
                                String showmsg = objContent.optString("ret_msg")
                                        + "，交易状态码：" + retCode;
                                BaseHelper.showDialog(BankCardInfoActivity.this,
                                        "提示", showmsg,
                                        android.R.drawable.ic_dialog_alert);
                                new GetLoanInfoDao(null).getUserInfo();
                            }
                        }
                        // 失败
                        else {
                            // Any code other than 0000 and 2008 shows the message and code,
                            // reports the failure with the raw string, and refreshes user info.
                            BaseHelper.showDialog(BankCardInfoActivity.this,
                                    "提示", retMsg + "，交易状态码:" + retCode,
                                    android.R.drawable.ic_dialog_alert);
                            //支付失败后向服务器推送支付结果
                            new LlzfFailedDao(null).sendFailInfo(no_order, strRet);
                            new GetLoanInfoDao(null).getUserInfo();
                        }

                        break;
                    }
                    default:
                        break;
                }
                // Passed to the base Handler after the switch, for every message.
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 调用连连支付发起支付
     */
    private void callLLzf(LlzfVo llzfVo) {
        // The order is built only from fields the server returned, and no_order is saved before
        // the payment starts so a failure report can name it.
        final PayOrder order = constructPreCardPayOrder(llzfVo);
        no_order=llzfVo.no_order;
        // The order goes to MobileSecurePayer as a JSON string, together with mHandler and what 1
        // for the result message.
        String content4Pay = BaseHelper.toJSONString(order);
        MobileSecurePayer msp = new MobileSecurePayer();
        msp.pay(content4Pay, mHandler, 1, this, false);
    }

    /**
     * Copies each field of the server reply unchanged, sign included, so the order holds exactly
     * the values the server returned.
     */
    private PayOrder constructPreCardPayOrder(LlzfVo llzfVo) {
        PayOrder payOrder = new PayOrder();
        payOrder.setBusi_partner(llzfVo.busi_partner);
        payOrder.setNo_order(llzfVo.no_order);
        payOrder.setDt_order(llzfVo.dt_order);
        payOrder.setName_goods(llzfVo.name_goods);
        payOrder.setNotify_url(llzfVo.notify_url);
        payOrder.setSign_type(llzfVo.sign_type);
        payOrder.setId_type(llzfVo.id_type);
        payOrder.setValid_order(llzfVo.valid_order);
        payOrder.setUser_id(llzfVo.user_id);
        payOrder.setId_no(llzfVo.id_no);
        payOrder.setAcct_name(llzfVo.acct_name);

        payOrder.setMoney_order(llzfVo.money_order);

        payOrder.setCard_no(llzfVo.card_no);
        payOrder.setRisk_item(llzfVo.risk_item);
        payOrder.setOid_partner(llzfVo.oid_partner);
        payOrder.setSign(llzfVo.sign);

        return payOrder;
    }

    /**
     * A card added reloads the list; coming back without one closes the screen when it shows no
     * cards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                // RESULT_OK reloads the list through bindView. Any other result closes the screen
                // only when the list has no cards; for example, backing out of the add screen with
                // two cards shown keeps this screen open.
                if(resultCode==RESULT_OK)
                    bindView();
                else if(data.size()==0)
                    finish();
                break;
        }
    }

    @Override
    public void onRightNaviBtnClick(View v) {
        super.onRightNaviBtnClick(v);
        // Opens the add screen under the same request code, so its result goes through the same
        // reload path.
        Intent intent=new Intent();
        intent.setClass(BankCardInfoActivity.this,AddBankCardActivity.class);
        startActivityForResult(intent,REQUEST_CODE_ADD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An enter log is sent on every resume, not only on the first start.
        new EnterUILogDao(this).getEnterUILog(PAGE); //进入UI
    }

    @Override
    public void finish() {
        // Every finish sends the exit log, including those from jump2RepayResult and
        // onActivityResult.
        super.finish();
        new ExitUILogDao(this).getExitUILog(PAGE);//退出UI
    }
}

/*
 * Screen that collects a debit card number, a bank chosen from the configured bank list and a
 * phone number, validates them, and posts them to the bind-card endpoint. The bank picker and the
 * save step share the bankList loaded from ConfigInfo at creation, and they share the bank
 * TextView's text, which is turned back into a bank id at submit time. On a successful response
 * the card is appended to the locally held UserInfo and persisted. A follow-up user-info request
 * with a separate listener closes the screen once it succeeds. Enter and exit page logs are sent
 * from onResume and finish.
 */
package cn.evralin.qianbaikuai.activity.mine.bankcard;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetSomeUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.BankList;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 添加银行卡
 * 
 */

public class AddBankCardActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = AddBankCardActivity.class.getSimpleName();
    //当前页面，用于log
    private static final String PAGE = "AddBankCard";
    public static final String EXTRA_FROM = "extra_from";

    private EditText num, phone;
    private TextView bank;//bank name
    /**
     * Bank options from the app configuration; stays null when no ConfigInfo is available, which
     * keeps the picker from opening and leaves bankId out of the request and the saved card.
     */
    private BankList bankList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_addbankcard);
        getBaseActivityHelper().init(true, R.string.str_add_bankcard, null, -1);

        initUI();
        // initUI has to run before the ClearEditText calls below, which receive the num and phone
        // views it looks up.
        bindView();

        ClearEditTextUtil.ClearEditText(PAGE,"cardNo",this,num);
        ClearEditTextUtil.ClearEditText(PAGE,"mobile",this,phone);
    }

    private void initUI()
    {
        num = (EditText) findViewById(R.id.num);
        phone = (EditText) findViewById(R.id.phone);
        bank = (TextView) findViewById(R.id.bank);
        bank.setOnClickListener(this);
    }

    private void bindView()
    {
        ConfigInfo config = ConfigInfoManager.getInstance().getConfigInfo();
        if (config != null)
        {
            bankList = config.getBankList();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == bank)
        {
            if (bankList != null && bankList.data != null)
            {
                // The current bank label is mapped back to its id so the picker opens with the
                // bank already chosen.
                int selectedId = SelectableItem.getItemIdFromString(bankList.data, bank
                        .getText().toString());
                CustomItemPicker.createCustomMenuDialog(PAGE,"bankId",AddBankCardActivity.this, bankList.data, selectedId,
                        bankListener);
            }
        }
    }

    private WheelView.OnWheelViewListener bankListener = new WheelView.OnWheelViewListener()
    {

        @Override
        public void onSelected(int selectedIndex, SelectableItem item)
        {
            // Only the display name is kept; OnSave and saveData recover the id from this text
            // through bankList, so the label must match a bankList entry's name.
            bank.setText(item.getNameForShow());
        }

    };

    /**
     * Checks the card number, then the bank name, then the phone, stopping at the first failure so
     * at most one toast appears; returns true only when all three pass their StringUtil checks.
     */
    private boolean checkInputValid()
    {
        boolean res = true;
        if (!StringUtil.isMatchBankCard(num.getText().toString()))
        {
            Toast.makeText(this, R.string.str_input_error_card_num, Toast.LENGTH_SHORT).show();
            res = false;
        } else if (!StringUtil.isMatchSelectableItem(bank.getText().toString()))
        {
            Toast.makeText(this, R.string.str_input_error_creditcard_bkname, Toast.LENGTH_SHORT)
                    .show();
            res = false;
        } else if (!StringUtil.isMatchPhone(phone.getText().toString()))
        {
            Toast.makeText(this, R.string.str_input_error_phone, Toast.LENGTH_SHORT).show();
            res = false;
        }

        return res;
    }

    /**
     * Sends the submit log, builds the request from the common info map plus the card fields, and
     * starts the asynchronous POST. The progress bar stays up until listener hides it in
     * handleSuccess or handleFail. The View argument is not read.
     */
    public void OnSave(View button)
    {
        if (checkInputValid())
        {
            new SubmitLogDao(this).getSubmitLog(PAGE,"bindCard");
            HashMap<String, Object> map = Utility.getRequestCommonInfoMap();
            // cardType 1 is also written to the locally saved card in saveData, so the two values
            // must match.
            map.put("cardType", 1);
            map.put("cardNo", num.getText().toString());
            // bankId is only added when a bank list was loaded.
            if (bankList != null)
            {
                map.put("bankId",
                        SelectableItem.getItemIdFromString(bankList.data, bank.getText().toString()));
            }
            map.put("mobile", phone.getText().toString());

            // 请求接口信息
            BaseJsonDao<ServerResponse> merchantDao = new BaseJsonDao(
                    "https://api.lender.example/userproduct/api/3.0.0/bank/bindCard", Request.Method.POST, true, listener, map);
            merchantDao.requestDataAsync();
            showBaseProgressBar();
        }
    }
    
    /**
     * Appends the newly bound card to the cached UserInfo's debit card list, creating the list
     * when absent, and writes the list to the database; does nothing when no user is cached. It
     * reads the input fields again, so it relies on them being unchanged between OnSave and the
     * response.
     */
    private void saveData(){
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if(userInfo != null)
        {
            ArrayList<DebitCard> cards = userInfo.getDebitCard();
            if( cards == null)
            {
                cards = new ArrayList<DebitCard>();
            }
            DebitCard card = new DebitCard();
            if (bankList != null)
            {
                card.bankId = SelectableItem.getItemIdFromString(bankList.data, bank.getText().toString());
            }
            card.cardType = 1;
            card.cardNo = num.getText().toString();
            card.mobile = phone.getText().toString();
            //客户端存一份bank name
            card.bankName = bank.getText().toString();
            
            cards.add(card);
            userInfo.setDebitCard(cards);
            UserInfo.saveValue2DB(cards, DebitCard.class);
        }
    }

    /**
     * Handles the bind-card response. Success triggers a user-info refresh, a toast, the local
     * save and RESULT_OK. A failure with status 0 and an error code shows the server message; for
     * the two listed codes it also refreshes user info, which finishes the screen through
     * exitListener. Any other unsuccessful response shows nothing.
     */
    private VolleyListenerHelper listener=new VolleyListenerHelper()
    {
        public void handleSuccess(JSONObject oriData, ServerResponse res)
        {
            hideBaseProgressBar();
            LogUtil.i(TAG, "绑卡oriData="+oriData);
            if (res.isSuccess)
            {
                GetSomeUserInfoDao dao = new GetSomeUserInfoDao(exitListener);
                dao.getUserInfo("withDebitCard");

                Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT)
                        .show();
                saveData();
                setResult(RESULT_OK);
            }
            else if(res.status == 0)
            {
                if (res.error != null)
                {
                    LogUtil.i(TAG, "response.error="+res.error);
                    if (res.error.equals("E03010015")
                            || res.error.equals("E00060003"))
                    {
                        Toast.makeText(AppContext.getContext(), res.msg, Toast.LENGTH_SHORT).show();
                        GetSomeUserInfoDao dao = new GetSomeUserInfoDao(exitListener);
                        dao.getUserInfo("withDebitCard");
                    }else
                    {
                        Toast.makeText(AppContext.getContext(), res.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        
        @Override
        public void handleFail(VolleyError error)
        {
            // A network failure only hides the progress bar, leaving the screen open with its
            // inputs so the user can try again.
            hideBaseProgressBar();
        }
    };
    
    /**
     * Closes the screen once the user-info refresh succeeds; if the refresh fails nothing happens
     * and the screen stays open.
     */
    private VolleyListenerHelper exitListener=new VolleyListenerHelper()
    {
        public void handleSuccess(JSONObject oriData, ServerResponse res)
        {
            finish();
        }

        @Override
        public void handleFail(VolleyError error)
        {
        }
    };
    
    @Override
    protected void onResume()
    {
        super.onResume();
        new EnterUILogDao(this).getEnterUILog(PAGE);
    }
    @Override
    public void finish()
    {
        super.finish();
        new ExitUILogDao(this).getExitUILog(PAGE);
    }
}

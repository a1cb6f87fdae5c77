/*
 * Asks the server whether the current user may apply, sending the common request fields as an
 * encrypted GET. Only one error code, E03010008, is acted on: it shows a short toast saying
 * information cannot be changed before the loan is repaid. Every other result, including network
 * failure, does nothing here.
 */
package cn.evralin.qianbaikuai.network.dao;

import android.content.Context;
import android.widget.Toast;

import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckCanApplyDao {

    private Context context;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "oriData=" + oriData);

            if (response.error != null) {
                if (response.error.equals("E03010008")) {
                    Toast.makeText(context, "借款还清前，不允许修改信息。", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    }.setToastInfo(false); // 仅仅检查,不在此里面处理提示信息

    public CheckCanApplyDao(Context context) {
        this.context = context;
    }

    public void getCanApply() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();

        BaseJsonDao try2BorrowDao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/loan/canApplyV3"
                , Request.Method.GET, true, listener, params);
        try2BorrowDao.requestDataAsync();
    }
}

/*
 * Collects a feedback report in two steps: picking a problem type, then submitting text. Tapping
 * the type field opens a wheel picker built from the cached config's feedback types, and fetches
 * the config first when none are cached; the chosen item's id goes into typeId and its name into
 * typeTv. Submitting validates typeTv's text and the trimmed content, then posts both with the
 * common request fields. The submit button stays disabled until a reply arrives, and a success
 * replaces this screen with FeedbackSucceedActivity.
 */
package cn.evralin.qianbaikuai.activity.mine.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 意见反馈: the user picks a problem type (options from the config's dataFeedbackType), writes at
 * least three characters and submits; a successful submit opens FeedbackSucceedActivity.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FeedbackActivity";
    private static final String PAGE = "Feedback";

    private TextView typeTv;
    private EditText contentEt;
    private TextView submitTv;

    /**
     * Id of the chosen problem type, {@link SelectableItem#DEFAULT_ID} until one is chosen.
     */
    private int typeId = SelectableItem.DEFAULT_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_feedback);
        getBaseActivityHelper().init(true, R.string.str_feedback, null, -1);
        initUI();
    }

    private void initUI() {
        typeTv = (TextView) findViewById(R.id.type);
        // The placeholder isMatchProblemType rejects, so nothing is sent before a type is chosen.
        typeTv.setText(R.string.str_default_selectable_item_type);
        typeTv.setOnClickListener(this);
        contentEt = (EditText) findViewById(R.id.content);
        submitTv = (TextView) findViewById(R.id.submit);
        submitTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by reference, so the fields set in initUI must hold the very views
        // that were given this listener.
        if (v == typeTv) {
            List<SelectableItem> types = getFeedbackTypes();
            if (types != null && types.size() > 0) {
                showTypePicker(types);
            } else {
                // No types cached yet: fetch the config once and open the picker when it arrives.
                showBaseProgressBar();
                new GetConfigDao(configListener).getConfig();
            }
        } else if (v == submitTv) {
            if (checkInputValid()) {
                submit();
            }
        }
    }

    /**
     * Returns null when no config is cached or it has no feedback type block; callers treat null
     * and an empty list alike.
     */
    private List<SelectableItem> getFeedbackTypes() {
        ConfigInfo config = ConfigInfoManager.getInstance().getConfigInfo();
        if (config != null && config.getDataFeedbackType() != null) {
            return config.getDataFeedbackType().data;
        }
        return null;
    }

    private void showTypePicker(List<SelectableItem> types) {
        // The current typeId is handed to the picker. A selection with a null item is ignored, so
        // typeId and the label change together or not at all.
        CustomItemPicker.createCustomMenuDialog(PAGE, "feedbackType", this, types, typeId,
                new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, SelectableItem item) {
                        if (item != null) {
                            typeId = item.id;
                            typeTv.setText(item.getNameForShow());
                        }
                    }
                });
    }

    private VolleyListenerHelper configListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            // The types are read again from ConfigInfoManager rather than from oriData, so the
            // picker opens only if the config is found there after the fetch.
            List<SelectableItem> types = getFeedbackTypes();
            if (types != null && types.size() > 0) {
                // The reply can arrive after the user has left, and showing a dialog on a
                // finishing activity is skipped.
                if (!isFinishing()) {
                    showTypePicker(types);
                }
            } else {
                Toast.makeText(FeedbackActivity.this, "暂无可选的问题类型，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            // A failed fetch only clears the progress bar; the field keeps its placeholder and the
            // user can tap again.
            hideBaseProgressBar();
        }
    };

    /**
     * Type first, then content; only the first failure is shown.
     */
    private boolean checkInputValid() {
        // The check looks at the label text rather than typeId; the two only change together in
        // showTypePicker.
        if (!StringUtil.isMatchProblemType(typeTv.getText().toString())) {
            Toast.makeText(this, "请选择问题类型", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Content is trimmed before the length check, so whitespace alone does not count toward
        // the minimum, and the same trimmed text is what submit sends.
        if (!StringUtil.isMatchFeedBack(contentEt.getText().toString().trim())) {
            Toast.makeText(this, "反馈内容不能少于3个字", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void submit() {
        // The submit log is sent before the request, so it records every attempt that passed
        // validation, including ones that later fail.
        new SubmitLogDao(this).getSubmitLog(PAGE, "feedback");
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("feedbackType", typeId);
        params.put("content", contentEt.getText().toString().trim());
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/feedback/submit",
                Request.Method.POST, true, submitListener, params);
        dao.requestDataAsync();
        // Disabling the button once the request is queued blocks a second submit; both listener
        // paths enable it again.
        submitTv.setEnabled(false);
        showBaseProgressBar();
    }

    private VolleyListenerHelper submitListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            submitTv.setEnabled(true);
            LogUtil.i(TAG, "意见反馈 oriData=" + oriData);
            // A reply with isSuccess false still arrives here; the server's msg is shown when
            // present, otherwise a generic failure text.
            if (response.isSuccess) {
                Intent intent = new Intent(FeedbackActivity.this, FeedbackSucceedActivity.class);
                startActivity(intent);
                // finish() removes this screen, so Back from the success page does not return to
                // the filled-in form.
                finish();
            } else {
                Toast.makeText(FeedbackActivity.this, TextUtils.isEmpty(response.msg) ? "提交失败，请稍后再试" : response.msg,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
            submitTv.setEnabled(true);
            Toast.makeText(FeedbackActivity.this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }.setToastInfo(false);
}

/*
 * Shows the customer service phone number and an about-us entry. The number starts as a built-in
 * default and is replaced by the vendor service phone from config when both the config and its
 * vendor info exist. Tapping the phone row opens a dialog whose call button dials that same
 * number.
 */
package cn.evralin.qianbaikuai.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.utils.phoneinfo.ContactInfo;
import cn.evralin.qianbaikuai.vo.config.VenderInfo;
import cn.evralin.qianbaikuai.widget.MaterialDialogBuilder;

import com.afollestad.materialdialogs.MaterialDialog;

/** 
*@explain  联系我们界面  
*/
public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

	private TextView servicePhone;
	/**
	 * Default used when config has no vendor info; bindView may overwrite it, and both the shown
	 * text and the dialog read this field, so they always match.
	 */
	private String phone = "4001234567";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_act_contact_us);
		getBaseActivityHelper().init(true, R.string.str_contact_us, null, -1);
		initUI();
		bindView();
	}

	private void initUI() {
		findViewById(R.id.aboutus).setOnClickListener(this);
		findViewById(R.id.phone_kf).setOnClickListener(this);
		servicePhone = (TextView)findViewById(R.id.service_phone);
	}
	
	private void bindView(){
		ConfigInfo info = ConfigInfoManager.getInstance().getConfigInfo();
		if(info != null && info.getVenderInfo() != null){
			VenderInfo vender = info.getVenderInfo();
			phone = vender.servicePhone;
		}
		servicePhone.setText(phone);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.aboutus){
			Intent intent = new Intent();
			intent.setClass(this, WebViewActivity.class);
			// WebViewActivity takes the page address and the title through the "web_url" and
			// "web_title" extras.
			intent.putExtra("web_url", "https://api.lender.example/userproduct/web/2.0.0//intro/aboutus");
			intent.putExtra("web_title", getText(R.string.str_about));
			startActivity(intent);
		}else if(v.getId() == R.id.phone_kf){
			showDialog();
		}
	}
	
	private void showDialog(){
		MaterialDialog.Builder builder = new MaterialDialogBuilder(this);
		// The title is the current phone value; cancel and tapping outside only close the dialog,
		// and the positive button hands the number to ContactInfo.callPhone.
		builder.title(phone).positiveText(R.string.str_phone_call).negativeText(R.string.str_cancel).cancelable(true).callback(new MaterialDialog.ButtonCallback(){

			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				ContactInfo.callPhone(ContactUsActivity.this, phone);
			}
			
		});
		MaterialDialog dialog = builder.build();
		dialog.show();
	}

}

/*
 * Settings screen that shows the installed version name and handles three rows: checking for
 * updates, clearing caches and opening the fee description. Row clicks are told apart by view id
 * in onClick.
 */
package cn.evralin.qianbaikuai.activity.mine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeDescriptionActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.update.UpdateManager;

/** 
*@explain  设置界面  
*/
public class SetActivity extends BaseActivity implements View.OnClickListener {

	private TextView version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_act_set);
		getBaseActivityHelper().init(true, R.string.str_contact_set, null, -1);
		initUI();
		bindView();
	}

	private void initUI() {
		version = (TextView)findViewById(R.id.version);
		findViewById(R.id.check_update).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		findViewById(R.id.fee).setOnClickListener(this);
	}
	
	private void bindView(){
		PackageManager pm = getPackageManager(); 
		PackageInfo pinfo;
		try {
			// Looks up this app's own package with no extra flags just to read versionName; if the
			// lookup fails, the version text keeps whatever the layout set.
			pinfo = pm.getPackageInfo(getPackageName(), 0);
			version.setText(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.check_update){
			// autoUpdate runs first, then showUpdateDescription is called with true for this
			// screen.
			UpdateManager.getInstance().autoUpdate();
			UpdateManager.getInstance().showUpdateDescription(this, true);
		}else if(v.getId() == R.id.clear_cache){
			// Clears the Volley response cache and both the memory and disk caches of ImageLoader;
			// the success toast is shown without checking any result.
			VolleyNetwork.getRequestQueue().getCache().clear();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			Toast.makeText(this, "清除缓存成功", Toast.LENGTH_SHORT).show();
		}else if(v.getId() == R.id.fee){
			Intent intent = new Intent();
			intent.setClass(this, FeeDescriptionActivity.class);
			startActivity(intent);
		}
	}

}

/*
 * Drives the navigation bar of an activity's current layout: the title text plus left and right
 * buttons that can each hold an icon, text or both. Every call looks up leftBtn, rightBtn or
 * naviTitle again by id and does nothing if that container is absent. Child views such as
 * leftBtnImg or rightBtnText are cast and used without a null check, so layouts that contain a
 * button container must also contain its children. The init overloads set up the whole bar in a
 * single call.
 */
package cn.evralin.qianbaikuai.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;

public class BaseActivityHelper {

	private static final String TAG = "BaseActivityHelper";

	/**
	 * The activity's content view must already be set before any method here is called, or every
	 * lookup finds nothing.
	 */
	public BaseActivityHelper(Activity activity) {
		mActivity = activity;
	}

	private Activity mActivity;

	/**
	 * 设置标头标题
	 * 
	 * @param title
	 */
	public void setNaviHeadTitle(String title) {
		TextView tv = (TextView) mActivity.findViewById(R.id.naviTitle);
		if (tv != null) {
			tv.setText(title);
		}
	}

	/**
	 * 获取标头标题
	 */
	public String getNaviHeadTitle() {
		TextView tv = (TextView) mActivity.findViewById(R.id.naviTitle);
		if (tv != null) {
			return tv.getText().toString();
		}
		return null;
	}

	/**
	 * 设置Head的左边button icon
	 * 
	 * @param drawableid
	 *            icon的id
	 */
	public void setNaviLeftButton(int drawableid) {
		View leftBtn = mActivity.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			ImageView iv = (ImageView) leftBtn.findViewById(R.id.leftBtnImg);
			// An id of 0 or below hides the button with INVISIBLE, which keeps its space so the
			// title does not shift.
			if (drawableid > 0) {
				iv.setImageResource(drawableid);
				leftBtn.setVisibility(View.VISIBLE);
			} else {
				leftBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置标头左边button icon 为返回
	 */
	public void setNaviLeftBackButton() {
		setNaviLeftButton(R.drawable.icon_arrow_back_white);
	}

	/**
	 * 设置左边icon和文字
	 */
	public void setNaviLeftButton(int resId, String text) {
		View leftBtn = mActivity.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			ImageView iv = (ImageView) leftBtn.findViewById(R.id.leftBtnImg);
			// Unlike the single-argument version, this sets the image unconditionally and never
			// hides the button.
			iv.setImageResource(resId);
			TextView tv = (TextView) leftBtn.findViewById(R.id.leftBtnText);
			tv.setText(text);
			leftBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置左边文字
	 */
	public void setNaviLeftButton(String text) {
		View leftBtn = mActivity.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			ImageView iv = (ImageView) leftBtn.findViewById(R.id.leftBtnImg);
			// The icon is set to GONE and so frees its space; an earlier icon call does not
			// restore it.
			iv.setVisibility(View.GONE);
			TextView tv = (TextView) leftBtn.findViewById(R.id.leftBtnText);
			tv.setText(text);
			leftBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置Head的右边button icon
	 * 
	 * @param drawableid
	 *            icon的id
	 */
	public void setNaviRightButton(int drawableid) {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			ImageView iv = (ImageView) rightBtn.findViewById(R.id.rightBtnImg);
			if (drawableid > 0) {
				iv.setImageResource(drawableid);
				rightBtn.setVisibility(View.VISIBLE);
			} else {
				rightBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置右边文字
	 */
	public void setNaviRightButton(String text) {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			TextView tv = (TextView) rightBtn.findViewById(R.id.rightBtnText);
			tv.setText(text);
			// The text is made visible and the image GONE, reversing what the icon-and-text
			// version shows.
			tv.setVisibility(View.VISIBLE);
			View imageView = rightBtn.findViewById(R.id.rightBtnImg);
			imageView.setVisibility(View.GONE);
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置右边文字和icon
	 */
	public void setNaviRightButton(int drawableid, String text) {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			// The image visibility is left alone, so if a text-only call earlier set it to GONE,
			// the icon stays hidden.
			ImageView iv = (ImageView) rightBtn.findViewById(R.id.rightBtnImg);
			iv.setImageResource(drawableid);
			TextView tv = (TextView) rightBtn.findViewById(R.id.rightBtnText);
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	public String getNaviRightText() {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			TextView tv = (TextView) rightBtn.findViewById(R.id.rightBtnText);
			// The text is trimmed here, unlike getNaviHeadTitle, which returns the title exactly
			// as displayed.
			return tv.getText().toString().trim();
		}
		return null;
	}

	public void hideNaviRightButton() {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			// INVISIBLE rather than GONE keeps the bar's layout stable.
			rightBtn.setVisibility(View.INVISIBLE);
		}
	}

	public void hideNaviLeftButton() {
		View leftBtn = mActivity.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			leftBtn.setVisibility(View.INVISIBLE);
		}
	}

	public void showNaviLeftButton() {
		View leftBtn = mActivity.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			leftBtn.setVisibility(View.VISIBLE);
		}
	}

	public void showNaviRightButton() {
		View rightBtn = mActivity.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	public void init(boolean showLeftBtn, final int titleId, String rightText, int rightImgId) {
		// Resolves the string resource, then delegates to the String overload.
		String title = mActivity.getString(titleId);
		init(showLeftBtn, title, rightText, rightImgId);
	}

	public void init(boolean showLeftBtn, String title, String rightText, int rightImgId) {
		if (showLeftBtn) {
			setNaviLeftBackButton();
		} else {
			hideNaviLeftButton();
		}
		
		setNaviHeadTitle(title);
		// The right button is set only for exactly one of text or icon. Empty text with an id
		// other than -1 gives an icon with empty text; text with -1 gives text only. Both
		// supplied, or neither (null and -1), leaves the right button as the layout defines it.
		if (TextUtils.isEmpty(rightText) && rightImgId != -1) {
		setNaviRightButton(rightImgId, rightText);
		}
		if (!TextUtils.isEmpty(rightText) && rightImgId == -1) {
		setNaviRightButton(rightText);
		}
	}
}

/*
 * Shows HTML text in a TextView whose links open the in-app WebViewActivity, passing the link as
 * the web_url extra, and draws those links in the app's blue without underline. bindContent parses
 * the HTML, replaces each URLSpan with a WebSpan over the same range, and enables link taps. The
 * Activity passed in is the one that launches the web page.
 */
package cn.evralin.qianbaikuai.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.WebViewActivity;

import java.util.ArrayList;

public class WebSpan extends URLSpan {
	private String mUrl;
	private Activity activity;
	
	/**
	 * Character range in the parsed text, kept so the span can be reapplied after the original
	 * spans are cleared.
	 */
	public int start;
	public int end;
	public WebSpan(Activity activity, String url, int start, int end) {
		super(url);
		this.mUrl = url;
		this.start = start;
		this.end = end;
		this.activity = activity;
	}


	@Override
	public void onClick(View v) {
		// An empty or null URL does nothing on click.
		if (!TextUtils.isEmpty(mUrl)) {
			Intent i = new Intent();
			i.setClass(activity, WebViewActivity.class);
			i.putExtra("web_url", mUrl);
			activity.startActivity(i);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// super is not called, so URLSpan's default link color and underline are replaced by these
		// settings.
		ds.setUnderlineText(false);
		ds.setColor(AppContext.getContext().getResources().getColor(R.color.color_tv_blue));
	}
	
	public static void bindContent(TextView tv, String content, Activity activity) {
		Spanned actionBody = Html.fromHtml(content);
		URLSpan[] urlSpans = actionBody.getSpans(0, actionBody.length(), URLSpan.class);
		if (urlSpans != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(actionBody); 
			if (urlSpans.length > 0 ) {
				ArrayList<WebSpan> actionSpanList = new ArrayList<WebSpan>();
				for (URLSpan span : urlSpans) {
					// Ranges are read before clearSpans, because a removed span no longer has a
					// start or end in the builder.
					WebSpan as = new WebSpan(activity, span.getURL(), ssb.getSpanStart(span), ssb.getSpanEnd(span));
					actionSpanList.add(as);
				}
				
				// clearSpans drops every span, bold and other formatting included, so afterwards
				// only the WebSpans remain.
				ssb.clearSpans();
				for (WebSpan as : actionSpanList) {
					ssb.setSpan(as, as.start, as.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// LinkMovementMethod routes taps to each span's onClick; when there are no links
				// it is left unset.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
			tv.setText(ssb);
		} else {
			tv.setText(content);
		}
	}
}

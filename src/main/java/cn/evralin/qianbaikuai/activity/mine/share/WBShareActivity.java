/*
 * Subclass of Umeng's Weibo share callback activity that adds nothing of its own.
 */
package cn.evralin.qianbaikuai.activity.mine.share;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity{
    
}

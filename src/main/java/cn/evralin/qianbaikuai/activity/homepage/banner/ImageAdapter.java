/*
 * Drives a banner ViewPager that seems endless, using one ImageView per banner entry, and reuses
 * each view whenever its position comes round again. The constructor first pads short banner lists
 * and then inflates one view per padded entry, so the two lists stay aligned by index.
 * instantiateItem maps any pager position to that shared index, loads the entry's image and sets a
 * click listener. The listener sends the user to gesture verification or login when
 * AccountUtils.getAccount returns false, and otherwise opens the entry's link in a web view.
 * destroyItem removes nothing, so a reused view is detached from its old parent when it is
 * instantiated again.
 */
package cn.evralin.qianbaikuai.activity.homepage.banner;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.utils.CustomImageLoaderConfig;
import cn.evralin.qianbaikuai.vo.config.BannerItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends PagerAdapter
{
    private static final String TAG = "ImageAdapter";

    // 界面列表
    private List<ImageView> viewlist;

    /**
     * Padded copy of the caller's list, built in the constructor; instantiateItem indexes it with
     * the same reduced position it uses for viewlist.
     */
    private List<BannerItem> bannerItems;

    private Context context;
    private LayoutInflater mInflater;

    public ImageAdapter(Context context, List<BannerItem> bannerItems)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Padding has to happen before genViews, which inflates one view per padded entry;
        // swapping these two lines would leave viewlist built from a null list.
        this.bannerItems = setBannerItems(bannerItems);
        viewlist = genViews();
    }

    // 条目过少时重复填充，保证无限轮播时同一个View不会同时出现在多个位置
    private ArrayList<BannerItem> setBannerItems(List<BannerItem> bannerItems)
    {
        // Example: one entry A becomes [A, A, A] and two entries A, B become [A, B, A, B]; three
        // or more are copied as they are. A null or empty list gives an empty result, so getCount
        // returns 0.
        ArrayList<BannerItem> result = new ArrayList<BannerItem>();
        if(bannerItems != null && bannerItems.size() > 0)
        {
            if(bannerItems.size() == 1)
            {
                result.addAll(bannerItems);
                result.addAll(bannerItems);
                result.addAll(bannerItems);
            }
            else if(bannerItems.size() == 2)
            {
                result.addAll(bannerItems);
                result.addAll(bannerItems);
            }
            else
            {
                result.addAll(bannerItems);
            }
        }
        return result;
    }

    /**
     * Views are inflated without a parent so they start detached; instantiateItem adds them to the
     * pager container. The loop variable only sets how many views are made.
     */
    private ArrayList<ImageView> genViews()
    {
        ArrayList<ImageView> views = new ArrayList<ImageView>();
        for(BannerItem item : bannerItems)
        {
            ImageView imageView = (ImageView)mInflater.inflate(R.layout.lay_item_banner_image, null);
            views.add(imageView);
        }
        return views;
    }

    @Override
    public int getCount()
    {
        // The huge count makes the pager appear endless. instantiateItem reduces each position
        // modulo the view count. Without views there are no pages.
        return viewlist.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the ImageView itself as the page key, so identity comparison is
        // enough to match a page to its view.
        return view == object;
    }

    /**
     * Views are deliberately left in the container; because a view serves many positions,
     * instantiateItem detaches it from any parent before adding it again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Reduces the pager position to an index into both lists; for example, with 3 views
        // position 7 gives 1. The correction below only matters for a negative position.
        int i = position % viewlist.size();
        if(i < 0)
        i += viewlist.size();
        final ImageView view = viewlist.get(i);
        // The same view may still be attached for an earlier position, and adding a child that
        // already has a parent throws, so it is removed first.
        ViewParent vp = view.getParent();
        if (vp != null)
        {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(view);
        }
        container.addView(view);

        final BannerItem bannerItem = bannerItems.get(i);
        // Entries without src show the bundled default banner drawable instead of loading an
        // image.
        if(bannerItem.src != null)
        {
            ImageLoader.getInstance().displayImage(bannerItem.src, view, CustomImageLoaderConfig.getListDisplayImageOptions());
        }
        else
        {
            view.setImageResource(R.drawable.icon_hp_banner);
        }
        // The listener captures the reduced index rather than the pager position, so the href
        // lookup always stays within bannerItems.
        final int finalPosition = i;
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When getAccount returns false, the banner link is not opened. Instead the user
                // goes to gesture verification if a pattern is saved and
                // LockPatternUtils.needGesture is set, and to login otherwise.
                if(!AccountUtils.getAccount(AppContext.getContext()))
                {
                    Intent intent = new Intent();
                    Class<?> activityClass = null;
                    // 判断是否手势开启,导入页面
                    if(AppContext.getContext().getLockPatternUtils().savedPatternExists() && LockPatternUtils.needGesture)
                    {
                        activityClass = GestureVerifyActivity.class;
                    }
                    else
                    {
                        activityClass = LoginActivity.class;
                    }
                    intent.setClass(context, activityClass);
                    context.startActivity(intent);
                }
                else
                {
                    // Opens the entry's href in WebViewActivity with the main-tab title and
                    // sharing enabled.
                    String webHref = bannerItems.get(finalPosition).href;
                    Intent intent = new Intent();
                    intent.setClass(context, WebViewActivity.class);
                    intent.putExtra("web_title", context.getText(R.string.tab_main));
                    intent.putExtra("web_share", true);
                    intent.putExtra("web_url", webHref);
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }
}

/*
 * Shows a swipeable guide of three full-screen images, one per page, built on demand by an inner
 * PagerAdapter. Only the last page shows an enter button. Clicking it sends an app-start log,
 * stores "first_use" as true and opens MainTabActivity, then finishes this activity. InitActivity
 * reads that same flag, so once the button is pressed, later launches skip this guide.
 */
package cn.evralin.qianbaikuai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.log.BeginAppLogDao;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

/**
 * 描述：引导页
 *
 */
public class GuidePageActivity extends BaseActivity {
    private static final String TAG = "GuidePageActivity";

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the ViewPager with id page, which initUI looks up next.
        setContentView(R.layout.lay_act_guide_page);
        initUI();
    }

    private void initUI(){
        mViewPager = (ViewPager) findViewById(R.id.page);
        GuidePagerAdapter mAdapter = new GuidePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // All three callbacks are empty, so page changes trigger nothing here and the enter
        // button's visibility is fixed by instantiateItem alone.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    class GuidePagerAdapter extends PagerAdapter {

        /**
         * The order of this array is the page order and its length is the page count, so adding a
         * drawable adds a page, and the enter button moves to the new last entry.
         */
        private int[] pageImage = new int[]{
                R.drawable.icon_guide_1,
                R.drawable.icon_guide_2,
                R.drawable.icon_guide_3
        };

        public GuidePagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return pageImage.length;
        }

        /**
         * Builds one page for the ViewPager and returns the page view itself as the key object,
         * which isViewFromObject and destroyItem rely on.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent, then attached below with MATCH_PARENT for both width and
            // height.
            View view = getLayoutInflater().inflate(R.layout.lay_item_guide_page,null);
            ImageView mImageView = (ImageView) view.findViewById(R.id.image);
            mImageView.setImageResource(pageImage[position]);
            ImageView enter = (ImageView) view.findViewById(R.id.enter);
            // The listener is attached on every page, but only the last page ever shows the
            // button.
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BeginAppLogDao dao = new BeginAppLogDao(GuidePageActivity.this);
                    dao.getBeginAppLogDao();

                    //标记为非第一次进入
                    SharedPreferencesUtil.putBooleanValue(GuidePageActivity.this, "first_use", true);
                    if(AccountUtils.getAccount(GuidePageActivity.this)){
                        Intent intent = new Intent(GuidePageActivity.this, MainTabActivity.class);
                        startActivity(intent);
                        // Finishing removes the guide from the back stack, so Back from the main
                        // screen does not return here.
                        GuidePageActivity.this.finish();
                    }else{
                        Intent intent = new Intent(GuidePageActivity.this, MainTabActivity.class);
                        startActivity(intent);
                        GuidePageActivity.this.finish();
                    }
                }
            });
            // With three images, only position 2 satisfies 2 == 3 - 1, so pages 0 and 1 hide the
            // button.
            if(position == pageImage.length - 1){
                enter.setVisibility(View.VISIBLE);
            }else{
                enter.setVisibility(View.GONE);
            }
            // PagerAdapter requires the page to be added to the container here; without this the
            // page would never be shown.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be cast and removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because instantiateItem returns the view itself as the
            // key.
            return (view == object);
        }
    }
}

/*
 * Drives automatic banner rotation by sending itself delayed messages. A start or update message
 * advances the pager one page and schedules the next update after MSG_DELAY. A keep-silent message
 * schedules nothing, a break-silent message schedules one update, and a page-changed message
 * resets the page counter. The holder is reached through a weak reference, and messages that
 * arrive after it has been collected are ignored.
 */
package cn.evralin.qianbaikuai.activity.homepage.banner;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;

public class ImageHandler extends Handler
{
    /**
     * 开始轮播。
     */
    public static final int MSG_START_INIT    = 0;
    /**
     * 请求更新显示的View。
     */
    public static final int MSG_UPDATE_IMAGE  = 1;
    /**
     * 请求暂停轮播。
     */
    public static final int MSG_KEEP_SILENT   = 2;
    /**
     * 请求恢复轮播。
     */
    public static final int MSG_BREAK_SILENT  = 3;
    /**
     * 记录最新的页号，当用户手动滑动时需要记录新页号，否则会使轮播的页面出错。
     * 例如当前如果在第一页，本来准备播放的是第二页，而这时候用户滑动到了末页，
     * 则应该播放的是第一页，如果继续按照原来的第二页播放，则逻辑上有问题。
     */
    public static final int MSG_PAGE_CHANGED  = 4;

    // 轮播间隔时间
    public static final long MSG_DELAY = 3000;

    /**
     * Last page index this handler moved to or was told about; it is incremented before each
     * setCurrentItem, so starting from 0 the first start message shows page 1.
     */
    private int currentItem = 0;

    /**
     * Messages are scheduled and cleared on the handler returned by getImageHandler, so the holder
     * should return this instance for pausing and resuming to work.
     */
    public interface PagerHolder
    {
        ViewPager getViewPager();
        ImageHandler getImageHandler();
    }
    // 使用弱引用持有Banner实例，避免内存泄露。
    private WeakReference<PagerHolder> weakReference;

    public ImageHandler(PagerHolder holder)
    {
        this.weakReference = new WeakReference<PagerHolder>(holder);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        PagerHolder holder = weakReference.get();
        if (holder == null)
            return;
        // 清除该组消息，因为该消息已经被处理
        if (holder.getImageHandler().hasMessages(MSG_UPDATE_IMAGE))
            holder.getImageHandler().removeMessages(MSG_UPDATE_IMAGE);

        switch (msg.what)
        {
            case MSG_UPDATE_IMAGE:
            case MSG_START_INIT:
                currentItem++;
                holder.getViewPager().setCurrentItem(currentItem);
                // 准备下次播放
                holder.getImageHandler().sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_KEEP_SILENT:
                // 只要不发送消息就暂停了
                break;
            // Pending updates were already removed above, so resuming never leaves two timers
            // running.
            case MSG_BREAK_SILENT:
                holder.getImageHandler().sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_PAGE_CHANGED:
                // 记录当前的页号，避免播放的时候页面显示不正确。
                currentItem = msg.arg1;
                break;
            default:
                break;
        }
    }
}

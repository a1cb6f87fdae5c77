/*
 * Builds the Universal Image Loader settings: one shared set of display options for list and
 * banner images, and a loader configuration that makes that same set the default.
 * getListDisplayImageOptions creates the options on first call and hands every later caller the
 * same instance, and getDefaultConfig embeds that instance.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Universal Image Loader settings.
 */
public class CustomImageLoaderConfig {
    /**
     * 50 MB, counted in bytes.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    private static DisplayImageOptions listDisplayImageOptions;

    /**
     * For banner and list images: cached in memory and on disk, RGB_565, scaled to the view.
     */
    public static synchronized DisplayImageOptions getListDisplayImageOptions() {
        // The method is synchronized on the class, so two threads making the first call at once
        // still build only one instance.
        if (listDisplayImageOptions == null) {
            listDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return listDisplayImageOptions;
    }

    /**
     * The configuration to pass to ImageLoader.getInstance().init(...) once, at application start.
     */
    public static ImageLoaderConfiguration getDefaultConfig(Context context) {
        // The application context is taken so the configuration holds no activity; LIFO starts the
        // most recently requested images first, and loader threads run two below normal priority.
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(DISK_CACHE_SIZE)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(getListDisplayImageOptions())
                .build();
    }
}

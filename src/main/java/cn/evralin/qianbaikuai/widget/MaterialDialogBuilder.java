/*
 * Preconfigures the MaterialDialog builder with the light theme, a white background, light blue
 * positive and gray negative button colors, so callers only add content and actions.
 */
package cn.evralin.qianbaikuai.widget;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.evralin.qianbaikuai.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Build material dialog
 */
public class MaterialDialogBuilder extends MaterialDialog.Builder {
    public MaterialDialogBuilder(@NonNull Context context) {
        super(context);

        theme(Theme.LIGHT);
        backgroundColorRes(R.color.color_white);
        positiveColorRes(R.color.color_tv_blue_light);
        negativeColorRes(R.color.color_tv_gray);
    }
}

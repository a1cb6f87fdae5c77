package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.evralin.qianbaikuai.network.dao.log.InputLogDao;

/**
 * Gives an EditText a clear button (an "x" at its right end that empties the field) and, when a
 * page is given, sends an input log with opName each time the field loses focus.
 *
 * This takes over the EditText's focus-change and touch listeners.
 */
public class ClearEditTextUtil {

    /**
     * The clear button shows while the field has focus and is not empty.
     */
    public static void ClearEditText(String page, String opName, Context ctx, EditText et) {
        ClearEditText(page, opName, ctx, et, false);
    }

    /**
     * With showWithoutFocus true the clear button shows whenever the field is not empty, focused
     * or not.
     */
    public static void ClearEditText(final String page, final String opName, final Context ctx,
                                     final EditText et, final boolean showWithoutFocus) {
        if (et == null) {
            return;
        }
        final Drawable clearDrawable = ctx.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Sized to the text height so the field does not grow.
        int size = (int) (et.getTextSize() * 1.2f);
        clearDrawable.setBounds(0, 0, size, size);
        // A right drawable from the layout comes back whenever the clear button is hidden.
        final Drawable layoutRight = et.getCompoundDrawables()[2];

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon(et, clearDrawable, layoutRight, showWithoutFocus);
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearIcon(et, clearDrawable, layoutRight, showWithoutFocus);
                if (!hasFocus && page != null) {
                    new InputLogDao(ctx).getInputLog(page, opName);
                }
            }
        });

        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (et.getCompoundDrawables()[2] != clearDrawable || event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A tap on the icon empties the field.
                int iconLeft = et.getWidth() - et.getPaddingRight() - clearDrawable.getBounds().width();
                if (event.getX() >= iconLeft) {
                    et.setText("");
                    return true;
                }
                return false;
            }
        });

        updateClearIcon(et, clearDrawable, layoutRight, showWithoutFocus);
    }

    /**
     * Keeps the left, top and bottom compound drawables as they are.
     */
    private static void updateClearIcon(EditText et, Drawable clearDrawable, Drawable layoutRight,
                                        boolean showWithoutFocus) {
        boolean visible = et.isEnabled() && et.length() > 0 && (showWithoutFocus || et.hasFocus());
        Drawable[] drawables = et.getCompoundDrawables();
        Drawable right = visible ? clearDrawable : layoutRight;
        if (drawables[2] != right) {
            et.setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }
}

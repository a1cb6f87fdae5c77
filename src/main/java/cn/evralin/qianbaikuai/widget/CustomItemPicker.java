/*
 * Builds picker dialogs anchored at the bottom of the screen from the wheel widget: a one-wheel
 * list picker and a three-level province/city/district picker driven by an Area tree. Both inflate
 * a layout and size the window to the screen width and the view's measured height. Both show the
 * dialog only for an Activity that is not finishing. On the OK button, each passes the choice to
 * the caller's listener and records a select log through SelectLogDao. The address picker keeps
 * its state in the caller's selectionIds array, which the wheel listeners rewrite as the user
 * scrolls; getAddressForShow turns that array into display text and initIndex seeds it from the
 * first entries of the tree.
 */
package cn.evralin.qianbaikuai.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.network.dao.log.SelectLogDao;
import cn.evralin.qianbaikuai.vo.config.Area;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;

import java.util.List;

/*
 * 自定义列表选择器
 * */
public class CustomItemPicker {
    public static final String TAG = CustomItemPicker.class.getSimpleName();



    /**
     * index receives the caller's selectionIds array, which holds item ids rather than wheel
     * positions, and text receives the joined province, city and district names.
     */
    public interface DialogListener {
        public void OnItemSelected(int[] index, String text);
    }

    /**
     * Shows a one-wheel picker over items with selectionId preselected, and returns without
     * building anything when items is null or empty. The listener is called only from the OK
     * button; page and opName are used only for the select log.
     */
    public static void createCustomMenuDialog(final String page,final  String opName,final Context context, List<SelectableItem> items, int selectionId,
            final WheelView.OnWheelViewListener listener) {
        if (items == null || items.size() == 0) {
            return;
        }
        LinearLayout dailogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.lay_dialog_picker, null);
        TextView selectOk = (TextView) dailogView.findViewById(R.id.select_ok);
        final WheelView wva = (WheelView) dailogView.findViewById(R.id.wv);
        // With offset 1, the OK handler reports getOffset() as the index when it falls back to the
        // default item.
        wva.setOffset(1);
        wva.setItems(items);
        wva.setSeletionId(selectionId);
        wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, SelectableItem item) {
            }
        });
        final Dialog customDialog = new Dialog(context, R.style.CustomDialog_Menu);
        WindowManager.LayoutParams localLayoutParams = customDialog.getWindow().getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        // Measuring with UNSPECIFIED specs lets the detached view report its natural height, which
        // becomes the window height.
        dailogView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = dailogView.getMeasuredHeight();

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度持平
        localLayoutParams.height = height;
        localLayoutParams.x = 0;
        // Puts the window's top where it makes the window end at the screen bottom; for example, a
        // 1920-pixel-high display and a 600-pixel view give y = 1320.
        localLayoutParams.y = d.getHeight() - height;
        customDialog.getWindow().setAttributes(localLayoutParams);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(dailogView);

        selectOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // When the wheel reports index 0 or less and has a default item, that item is
                    // reported with getOffset() as its index; otherwise the current index and item
                    // are passed.
                    if (wva.getSeletedIndex()<=0&&wva.getDefaultItem()!=null) {
                        listener.onSelected(wva.getOffset(), wva.getDefaultItem());

                        // No log is recorded when page is null.
                        if(page!=null){
                            new SelectLogDao(context).getSelectLog(page,opName);
                        }
                    }else {
                        listener.onSelected(wva.getSeletedIndex(), wva.getSeletedItem());

                        if(page!=null){
                            new SelectLogDao(context).getSelectLog(page,opName);
                        }
                    }
                    // The dismiss call sits inside the null check, so with a null listener the OK
                    // button leaves the dialog open.
                    customDialog.dismiss();
                }
            }
        });

        // For a non-Activity context, or an Activity that is finishing, the dialog is built but
        // never shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                customDialog.show();
            }
        }
    }

    /**
     * Builds the three-level address picker, shows it when context is an Activity that is not
     * finishing, and returns it. selectionIds must hold at least three ids (province, city,
     * district), which are used to preselect each wheel and to look up each level's children. The
     * array is then updated in place, so the caller's array carries the final choice.
     */
    public static Dialog createAddressDialog(final String page, final  String opName, final Context context, final Area area, final int selectionIds[], final DialogListener listener) {
        LinearLayout dailogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.lay_dialog_area_picker, null);
        TextView selectOk = (TextView) dailogView.findViewById(R.id.select_ok);
        final WheelView province = (WheelView) dailogView.findViewById(R.id.wv1);
        province.setOffset(1);
        province.setItems(area.data);
        province.setSeletionId(selectionIds[0]);
        final WheelView city = (WheelView) dailogView.findViewById(R.id.wv2);
        city.setOffset(1);
        // The city wheel lists the children of the preselected province, and the district wheel
        // lists the children of the preselected city.
        SelectableItem cityItems = SelectableItem.getChildItemFromId(area.data, selectionIds[0]);
        city.setItems(cityItems.children);
        city.setSeletionId(selectionIds[1]);
        final SelectableItem districtItems = SelectableItem.getChildItemFromId(cityItems.children, selectionIds[1]);
        final WheelView district = (WheelView) dailogView.findViewById(R.id.wv3);
        district.setOffset(1);
        district.setItems(districtItems.children);
        district.setSeletionId(selectionIds[2]);

        province.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, SelectableItem item) {
                // A new province resets the city to that province's first child. When that city
                // has districts, the district resets to its first; otherwise the district wheel
                // and selectionIds[2] keep their previous values.
                selectionIds[0] = item.id;
                SelectableItem cityItems = SelectableItem.getChildItemFromId(area.data, selectionIds[0]);
                selectionIds[1] = cityItems.children.get(0).id;
                city.setItems(cityItems.children);
                city.setSeletionId(selectionIds[1]);

                SelectableItem districts = cityItems.children.get(0);
                if (districts.children.size() > 0) {
                    selectionIds[2] = districts.children.get(0).id;
                    district.setItems(districts.children);
                    district.setSeletionId(selectionIds[2]);
                }
            }
        });

        city.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, SelectableItem item) {
                selectionIds[1] = item.id;
                // The province comes from selectionIds[0], which the province listener keeps
                // current. The district then resets to the new city's first child when that city
                // has any.
                SelectableItem cityItems = SelectableItem.getChildItemFromId(area.data, selectionIds[0]);
                SelectableItem districts = SelectableItem.getChildItemFromId(cityItems.children, selectionIds[1]);
                if (districts.children.size() > 0) {
                    selectionIds[2] = districts.children.get(0).id;
                    district.setItems(districts.children);
                    district.setSeletionId(selectionIds[2]);
                }
            }
        });

        district.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, SelectableItem item) {
                // Only the id is stored here; the district wheel's items are set by the two
                // listeners above.
                selectionIds[2] = item.id;
            }
        });

        final Dialog customDialog = new Dialog(context, R.style.CustomDialog_Menu);
        WindowManager.LayoutParams localLayoutParams = customDialog.getWindow().getAttributes();
        WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        dailogView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = dailogView.getMeasuredHeight();

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度持平
        localLayoutParams.height = height;
        localLayoutParams.x = 0;
        localLayoutParams.y = d.getHeight() - height;
        customDialog.getWindow().setAttributes(localLayoutParams);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(dailogView);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                customDialog.show();
            }
        }

        selectOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is built from the current selectionIds, and the same array goes to
                    // the listener. Unlike the one-wheel picker, the select log is recorded even
                    // when page is null.
                    String result = getAddressForShow(area, selectionIds);
                    Log.e("picker", "result ="+result);
                    listener.OnItemSelected(selectionIds, result);
                    customDialog.dismiss();
                    new SelectLogDao(context).getSelectLog(page,opName);
                }
            }
        });

        return customDialog;

    }

    /**
     * Joins the province, city and district names for the three ids with no separator; for
     * example, names A, B and C give "ABC". Returns "" when area.data is null. When a parent
     * lookup gives null, null is passed to getItemNameFromId as that level's list.
     */
    public static String getAddressForShow(Area area, int selectionIds[]) {
        String province = "";
        String city = "";
        String district = "";
        String result = "";
        if (area.data != null) {
            province = SelectableItem.getItemNameFromId(area.data, selectionIds[0]);
            SelectableItem cityItems = SelectableItem.getChildItemFromId(area.data, selectionIds[0]);
            city = SelectableItem.getItemNameFromId(cityItems != null ? cityItems.children : null, selectionIds[1]);
            SelectableItem districtItems = SelectableItem.getChildItemFromId(cityItems != null ? cityItems.children : null, selectionIds[1]);
            district = SelectableItem.getItemNameFromId(districtItems != null ? districtItems.children : null, selectionIds[2]);
        }
        result = province + city + district;
        return result;
    }

    /**
     * Seeds selectionIds with the first province, that province's first city and that city's first
     * district. A null or empty area sets all three slots to zero. An empty level below the
     * province leaves the deeper slots unchanged; for example, a first province without children
     * sets only slot 0.
     */
    public static void initIndex(Area area, int[] selectionIds) {
        if (area != null && area.data != null && area.data.size() > 0) {
            SelectableItem province = area.data.get(0);
            selectionIds[0] = province.id;
            if (province.children != null && province.children.size() > 0) {
                SelectableItem city = province.children.get(0);
                selectionIds[1] = city.id;
                if (city.children != null && city.children.size() > 0) {
                    selectionIds[2] = city.children.get(0).id;
                }
            }
        } else {
            selectionIds[0] = 0;
            selectionIds[1] = 0;
            selectionIds[2] = 0;
        }
    }
}

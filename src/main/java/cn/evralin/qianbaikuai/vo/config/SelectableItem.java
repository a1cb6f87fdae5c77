/*
 * One option in a picker, optionally with nested child options, plus static lookups that map
 * between ids and display names over a list of items. Id 0 (DEFAULT_ID) marks an unselected value:
 * the id lookups treat it specially, and getItemIdFromString returns it when no name matches.
 */
package cn.evralin.qianbaikuai.vo.config;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;

import java.util.List;

public class SelectableItem {
    public static final int DEFAULT_ID = 0;
    public int id;
    public String name;
    public List<SelectableItem> children;

    public SelectableItem(){
    }

    public SelectableItem(int id,String name,List<SelectableItem> children){
        this.id = id;
        this.name = name;
        this.children = children;
    }

    /**
     * Display name used by the name-based lookups and by getItemNameFromId; a subclass can
     * override it to change what is shown and matched.
     */
    public String getNameForShow() {
        return name;
    }

    /**
     * Returns the display name of the first item with the given id, or null when none matches or
     * items is null.
     */
    public static String getItemNameFromId(List<? extends SelectableItem> items,int id){
        String name = null;
        if (items != null){
            for (SelectableItem item : items) {
                if (item.id == id){
                    name = item.getNameForShow();
                    break;
                }
            }
        }

        // For DEFAULT_ID the found name is replaced by the localized hint string, even if an item
        // with id 0 exists; this needs AppContext to hold a context.
        if (id == DEFAULT_ID){
            name = AppContext.getContext().getResources().getString(R.string.str_default_selectable_hint);
        }

        return name;
    }

    /**
     * Returns the id of the first item whose display name equals name, else DEFAULT_ID. A null
     * name never matches, and every item scanned must have a non-null display name.
     */
    public static int getItemIdFromString(List<? extends SelectableItem> items,String name){
        int id = DEFAULT_ID;
        if (items != null){
            for (SelectableItem item : items) {
                if (item.getNameForShow().equals(name)){
                    id = item.id;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Returns the first item with the given id, or null when none matches.
     */
    public static SelectableItem getChildItemFromId(List<? extends SelectableItem> items, int id){
        SelectableItem item = null;
        if (items != null) {
            for (SelectableItem currItem : items) {
                if (currItem.id == id) {
                    item = currItem;
                    break;
                }
            }
        }

        // DEFAULT_ID overrides the search: it yields the first item as a default choice, or null
        // for a null or empty list.
        if (id == DEFAULT_ID) {
            if (items != null && items.size() > 0) {
                item = items.get(0);
            }else {
                item = null;
            }
        }
        return item;
    }


    /**
     * Returns the first item whose display name equals name, or null when nothing matches; unlike
     * the id lookup there is no DEFAULT_ID fallback.
     */
    public static SelectableItem getChildItemFromName(List<? extends SelectableItem> items, String name){
        SelectableItem item = null;
        if (items != null) {
            for (SelectableItem currItem : items) {
                if (currItem.getNameForShow().equals(name)) {
                    item = currItem;
                    break;
                }
            }
        }

        return item;
    }

    @Override
    public String toString() {
        return "SelectableItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", children=" + children +
                '}';
    }
}

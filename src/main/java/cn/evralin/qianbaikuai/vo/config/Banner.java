/*
 * Holds the scrolling banner payload: a status code, a version number and the ordered list of
 * BannerItem entries to show.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.ArrayList;

/**
 * 滚动banner数据封装
 *
 */
public class Banner {
    public int status;
    public ArrayList<BannerItem> data;
    public long version;


    @Override
    public String toString() {
        return "Banner{" +
                "status=" + status +
                ", data=" + data +
                ", version=" + version +
                '}';
    }
}

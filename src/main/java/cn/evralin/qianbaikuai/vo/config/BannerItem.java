/*
 * Describes one banner slide: image source, link target and href, a type, a login-required flag
 * and a location.
 */
package cn.evralin.qianbaikuai.vo.config;

import cn.evralin.qianbaikuai.vo.BaseVO;

/**
 * 滚动Banner中Item的数据封装
 */
public class BannerItem extends BaseVO {
    public String src;
    public String target;
    public String href;
    public String type;
    public int needLogin;
    public String location;

    @Override
    public boolean equals(Object o) {
        // Two items count as equal when their src strings match, so every other field is ignored;
        // this.src must be non-null here or the comparison throws.
        if (o != null && o instanceof  BannerItem){
            BannerItem item = (BannerItem) o;
            return this.src.equals(item.src);
        }else {
            // Null or non-BannerItem arguments fall back to BaseVO's equality.
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return "BannerItem{" +
                "src='" + src + '\'' +
                ", target='" + target + '\'' +
                ", href='" + href + '\'' +
                ", type='" + type + '\'' +
                ", needLogin=" + needLogin +
                ", location='" + location + '\'' +
                '}';
    }
}

/*
 * Plain data holder for one step of a borrow's progress: update time, description and status
 * title, with a field-by-field toString.
 */
package cn.evralin.qianbaikuai.activity.homepage.progress;

public class BorrowProgressInfo
{
    // 更新时间
    public long time;
    // 描述
    public String content;
    // 当前状态名称
    public String title;

    @Override
    public String toString() {
        return "BorrowProgressInfo{" +
                "time=" + time +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}

/*
 * Plain data holder for one message: title, content and two timestamps.
 */
package cn.evralin.qianbaikuai.activity.mine.message;

public class Message{

	public String title;
	public String content;
	public long addTime;
	public long updateTime;
}

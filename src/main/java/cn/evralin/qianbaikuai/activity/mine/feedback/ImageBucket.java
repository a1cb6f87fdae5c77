/*
 * Groups image items under one bucket name, together with a count.
 */
package cn.evralin.qianbaikuai.activity.mine.feedback;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
    public List<ImageItem> imageList;
}

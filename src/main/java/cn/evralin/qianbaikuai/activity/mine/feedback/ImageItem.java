/*
 * Serializable record of one image's id, thumbnail path, full path and a selection flag that
 * starts false.
 */
package cn.evralin.qianbaikuai.activity.mine.feedback;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}

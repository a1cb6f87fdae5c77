package cn.evralin.qianbaikuai.vo;

import cn.evralin.qianbaikuai.utils.JsonTool;

/**
 * Base of the value objects read from and written to JSON. It has no fields, so Gson sees only
 * those of the subclass; toString prints the class name and the object's JSON.
 */
public class BaseVO {

    @Override
    public String toString() {
        return getClass().getSimpleName() + JsonTool.toJson(this);
    }
}

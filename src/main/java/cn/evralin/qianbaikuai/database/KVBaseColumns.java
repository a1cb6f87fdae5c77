/*
 * Shared column names for key-value tables, adding key and value to the standard _id column.
 */
package cn.evralin.qianbaikuai.database;

import android.provider.BaseColumns;

public class KVBaseColumns implements BaseColumns {

    public static final String KEY = "key";

    public static final String VALUE = "value";
}

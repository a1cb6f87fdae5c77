/*
 * Describes the key-value user table: its name, its content URI under the provider's authority,
 * and the statement that creates it.
 */
package cn.evralin.qianbaikuai.database;

import android.net.Uri;

public class UserInfoTable {
    public static final String TABLE_NAME = "tb_user";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PennyContentProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * The UNIQUE key column allows one row per key, and IF NOT EXISTS lets the statement run again
     * on an existing database without failing.
     */
    public static String getCreateSQL() {
        String createString = TABLE_NAME + "( _id INTEGER PRIMARY KEY,"
                + "key TEXT UNIQUE,"
                + "value TEXT"
                + ");";
        return "CREATE TABLE IF NOT EXISTS " + createString;
    }

    public static class Columns extends KVBaseColumns {

    }
}

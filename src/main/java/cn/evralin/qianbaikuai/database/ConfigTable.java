/*
 * Describes the key-value configuration table: its name, its content URI under the provider
 * authority, and a CREATE statement with a UNIQUE key column. The provider's insert for this table
 * looks up the key and updates the matching row instead of adding a new one.
 */
package cn.evralin.qianbaikuai.database;

import android.net.Uri;

public class ConfigTable {

    public static final String TABLE_NAME = "tb_config";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PennyContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static class Columns extends KVBaseColumns {


    }

    public static String getCreateSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append(TABLE_NAME).append("( ");
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY,");
        sb.append(Columns.KEY).append(" TEXT UNIQUE,");
        sb.append(Columns.VALUE).append(" TEXT );");

        return "CREATE TABLE IF NOT EXISTS " + sb.toString();
    }

}

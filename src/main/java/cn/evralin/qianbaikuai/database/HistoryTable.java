/*
 * Defines the history table: its name, its content URI and a CREATE statement with a unique text
 * history id, text content and a timestamp. The provider registers TABLE_NAME as a URI path, and
 * PennyDatabaseHelper runs getCreateSQL when the database file is first created.
 */
package cn.evralin.qianbaikuai.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class HistoryTable {

    public static final String TABLE_NAME = "tb_history";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PennyContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static class Columns implements BaseColumns {


        public static final String HISTORY_ID = "history_id";


        public static final String HISTORY_CONTENT = "history_content";


        public static final String HISTORY_TIMESTAMP = "history_timestamp";
    }

    public static String getCreateSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append(TABLE_NAME).append("( ");
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY,");
        sb.append(Columns.HISTORY_ID).append(" TEXT UNIQUE,");
        sb.append(Columns.HISTORY_CONTENT).append(" TEXT ,");
        // SQLite gives a column declared LONG numeric affinity, so whole-number timestamps are
        // stored as integers.
        sb.append(Columns.HISTORY_TIMESTAMP).append(" LONG );");
        return "CREATE TABLE IF NOT EXISTS " + sb.toString();
    }

}

/*
 * Defines the messages table: its name, its provider content URI and a CREATE statement with a
 * unique text message id, text content and a timestamp.
 */
package cn.evralin.qianbaikuai.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessageTable {

    public static final String TABLE_NAME = "tb_messages";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PennyContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static class Columns implements BaseColumns {


        public static final String MESSAGE_ID = "message_id";


        public static final String MESSAGE_CONTENT = "message_content";


        public static final String MESSAGE_TIMESTAMP = "message_timestamp";
    }

    public static String getCreateSQL() {
        StringBuilder sb = new StringBuilder();
        // The statement is the table name plus a column list, prefixed with CREATE TABLE IF NOT
        // EXISTS, so running it on an existing database changes nothing.
        sb.append(TABLE_NAME).append("( ");
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY,");
        sb.append(Columns.MESSAGE_ID).append(" TEXT UNIQUE,");
        sb.append(Columns.MESSAGE_CONTENT).append(" TEXT ,");
        sb.append(Columns.MESSAGE_TIMESTAMP).append(" LONG );");
        return "CREATE TABLE IF NOT EXISTS " + sb.toString();
    }

}

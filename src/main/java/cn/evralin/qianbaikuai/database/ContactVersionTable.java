/*
 * Defines the table that holds one version string per contact id, along with its content URI and
 * its CREATE statement.
 */
package cn.evralin.qianbaikuai.database;

import android.net.Uri;

public class ContactVersionTable {
    public static final String TABLE_NAME = "tb_contactVersion";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PennyContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static class Columns extends KVBaseColumns {
        public static final String CONTACT_ID = "contact_id";

        public static final String VERSION = "version";
    }

    public static String getCreateSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append(TABLE_NAME).append("( ");
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY,");
        // UNIQUE on contact_id makes a second plain insert for the same contact fail; the provider
        // inserts this table without the key-value upsert, so that insert returns a null URI.
        sb.append(Columns.CONTACT_ID).append(" INTEGER UNIQUE,");
        sb.append(Columns.VERSION).append(" TEXT );");
        return "CREATE TABLE IF NOT EXISTS " + sb.toString();
    }
}

/*
 * Opens one SQLite database file per account, named by putting the account UID in front of
 * penny.db, and builds all five tables when that file is first created.
 */
package cn.evralin.qianbaikuai.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.evralin.qianbaikuai.utils.LogUtil;

public class PennyDatabaseHelper extends SQLiteOpenHelper{

    private static String DB_NAME = "penny.db";
    private static final int DB_VERSION = 1;

    private final String TAG = getClass().getSimpleName();

    public PennyDatabaseHelper(Context context,String accountUID) {
        // For example, UID 1001 gives the file 1001penny.db.
        super(context, accountUID + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MessageTable.getCreateSQL());
        db.execSQL(HistoryTable.getCreateSQL());
        db.execSQL(ConfigTable.getCreateSQL());
        db.execSQL(UserInfoTable.getCreateSQL());
        db.execSQL(ContactVersionTable.getCreateSQL());
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB_VERSION is 1 and onUpgrade only logs. Raising the version therefore leaves existing
        // tables as they are, and a table added to onCreate appears only in database files created
        // afterward.
        LogUtil.d(TAG, "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

}

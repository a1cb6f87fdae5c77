/*
 * Keeps one PennyDatabaseHelper per user id for the life of the process, creating each helper on
 * first request with the application context.
 */
package cn.evralin.qianbaikuai.database;

import cn.evralin.qianbaikuai.AppContext;

import java.util.HashMap;

public class PennyDatabaseOperator {
    private static final String DEFAULT_DB_NAME_PREFIX = "";

    // 按用户 uid 缓存数据库帮助类
    public static HashMap<String, PennyDatabaseHelper> mSocialDatabaseHelperMap = new HashMap<String, PennyDatabaseHelper>();

    /**
     * Synchronized so that two threads asking for the same uid cannot both miss the map and create
     * two helpers; a null uid shares the entry stored under the empty-string key.
     */
    public static synchronized PennyDatabaseHelper getDBHelper(String uid) {
        if (uid == null) {
            uid = "";
        }
        PennyDatabaseHelper databaseHelper = mSocialDatabaseHelperMap.get(uid);
        if (databaseHelper == null) {
            databaseHelper = new PennyDatabaseHelper(AppContext.getContext(),
                    uid);
            mSocialDatabaseHelperMap.put(uid, databaseHelper);
        }
        return databaseHelper;
    }
}

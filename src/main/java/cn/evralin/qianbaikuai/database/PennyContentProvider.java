/*
 * Exposes the five app tables through one content provider. Each table name is a URI path under
 * AUTHORITY and maps to a code that picks the table in query, insert, bulkInsert, delete and
 * update. Every operation opens the database returned for the account UID that AccountUtils gives
 * at that moment. The config and user-info tables are key-value stores where insert updates a row
 * with the same key; the other tables take plain inserts. Writes notify observers of the request
 * URI, and query cursors watch that URI.
 */
package cn.evralin.qianbaikuai.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cn.evralin.qianbaikuai.account.AccountUtils;

public class PennyContentProvider extends ContentProvider {

    public static final String AUTHORITY = "cn.evralin.qianbaikuai.provider";
    /**
     * The codes only need to be distinct. Only whole-table paths are registered, so a URI with a
     * row id appended, like the one insert returns, has no match and is rejected.
     */
    private static final int MESSAGE_ALL = 3000;
    private static final int HISTORY_ALL = 4000;
    private static final int CONFIG_ALL = 5000;
    private static final int USER_ALL = 6000;
    private static final int VERSION_ALL = 7000;
    public static final String TAG = PennyContentProvider.class.getSimpleName();
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, MessageTable.TABLE_NAME, MESSAGE_ALL);
        sUriMatcher.addURI(AUTHORITY, HistoryTable.TABLE_NAME, HISTORY_ALL);
        sUriMatcher.addURI(AUTHORITY, ConfigTable.TABLE_NAME, CONFIG_ALL);
        sUriMatcher.addURI(AUTHORITY, UserInfoTable.TABLE_NAME, USER_ALL);
        sUriMatcher.addURI(AUTHORITY, ContactVersionTable.TABLE_NAME, VERSION_ALL);
    }

    /**
     * Looks up the helper for the current account UID on every call instead of keeping a database
     * open, so an account change takes effect on the next operation.
     */
    private SQLiteDatabase getReadableDatabase() {
        String uid = AccountUtils.getAccountUID(getContext());
        return PennyDatabaseOperator.getDBHelper(uid).getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        String uid = AccountUtils.getAccountUID(getContext());
        return PennyDatabaseOperator.getDBHelper(uid).getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Opens nothing here; a database is opened on the first operation.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        int matchResult = sUriMatcher.match(uri);

        String groupBy = null;
        String having = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (matchResult) {
            case MESSAGE_ALL:
                qb.setTables(MessageTable.TABLE_NAME);
                break;
            case HISTORY_ALL:
                qb.setTables(HistoryTable.TABLE_NAME);
                break;
            case CONFIG_ALL:
                qb.setTables(ConfigTable.TABLE_NAME);
                break;
            case USER_ALL:
                qb.setTables(UserInfoTable.TABLE_NAME);
                break;
            case VERSION_ALL:
                qb.setTables(ContactVersionTable.TABLE_NAME);
                break;
            default:
                // Unrecognized URIs, including ones with a row id appended, throw rather than
                // return null.
                throw new UnsupportedOperationException("unkown uri:" + uri.toString());
        }
        cursor = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        if (cursor != null) {
            // Registering the request URI lets this cursor's observers hear the notifyChange calls
            // that writes make on the same URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // newUri stays null when nothing was stored. SQLiteDatabase.insert returns -1, for example
        // on a UNIQUE conflict, and insertOrUpdateOneKeyValue returns 0 when its update changed no
        // row. Only a positive id notifies observers and produces uri/rowId.
        Uri newUri = null;
        long rowId;
        switch (sUriMatcher.match(uri)) {
            case MESSAGE_ALL: {
                rowId = getWritableDatabase().insert(MessageTable.TABLE_NAME, null, values);
            }
            break;
            case HISTORY_ALL: {
                rowId = getWritableDatabase().insert(HistoryTable.TABLE_NAME, null, values);
            }
            break;
            case CONFIG_ALL: {
                SQLiteDatabase db = getWritableDatabase();
                // Config and user info go through the key-value upsert, so a repeated key updates
                // its existing row instead of adding another.
                rowId = insertOrUpdateOneKeyValue(db, ConfigTable.TABLE_NAME, values);
            }
            break;
            case USER_ALL: {
                SQLiteDatabase db = getWritableDatabase();
                rowId = insertOrUpdateOneKeyValue(db, UserInfoTable.TABLE_NAME, values);
            }
            break;
            case VERSION_ALL: {
                rowId = getWritableDatabase().insert(ContactVersionTable.TABLE_NAME, null, values);
            }
            break;
            default:
                throw new UnsupportedOperationException("unkown uri:" + uri.toString());
        }
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            newUri = ContentUris.withAppendedId(uri, rowId);
        }

        return newUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db;
        switch (sUriMatcher.match(uri)) {
            case CONFIG_ALL: {
                db = getWritableDatabase();
                bulkInsertOrUpdateKeyValue(db, ConfigTable.TABLE_NAME, values);
                break;
            }
            case USER_ALL: {
                db = getWritableDatabase();
                bulkInsertOrUpdateKeyValue(db, UserInfoTable.TABLE_NAME, values);
                break;
            }
            default: {
                throw new UnsupportedOperationException("unkown uri:" + uri.toString());
            }
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return values.length;
    }

    /**
     * Queries for a row with the same key. If one exists, the whole ContentValues is applied as an
     * update and that row's _id is returned, or 0 if no row changed. Otherwise a new row is
     * inserted and its id, or -1, is returned. For example, with key "theme" already at _id 4, a
     * new value for it returns 4.
     */
    private long insertOrUpdateOneKeyValue(SQLiteDatabase db, String tName, ContentValues value) {
        long resultId;
        String key = value.getAsString(KVBaseColumns.KEY);
        String where = KVBaseColumns.KEY + "=?";
        String[] selectionArgs = {key};
        Cursor c = db.query(tName, null, where, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            resultId = db.update(tName, value, where, selectionArgs) > 0 ? c.getLong(c.getColumnIndex(KVBaseColumns._ID)) : 0;
        } else {
            resultId = db.insert(tName, null, value);
        }
        // The cursor is closed only after _id has been read from it, because update returns a row
        // count, not an id.
        c.close();
        return resultId;

    }

    private void bulkInsertOrUpdateKeyValue(SQLiteDatabase db, String tName, ContentValues[] values) {
        // The transaction makes the batch all-or-nothing: endTransaction commits only if
        // setTransactionSuccessful was reached, so an exception on any row rolls back the earlier
        // rows too.
        db.beginTransaction();
        try {
            for (int i = 0, l = values.length; i < l; i++) {
                insertOrUpdateOneKeyValue(db, tName, values[i]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // selection and selectionArgs go straight to SQLiteDatabase.delete, where a null selection
        // deletes every row of the table. Observers are notified only when at least one row was
        // removed.
        SQLiteDatabase db = getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case MESSAGE_ALL: {
                String table = MessageTable.TABLE_NAME;
                count = db.delete(table, selection, selectionArgs);
            }
            break;
            case HISTORY_ALL: {
                String table = HistoryTable.TABLE_NAME;
                count = db.delete(table, selection, selectionArgs);
            }
            break;
            case CONFIG_ALL: {
                String table = ConfigTable.TABLE_NAME;
                count = db.delete(table, selection, selectionArgs);
            }
            break;
            case USER_ALL: {
                String table = UserInfoTable.TABLE_NAME;
                count = db.delete(table, selection, selectionArgs);
            }
            break;
            case VERSION_ALL: {
                String table = ContactVersionTable.TABLE_NAME;
                count = db.delete(table, selection, selectionArgs);
            }
            break;
            default:
                throw new UnsupportedOperationException("unkown uri:" + uri.toString());
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Applies values to the rows that match selection with no upsert logic, even for the
        // key-value tables. Observers are notified only when a row changed.
        SQLiteDatabase db = getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case MESSAGE_ALL: {
                String table = MessageTable.TABLE_NAME;
                count = db.update(table, values, selection, selectionArgs);
            }
            break;
            case HISTORY_ALL: {
                String table = HistoryTable.TABLE_NAME;
                count = db.update(table, values, selection, selectionArgs);
            }
            break;
            case CONFIG_ALL: {
                String table = ConfigTable.TABLE_NAME;
                count = db.update(table, values, selection, selectionArgs);
            }
            break;
            case USER_ALL: {
                String table = UserInfoTable.TABLE_NAME;
                count = db.update(table, values, selection, selectionArgs);
            }
            break;
            case VERSION_ALL: {
                String table = ContactVersionTable.TABLE_NAME;
                count = db.update(table, values, selection, selectionArgs);
            }
            break;
            default:
                throw new UnsupportedOperationException("unkown uri:" + uri.toString());
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

}

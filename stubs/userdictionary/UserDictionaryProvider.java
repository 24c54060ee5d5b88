package userdictionary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the system's user dictionary provider (android.provider.UserDictionary), which the
 * Robolectric host lacks: its words table over SQLite, with real queries and inserts. The tests
 * and the keyboard start register it under UserDictionary.AUTHORITY.
 */
public class UserDictionaryProvider extends ContentProvider {

    private static final String WORDS = "words";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "user_dict.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER,"
                        + " locale TEXT, appid INTEGER, shortcut TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The URI is used only for change notification, so a URI naming a single word by id is not
     * narrowed to that row, unlike the platform provider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(WORDS, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(WORDS, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(WORDS, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(WORDS, values, selection, selectionArgs);
    }

    /**
     * Gives the directory type for every URI, where the platform provider returns the single-item
     * type for a word-id URI.
     */
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.google.userword";
    }
}

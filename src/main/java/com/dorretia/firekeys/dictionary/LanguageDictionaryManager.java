/*
 * Keeps one word list per language. Each language has a table in a shared SQLite database, filled
 * from a zipped comma-separated asset when the table is missing, and a popularity-ordered
 * in-memory list of WordData that a background thread reads from that table. Managers are cached
 * by the first two characters of the locale string. The word limit and the database-search switch
 * are static settings read from default shared preferences. getSuggestedWords scores the in-memory
 * list against a typed word by edit distance, tops up small result sets with a prefix query
 * through loadWordsFromDb, and returns candidates grouped by distance, then by popularity.
 */
package com.dorretia.firekeys.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorretia.R;
import com.dorretia.firekeys.tools.LoggerManager;
import com.dorretia.firekeys.tools.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.FactoryConfigurationError;

public class LanguageDictionaryManager extends SQLiteOpenHelper {

    private static final String TAG = "LanguageDictionaryManager";
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "Language.db";
    private static final String WORD_COLUMN = "word";
    private static final String POPULARITY_COLUMN = "popularity";
    /**
     * Upper bound on words held in memory per language, parsed from the words_count_to_fetch
     * preference. It stays zero until startLoading or reloadIfNeeded sets it, and while it is zero
     * loadWords keeps no rows.
     */
    private static int WORDS_TO_HANDLE = 0;
    /**
     * When true, getSuggestedWords skips the extra prefix query against the table. It is static,
     * so every manager shares it, and the constructor and reloadIfNeeded overwrite it.
     */
    private static boolean DISABLE_DATABASE_SEARCH = false;

    private static String[] ALL_COLUMNS = { WORD_COLUMN, POPULARITY_COLUMN };

    private final Context appContext;
    private final Locale mLocale;

    /**
     * Keyed by the first two characters of locale.toString(), so regional variants of one language
     * share a manager.
     */
    private static ConcurrentHashMap<String, LanguageDictionaryManager> INSTANCES = new ConcurrentHashMap<String, LanguageDictionaryManager>();
    /**
     * Null means not loaded. loadWords puts an empty placeholder here at once and swaps in the
     * full list when its thread finishes, so readers copy the reference before iterating.
     */
    private ArrayList<WordData> wordsData;
    /**
     * True while onTableCreate's insert transaction is open; getSuggestedWords makes no database
     * lookups during that time.
     */
    private boolean loading = false;

    /**
     * Dynamic-programming matrix for getLevenshteinDistance, sized for prefixes of up to 255
     * characters plus row and column zero; it is static and reused by every call.
     */
    public static int[][] d = new int[256][256];

    /**
     * Every language uses the same DB_NAME and DB_VERSION, so all managers share one database
     * file; the constructor does not open it.
     */
    public LanguageDictionaryManager(Context context, Locale locale) {
        super(context, DB_NAME, null, DB_VERSION);
        mLocale = locale;
        appContext = context.getApplicationContext();

        DISABLE_DATABASE_SEARCH = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_database_search", false);
    }

    /**
     * The first locale seen for a two-character key fixes that manager's table; for example, en_GB
     * reuses a manager built for en_US. A locale string shorter than two characters makes
     * substring throw.
     */
    public static synchronized LanguageDictionaryManager getInstance(Context context, Locale locale) {
        String lan = locale.toString().substring(0, 2);
        LanguageDictionaryManager result = INSTANCES.get(lan);
        if (result == null) {
            result = new LanguageDictionaryManager(context, locale);
            INSTANCES.put(lan, result);
        }
        return result;
    }

    /**
     * Dropping wordsData makes the next loadWords or getSuggestedWords reload from the database.
     * Runs on the calling thread, so a reload that follows finds the lists dropped.
     */
    public static void clear() {
        // close() releases the open database, so the next getReadableDatabase reopens it and
        // onOpen runs again.
        for (LanguageDictionaryManager manager : INSTANCES.values()) {
            LoggerManager.getInstance(manager.appContext).log(TAG, manager.getTableName() + " clear");
            manager.wordsData = null;
            manager.close();
        }
    }

    /**
     * Each entry costs a count query and may open the database, which can create a missing table
     * through onOpen.
     */
    public static HashMap<String, Integer> getCurrentDictionariesCount() {
        HashMap<String, Integer> res = new HashMap<String, Integer>();
        for (String lan : INSTANCES.keySet()) {
            final LanguageDictionaryManager manager = INSTANCES.get(lan);
            res.put(lan, manager.getWordsCount());
        }
        return res;
    }

    /**
     * Sets the limit first, then loads every given locale on one new thread. loadWords starts a
     * further thread per language, so this returns before any list is filled. A non-numeric
     * preference value makes parseInt throw here.
     */
    public static void startLoading(final Context context, final Locale... locales) {
        final Context appContext = context.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String wordsCount = sp.getString("words_count_to_fetch", context.getString(R.string.words_fetch_50000));
        WORDS_TO_HANDLE = Integer.parseInt(wordsCount);

        new Thread() {
            @Override
            public void run() {
                for (Locale locale : locales) {
                    getInstance(appContext, locale).loadWords();
                }
            }
        }.start();
    }

    /**
     * Acts only when the limit preference has changed. For example, going from 50000 to 100000
     * drops every cached list, but only the locales passed here reload at once; the others reload
     * on their next getSuggestedWords call.
     */
    public static void reloadIfNeeded(final Context context, final Locale... locales) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String wordsCount = sp.getString("words_count_to_fetch", context.getString(R.string.words_fetch_50000));
        int wordsToHandle = Integer.parseInt(wordsCount);
        if (wordsToHandle != WORDS_TO_HANDLE) {
            WORDS_TO_HANDLE = wordsToHandle;
            new Thread() {
                @Override
                public void run() {
                    clear();

                    for (Locale locale : locales) {
                        getInstance(context.getApplicationContext(), locale).loadWords();
                    }
                }
            }.start();
        }

        // The search switch is refreshed on every call, whether or not a reload starts.
        DISABLE_DATABASE_SEARCH = sp.getBoolean("disable_database_search", false);
    }

    /**
     * A query on a missing table fails when it is compiled, even with a clause that matches no
     * rows, so any exception is read as the table being absent.
     */
    public boolean doesTblExist(SQLiteDatabase db, String tblName) {
        Cursor cursor = null;
        try {
            final String sql = "SELECT * FROM " + tblName + " WHERE 1=0";
            cursor = db.rawQuery(sql, null);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Query errors are logged and give 0. getReadableDatabase is called outside the try, so a
     * failure to open the database propagates to the caller.
     */
    public int getWordsCount() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + getTableName(), null);
            cursor.moveToFirst();
            final int res = cursor.getInt(0);
            LoggerManager.getInstance(appContext).log(TAG, getTableName() + ":getWordsCount " + res);
            return res;
        } catch (Exception ex) {
            Log.e(TAG, "error ", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Tables are created per language when the database opens, not in onCreate. The first manager
     * for a new language adds its table the first time it opens the shared file, on whichever
     * thread asked for the database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        final String tableName = getTableName();
        if (!doesTblExist(db, tableName)) {
            onTableCreate(db, tableName);
        }
    }

    /**
     * Imports the first zip entry of the language's asset. Each comma ends a word, and words get
     * falling popularity in file order. Text after the final comma is never inserted.
     */
    private void onTableCreate(SQLiteDatabase db, String tableName) throws FactoryConfigurationError {
        // onUpgrade rebuilds other languages' tables too; only this manager's own fills wordsData.
        final boolean own = tableName.equals(getTableName());
        if (own) {
            // The own list is set to empty at once, so suggestions see an empty list rather than
            // null while the import runs.
            wordsData = new ArrayList<WordData>();
        }
        LoggerManager.getInstance(appContext).log(TAG, getTableName() + ": database init started");

        db.execSQL("create table " + tableName + "(word text, popularity long)");

        ArrayList<WordData> words = new ArrayList<WordData>();

        InputStream dataStream = null;
        try {
            // getTableName maps language "in" to "in_lan", and that table's asset is lang/id.zip.
            if (tableName.equals("in_lan")) {
                dataStream = appContext.getAssets().open("lang/id.zip");
            } else {
                dataStream = appContext.getAssets().open("lang/" + tableName + ".zip");
            }

            // All inserts share one transaction, which is committed in the finally block.
            db.beginTransaction();
            loading = true;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(dataStream, Utils.BUFFER_SIZE_8K));
            int size = 0;
            // Every insert reuses this prefix: the word goes inside double quotes, and the buffer
            // is cut back to initLength after each row.
            StringBuilder query = new StringBuilder("insert into " + tableName + " (word, popularity) values (\"");
            int initLength = query.length();
            if (zis.getNextEntry() != null) {
                Reader reader = new InputStreamReader(zis);
                char[] buf = new char[4096];
                int count = 0;
                int start = 0;
                String prev = null;
                // Reads in 4096-character chunks. A word cut by a chunk boundary is carried in
                // prev and joined to the text before the next comma.
                while ((count = reader.read(buf)) != -1) {
                    for (int i = 0; i < count; ++i) {
                        if (buf[i] == ',') {
                            String word = String.valueOf(buf, start, i - start);
                            if (prev != null) {
                                word = prev + word;
                                prev = null;
                            }

                            if (size % 10000 == 0) {
                                LoggerManager.getInstance(appContext).log(TAG, tableName + " loading:" + size + " words");
                            }

                            // The first word gets 1000000, the second 999999 and so on, so
                            // ordering by popularity descending reproduces file order.
                            int popularity = 1000000 - size;
                            query.append(word).append("\",").append(popularity).append(")");
                            db.execSQL(query.toString());
                            query.setLength(initLength);

                            // The list is published in steps so suggestions can start before the
                            // import ends. With a limit of 50000, a copy of words 0–24999 is
                            // published when word 25000 arrives, the growing list itself at word
                            // 50000, and the list again at end of file.
                            if (size < WORDS_TO_HANDLE) {
                                if (own && size == (WORDS_TO_HANDLE / 2)) {
                                    wordsData = new ArrayList<WordData>(words);
                                }

                                WordData next = new WordData();
                                next.word = word.toCharArray();
                                next.popularity = popularity;
                                words.add(next);
                            } else if (own && size == WORDS_TO_HANDLE) {
                                wordsData = words;
                            }

                            size++;
                            start = i + 1;
                        }
                    }

                    // Characters after the last comma in this chunk become the carried prefix.
                    if (start < count) {
                        prev = String.valueOf(buf, start, count - start);
                    }

                    // The next read refills buf from index 0.
                    start = 0;
                }
                reader.close();

                // Covers files with fewer words than the limit, where the step at the limit is
                // never reached.
                if (own) {
                    wordsData = words;
                }
            }
        } catch (Exception ex) {
            // Errors are logged, not rethrown, so the table keeps the rows inserted before the
            // failure.
            Log.i(TAG, tableName + "init error", ex);
            LoggerManager.getInstance(appContext).log(TAG, tableName + ": onTableCreate problems : " + ex.getMessage());
        } finally {
            Utils.safeClose(dataStream);
            // The transaction is committed even after an exception, so rows inserted before a
            // failure are kept. Only the one begun here is ended: onUpgrade runs inside its own.
            if (loading && db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                LoggerManager.getInstance(appContext).log(TAG, tableName + ": onTableCreate problems - no transaction");
            }

            loading = false;
        }

        LoggerManager.getInstance(appContext).log(TAG, tableName + ": database init finished");
    }

    /**
     * Uses the language code, cut at an underscore if it has one. For example, German gives "de"
     * and language "in" gives "in_lan".
     */
    private String getTableName() {
        String language = mLocale.getLanguage();
        if (language.contains("_")) {
            language = language.substring(0, language.indexOf("_"));
        }

        if (language.equals("in")) {
            language = language + "_lan";
        }
        return language;
    }

    /**
     * Left empty because onOpen creates tables on demand per language.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Drops every table with a two-character name and re-imports it from its asset. A longer name
     * such as in_lan is neither dropped nor rebuilt. SQLite errors end the loop and are logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = null;
        try {
            cursor = db.query("sqlite_master", new String[] { "name" }, "type = 'table'", null, null, null, null);
            ArrayList<String> databaseNames = new ArrayList<String>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String tableName = cursor.getString(0);
                // The length test also leaves out system tables such as android_metadata.
                if (tableName.length() == 2) {
                    databaseNames.add(tableName);
                }
                cursor.moveToNext();
            }
            for (String tableName : databaseNames) {
                Log.i(TAG, "drop " + tableName);
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
                onTableCreate(db, tableName);
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, "onUpgrade", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the null check guards this. The empty placeholder set first stops later calls from
     * starting another reader until clear() drops it. A new thread reads up to WORDS_TO_HANDLE
     * rows by popularity descending. If an error occurs, the rows read so far are still published.
     */
    private void loadWords() {
        if (wordsData == null) {
            wordsData = new ArrayList<WordData>();
            new Thread() {
                @Override
                public void run() {
                    ArrayList<WordData> words = new ArrayList<WordData>();

                    LoggerManager.getInstance(appContext).log(TAG, getTableName() + ":words loading started");
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase db = LanguageDictionaryManager.this.getReadableDatabase();
                        cursor = db.query(getTableName(), ALL_COLUMNS, null, null, null, null, POPULARITY_COLUMN + " desc");
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast() && words.size() < WORDS_TO_HANDLE) {
                            WordData next = new WordData();
                            next.actualWord = cursor.getString(0);

                            String lcWord = next.actualWord.toLowerCase();
                            // The lower-cased form is used for matching, and the original is kept
                            // only when it differs. For example, "Paris" gives word "paris" with
                            // actualWord "Paris", while "table" leaves actualWord null.
                            if (lcWord.equals(next.actualWord)) {
                                next.actualWord = null;
                            }

                            next.word = lcWord.toCharArray();
                            next.popularity = cursor.getInt(1);
                            words.add(next);
                            cursor.moveToNext();
                        }

                    } catch (Exception ex) {
                        LoggerManager.getInstance(appContext).log(TAG, getTableName() + ":getWordsData error", ex.getLocalizedMessage());
                        Log.e(TAG, getTableName() + ":getWordsData", ex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    LoggerManager.getInstance(appContext).log(TAG, getTableName() + ":words loading finished, size:" + words.size());
                    wordsData = words;
                }
            }.start();
        }
    }

    public synchronized void updateWordPopularity(WordData wordData) {
    }

    /**
     * Ranks candidates first by edit distance and then by popularity. Only words whose first
     * letter equals the typed one are scored, so w must be non-empty once any candidate is
     * compared.
     */
    public ArrayList<WordData> getSuggestedWords(String w) {
        // Works on a local reference, so a reload that replaces wordsData does not change the list
        // mid-scan. When nothing is loaded yet, a load starts in the background and this call
        // scans an empty list.
        ArrayList<WordData> wdCache = wordsData;
        if (wdCache == null) {
            wdCache = new ArrayList<WordData>();
            loadWords();
        }

        ArrayList<WordData> result = new ArrayList<WordData>();
        char[] wc = w.toLowerCase().toCharArray();
        // The allowed distance grows with length. A 4-letter word accepts distances 0–1, and a
        // 10-letter word accepts 0–3.
        int desiredDistance = (wc.length / 5) + 2;
        // One bucket per accepted distance, indexed by the distance itself.
        ArrayList<WordData>[] dataByDistances = new ArrayList[desiredDistance];

        for (int i = 0; i < desiredDistance; i++) {
            dataByDistances[i] = new ArrayList<WordData>();
        }

        int sum = 0;
        for (WordData wd : wdCache) {
            if (wd.word[0] == wc[0]) {
                int distance = getLevenshteinDistance(wd.word, wc);
                if (distance < desiredDistance) {
                    dataByDistances[distance].add(wd);
                    sum++;
                }
            }
        }

        // The database top-up runs only when nothing is importing, search is enabled, there are
        // fewer than 100 matches, and the list is either complete up to the limit or empty. A
        // half-published list skips it, and so does a language whose table holds fewer words than
        // the limit.
        if (!loading && !DISABLE_DATABASE_SEARCH && sum < 100
                && (wdCache.size() == WORDS_TO_HANDLE || wdCache.size() == 0)) {
            // Matches found so far are passed as the ignore list, so loadWordsFromDb skips them.
            ArrayList<WordData> words = new ArrayList<WordData>(sum);
            for (ArrayList<WordData> wordData : dataByDistances) {
                words.addAll(wordData);
            }

            for (WordData wd : loadWordsFromDb(words, w)) {
                if (wd.word[0] == wc[0]) {
                    int distance = getLevenshteinDistance(wd.word, wc);
                    if (distance < desiredDistance) {
                        dataByDistances[distance].add(wd);
                    }
                }
            }
        }

        // Buckets are appended from distance 0 upward, and each one is added whole. For example,
        // 90 words at distance 0 and 30 at distance 1 return 120 words, and the bucket for
        // distance 2 is skipped.
        for (int i = 0; i < dataByDistances.length; i++) {
            Collections.sort(dataByDistances[i], new Comparator<WordData>() {
                @Override
                public int compare(WordData w1, WordData w2) {
                    return w2.popularity == w1.popularity ? 0 : (w2.popularity > w1.popularity ? 1 : -1);
                }
            });
            result.addAll(dataByDistances[i]);
            if (result.size() > 100) {
                break;
            }
        }

        return result;
    }

    /**
     * Runs a LIKE prefix query and returns up to 10 rows, in popularity order, that are not
     * already in ignore; skipped rows do not count toward the 10. Only SQLiteException is caught.
     */
    private ArrayList<WordData> loadWordsFromDb(ArrayList<WordData> ignore, String w) {
        ArrayList<WordData> result = new ArrayList<WordData>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(getTableName(), ALL_COLUMNS, WORD_COLUMN + " like ?", new String[] { w + "%" }, null, null, POPULARITY_COLUMN + " desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && result.size() < 10) {
                WordData next = new WordData();
                next.actualWord = cursor.getString(0);
                String lcWord = next.actualWord.toLowerCase();
                // equality is by the lower-case word, so it must be set before the lookup
                next.word = lcWord.toCharArray();

                if (!(ignore.contains(next))) {
                    if (lcWord.equals(next.actualWord)) {
                        next.actualWord = null;
                    }

                    next.popularity = cursor.getInt(1);
                    result.add(next);
                }
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, getTableName() + ":loadWordsFromDb", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Edit distance where insertion, deletion and substitution each cost 1. d[i][j] holds the
     * distance between the first i characters of s and the first j of t. For example, "kitten"
     * against "sitting" gives 3. Lengths are capped at 255 so they fit the matrix.
     */
    public static int getLevenshteinDistance(char[] s, char[] t) {
        int n = s.length; // length of s
        if (n > 255) {
            n = 255;
        }
        int m = t.length; // length of t
        if (m > 255) {
            m = 255;
        }

        if (m < n) {
            n = m;
        }

        int i; // iterates through s
        int j; // iterates through t
        char s_i; // ith character of s
        char t_j; // jth character of t
        int cost; // cost

        // Turning an empty prefix into a prefix of length k takes k edits.
        for (i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (i = 1; i <= n; i++) {
            s_i = s[i - 1];
            for (j = 1; j <= m; j++) {
                t_j = t[j - 1];
                if (s_i == t_j) {
                    cost = 0;
                } else {
                    cost = 1;
                }
                // The three terms are deletion, insertion, and match or substitution.
                d[i][j] = min(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost);
            }
        }

        return d[n][m];
    }

    private static int min(int a, int b, int c) {
        int mi;

        mi = a;
        if (b < mi) {
            mi = b;
        }
        if (c < mi) {
            mi = c;
        }
        return mi;
    }
}

/*
 * Keeps a local SQLite store of merchants and categories in a file on external storage, and merges
 * a second SQLite file at the temp path into it. mergeMerchantChanges and mergeCategoryChanges
 * first call prepareDatabase, which opens the main file or creates it by copying the temp file.
 * They then ATTACH the temp file and rewrite the tables inside one transaction. A merchant merge
 * ends by rebuilding the merchants table in display order, so that a row's rowid is its position
 * in the list; merchantSections and the merchants and merchant queries depend on that. Every read
 * calls open(false) to reuse or reopen the single shared SQLiteDatabase handle, and turns any
 * exception into a generic error from the error manager.
 */
package com.cyvofen.android.sdk.managers.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantSection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extends RBSBaseManager for executeAsync, executeOnMain and failOnMain, which the listener-based
 * queries use; all methods of one instance share the one handle in database.
 */
public class RBSDatabaseManager extends RBSBaseManager {

    /**
     * Absolute path of the main database file; open reads this file, or creates it when absent.
     */
    private String dbPath;
    /**
     * Second database file that the merge methods attach as their source, and that prepareDatabase
     * copies when the main file is missing.
     */
    private String dbTempPath;
    private RennozoErrorManager errorManager;
    /**
     * Single handle used by every query; null until the first open, and replaced by a new one
     * whenever open runs with force or finds it closed.
     */
    private SQLiteDatabase database;

    public RBSDatabaseManager(RennozoErrorManager errorManager)
    {
        super();

        this.errorManager = errorManager;
        // Both files sit directly in the external storage root, e.g. with a root of /sdcard the
        // main file is /sdcard/merchants.sqlite3.
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        this.dbPath = String.format("%s/%s", sdPath, "merchants.sqlite3");
        this.dbTempPath = String.format("%s/%s", sdPath, "merchants_temp.sqlite3");
    }

    public void deleteDatabase()
    {
        // Removes the main and temp files when they exist; the result of each delete is ignored
        // and the database handle is not touched.
        File DbFile = new File(dbPath);
        if (DbFile.exists())
        {
            DbFile.delete();
        }
        DbFile = new File(dbTempPath);
        if (DbFile.exists())
        {
            DbFile.delete();
        }
    }

    public String getDbPath(){
        return  dbPath;
    }

    public String getDbTempPath(){
        return  dbTempPath;
    }

    /**
     * Returns early only when a handle exists, is open and force is false; with no handle, a
     * closed handle or force set, it closes any open handle and opens the main file again.
     */
    public void open(boolean force) {
        if (database != null) {
            if (database.isOpen()) {
                if (force) {
                    database.close();
                } else {
                    return;
                }
            }
        }
        File file = new File(dbPath);
        // With a null cursor factory this creates an empty file when none exists, so reads against
        // a fresh file fail on missing tables.
        database = SQLiteDatabase.openOrCreateDatabase(file,null);
        System.out.println("DB opened: " + database.isOpen());
    }

    /**
     * Merges merchant rows from the temp file into the main file, then rebuilds the table in sort
     * order. Any failing step ends the transaction without marking it successful, which rolls back
     * the whole merge, and then throws a generic RennozoException.
     */
    public void mergeMerchantChanges() throws RennozoException {
        prepareDatabase();
        // SQLite refuses ATTACH inside a transaction, so the temp file is attached before
        // beginTransaction and detached only after endTransaction.
        database.execSQL("ATTACH DATABASE ? AS merchant_temp", new String[]{dbTempPath});
        database.beginTransaction();
            if (isTableExists(database,"merchants")) {
                try { // for the upgrade from the old DB which didn't have the field
                    // ALTER TABLE fails when the column already exists, so with the empty catch
                    // these statements add the column only to tables that lack it.
                    database.execSQL("ALTER TABLE merchants ADD COLUMN cashback_type TEXT");
                } catch (Exception e) {
                }
                try { // for the upgrade from the old DB which didn't have the field
                    database.execSQL("ALTER TABLE merchants ADD COLUMN cashback_varies TEXT");
                } catch (Exception e) {
                }
                try {
                    // Rows match by name, the primary key: a merchant in both files keeps only the
                    // temp copy, and merchants only in the main file survive. Deleting first keeps
                    // stale column values out of the insert that follows.
                    database.execSQL("DELETE FROM merchants WHERE name in (SELECT name FROM merchant_temp.merchants)");
                } catch (Exception e) {
                    database.endTransaction();
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
                try {
                    // OR REPLACE also resolves clashes on the UNIQUE id column, e.g. a main row
                    // named 'A' with id 7 is dropped when the temp file brings 'B' with id 7.
                    database.execSQL("INSERT OR REPLACE INTO merchants(name, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions) SELECT name, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions FROM merchant_temp.merchants");
                } catch (Exception e) {
                    database.endTransaction();
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
                try {
                    // Inactive merchants are removed here; the same delete runs again below for
                    // both branches.
                    database.execSQL("DELETE FROM merchants WHERE merchants.status != 'active'");

                } catch (Exception e) {
                    database.endTransaction();
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
            } else {
                try {
                    // First merge into a main file without the table: the schema is created to
                    // match the columns copied from merchant_temp.merchants.
                    database.execSQL("CREATE TABLE merchants (name TEXT PRIMARY KEY, url TEXT, logo_url TEXT, country_codes TEXT, status TEXT, featured TEXT, id INTEGER UNIQUE, cashback_high REAL, cashback_type TEXT, cashback_varies BOOLEAN, offers_count INTEGER, android_tracking BOOLEAN, description TEXT, terms_and_conditions TEXT)");
                } catch (Exception e) {
                    database.endTransaction();
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
                try {
                    database.execSQL("INSERT OR REPLACE INTO merchants(name, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions) SELECT name, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions FROM merchant_temp.merchants");
                } catch (Exception e) {
                    database.endTransaction();
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
            }
            try {
                // Names that are empty or a single space are dropped before sorting.
                database.execSQL("DELETE from merchants where name = '' or name = ' '");

                database.execSQL("DELETE FROM merchants WHERE merchants.status != 'active'");

                // The table is rebuilt, not sorted in place. sorted_merchants declares rowid as
                // INTEGER PRIMARY KEY, so rows get rowid 1, 2, 3 and so on in insertion order, and
                // the ORDER BY of the insert becomes the list order used by every rowid-based
                // query.
                database.execSQL("DROP TABLE IF EXISTS sorted_merchants");
                database.execSQL("CREATE TABLE sorted_merchants (rowid INTEGER PRIMARY KEY, name TEXT, sortname TEXT, url TEXT, logo_url TEXT, country_codes TEXT, status TEXT, featured TEXT, id INTEGER, cashback_high REAL, cashback_type TEXT, cashback_varies BOOLEAN, offers_count INTEGER, android_tracking BOOLEAN, description TEXT, terms_and_conditions TEXT)");

                // A table created by the branch above lacks sortname, while one left by an earlier
                // rebuild already has it, so the failure is ignored.
                try { // for the upgrade from the old DB which didn't have the field
                    database.execSQL("ALTER TABLE merchants ADD COLUMN sortname TEXT");
                } catch (Exception e) { }
                // sortname is the name with leading punctuation stripped, e.g. '!Bang' gives
                // 'Bang' and '(RED) Store' gives 'RED) Store', so symbols do not decide the
                // position.
                database.execSQL("UPDATE merchants SET sortname=ltrim(name,'()!@#$%^&*-+=_[]{}\\|~`,.<>/?;:\')");
                // Names whose sortname starts with A to Z come first (the CASE gives 0) and all
                // others after (1); each group is ordered by upper-cased sortname with Android's
                // LOCALIZED collator. Example: 'apple', 'Zoo' and '7 Days' get rowid 1, 2, 3.
                // DISTINCT drops rows that are identical in every copied column.
                database.execSQL("INSERT INTO sorted_merchants(name, sortname, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions) SELECT DISTINCT name, sortname, url, logo_url, country_codes, status, featured, id, cashback_high, cashback_type, cashback_varies, offers_count, android_tracking, description, terms_and_conditions FROM merchants WHERE status='active' ORDER BY CASE WHEN upper(substr(sortname,1,1)) NOT IN ('A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z') THEN 1 ELSE 0 END, upper(sortname) COLLATE LOCALIZED");
                // The old table is dropped only after the copy has succeeded, and the sorted copy
                // then takes its name.
                database.execSQL("DROP TABLE merchants");
                database.execSQL("ALTER TABLE sorted_merchants RENAME TO merchants");

            } catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
        // Marking success before endTransaction is what commits; the endTransaction calls in the
        // catch blocks above run without it and roll back.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("DETACH merchant_temp");
    }

    /**
     * Merges categories and their merchant links from the temp file in one transaction, with the
     * same attach, rollback-on-error and detach order as mergeMerchantChanges.
     */
    public void mergeCategoryChanges() throws RennozoException {
        prepareDatabase();
        database.execSQL("ATTACH DATABASE ? AS category_temp", new String[]{dbTempPath});
        database.beginTransaction();
        if (isTableExists(database, "categories")) {
            try {
                // Categories match by name and are replaced; OR REPLACE also overwrites any
                // remaining row with the same id.
                database.execSQL("DELETE FROM categories WHERE name in (SELECT name FROM category_temp.categories)");
                database.execSQL("INSERT OR REPLACE INTO categories (id, name, parent_id) SELECT id, name, parent_id FROM category_temp.categories");

            } catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
        } else {
            try {
                database.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY UNIQUE, name, parent_id INTEGER)");
            } catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
            try {
                database.execSQL("INSERT OR REPLACE INTO categories (id, name, parent_id) SELECT id, name, parent_id FROM category_temp.categories");
            } catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
        }
        if (isTableExists(database, "categories_merchants")) {

            try {
                // Links are not merged: the whole table is cleared and reloaded from the temp
                // file, so a link missing there disappears.
                database.execSQL("DELETE FROM categories_merchants");
                database.execSQL("INSERT OR REPLACE INTO categories_merchants (category_id, merchant_id) SELECT category_id, merchant_id FROM category_temp.categories_merchants");
            } catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
        } else {
            try {
                // The table has no keys, so duplicate pairs from the source are kept as they are.
                database.execSQL("CREATE TABLE categories_merchants (category_id INTEGER, merchant_id INTEGER)");
                database.execSQL("INSERT OR REPLACE INTO categories_merchants (category_id, merchant_id) SELECT category_id, merchant_id FROM category_temp.categories_merchants");
            }catch (Exception e) {
                database.endTransaction();
                throw errorManager.createException(RBSErrorType.Generic.getCode());
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("DETACH category_temp");
    }


    /**
     * Makes sure database is open before a merge. With no handle yet, it opens the main file if
     * present. Otherwise it copies the temp file to the main path byte for byte, so the merge that
     * follows merges the temp data into an identical copy. With neither file present it throws.
     */
    private void prepareDatabase() throws RennozoException {
        if (database == null) {
            File dbFile = new File(dbPath);
            if (dbFile.exists()) {
                open(true);
            } else {
                File tempDb = new File(dbTempPath);
                if (tempDb.exists()) {
                    try {
                        copy(tempDb, dbFile);
                    } catch (IOException e) {
                        throw errorManager.createException(RBSErrorType.Generic.getCode());
                    }
                    open(true);
                } else {
                    throw errorManager.createException(RBSErrorType.Generic.getCode());
                }
            }
        } else {
            if (!database.isOpen()) {
                open(true);
            }
        }
        // Final guard: any path that still leaves the handle null or closed reopens it.
        if (database == null || !database.isOpen()) {
            open(true);
        }
    }


    /**
     * Reports whether sqlite_master lists a table with that name; a null or closed handle gives
     * false. The name goes straight into the SQL text, and only the literals 'merchants',
     * 'categories' and 'categories_merchants' are passed here.
     */
    private boolean isTableExists(SQLiteDatabase db,String tableName) {
        boolean isExist = false;
        if (db == null || !db.isOpen()) {
            return isExist;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+tableName+"'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                isExist = true;
                cursor.close();
            }
            else{
                cursor.close();
            }
        }

        return isExist;
    }

    /**
     * Copies the whole file with FileChannel.transferTo, from byte 0 for inChannel.size() bytes,
     * overwriting dst.
     */
    private void copy (File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    // ----------------------------------------------------------------------------------
    // MERCHANTS

    public long getMerchantCount() {
        // Counts all merchant rows synchronously on the caller's thread; unlike the listener
        // methods, it lets exceptions such as a missing table propagate.
        open(false);
        String query = "select count(*) from merchants";
        SQLiteStatement statement = database.compileStatement(query);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    private boolean hasSortName()
    {
        // Checks the result's column list rather than a value, so it works on an empty table as
        // well. Any exception, such as a missing merchants table, gives false, and
        // merchantSections then groups by name.
        boolean hasSortName = false;
        try {
            Cursor cursor = database.rawQuery("select * from merchants LIMIT 0,1", new String[]{});
            cursor.moveToFirst();

            if (cursor.getColumnIndex("sortname") != -1)
                hasSortName = true;
            cursor.close();
        } catch (Exception e) {

        }
        return hasSortName;
    }

    /**
     * Builds index sections synchronously and calls the listener directly. Each section holds a
     * title, the number of merchants before it (its anchor) and its own count. The anchor lines up
     * with rowid paging because the rebuilt table numbers rows from 1 in this order.
     */
    public void merchantSections(final String categoryId, final Listener<List<RBSMerchantSection>> listener) {

        try {
            open(false);

            List<RBSMerchantSection> sections =  new ArrayList<>();
            Pattern pattern = Pattern.compile("[0-9]");
            RBSMerchantSection numberSection = null;
            RBSMerchantSection spaces = null;

            int anchor = 0;
            String by = "name";
            if (this.hasSortName())
                by = "sortname";

            // Groups by the upper-cased first character of sortname or name; the groups come out
            // ordered by rowid, following the order mergeMerchantChanges stored.
            String query = "select UPPER(substr("+by+",1,1)) as alpha, count(name) as count from merchants group by UPPER(substr("+by+",1,1)) order by rowID";
            String[] args = new String[]{};

            if (categoryId != null)
            {
                // With a category, only merchants linked to it through categories_merchants are
                // counted, so anchors become positions within that category, which matches the
                // OFFSET paging of the category merchants method.
                query = "select UPPER(substr("+by+",1,1)) as alpha, count(name) as count from merchants, categories_merchants where merchants.id=categories_merchants.merchant_id and categories_merchants.category_id=? group by UPPER(substr("+by+",1,1)) order by rowID";
                args = new String[]{categoryId.toString()};
            }
            Cursor cursor = database.rawQuery(query, args);
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {

                String title = cursor.getString(0);
                Integer count = cursor.getInt(1);

                String firstLetter = "";
                if (title != null && title.length() > 0)
                    firstLetter = title.substring(0,1).toUpperCase();

                // Null, empty or space titles fold into one ' ' section, placed in the list where
                // the first such group appears.
                if (title == null || title.length() == 0 || firstLetter.equals(" ")) {

                    if (spaces == null) {

                        spaces = new RBSMerchantSection(" ", anchor);
                        sections.add(spaces);
                    }
                    spaces.setCount(spaces.getCount() + count);
                    anchor += count;

                } else if (pattern.matcher(firstLetter).matches()) {

                    // All digit groups merge into one '#' section whose anchor is the position of
                    // the first digit group; it is not added here but appended after the loop.
                    if (numberSection == null)
                    {
                        numberSection = new RBSMerchantSection("#", anchor);
                    }
                    numberSection.setCount(numberSection.getCount() + count);
                    anchor += count;

                } else {

                    // Any other first character, letter or symbol, gets its own section. Example:
                    // groups A(3), B(2), 7(4) give A with anchor 0 and count 3, B with anchor 3
                    // and count 2, and # with anchor 5 and count 4 at the end.
                    RBSMerchantSection section = new RBSMerchantSection(firstLetter, anchor);

                    section.setCount(count);
                    anchor += count;
                    sections.add(section);
                }

                cursor.moveToNext();
            }

            // Move numbers to the end of the list
            if (numberSection != null)
                sections.add(numberSection);

            cursor.close();
            listener.onSuccess(sections);

        } catch (Exception e) {
            // Any failure, including a missing table, reaches the listener as a generic error and
            // is not thrown.
            listener.onFailure(errorManager.createException(RBSErrorType.Generic.getCode()));
        }
    }

    /**
     * Pages through all merchants in stored order inside executeAsync. A null anchor starts at the
     * first row; otherwise the page holds rows with rowid greater than anchor, e.g. anchor 3 and
     * maxCount 20 give rows 4 to 23. A null maxCount throws inside the try and is reported as a
     * failure.
     */
    public void merchants(final Integer anchor, final Integer maxCount, final Listener<List<RBSMerchant>> listener) {

        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    open(false);

                    List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
                    Cursor cursor;

                    if (anchor == null)
                    {
                        String query = "SELECT * FROM merchants ORDER BY rowid LIMIT ?";
                        cursor = database.rawQuery(query, new String[]{maxCount.toString()});

                    } else {

                        String query = "SELECT * FROM merchants WHERE rowid > ? ORDER BY rowid LIMIT ?";
                        cursor = database.rawQuery(query, new String[]{anchor.toString(), maxCount.toString()});
                    }

                    cursor.moveToFirst();

                    while (cursor.isAfterLast() == false) {

                        RBSMerchant merchant = merchantFromCursor(cursor);
                        merchants.add(merchant);

                        cursor.moveToNext();
                    }

                    cursor.close();

                    // Results go out through executeOnMain and failures through failOnMain; the
                    // runnable never calls the listener directly.
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(merchants);
                        }
                    });

                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Generic.getCode()));
                }
            }
        });
    }

    /**
     * The same paging limited to one category, but here the anchor is an OFFSET into the joined
     * result rather than a rowid, since rowids within a category are not contiguous. Example:
     * anchor 5 and maxCount 10 return the 6th to 15th linked merchants in rowid order.
     */
    public void merchants(final String categoryId, final Integer anchor, final Integer maxCount, final Listener<List<RBSMerchant>> listener) {

        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    open(false);

                    List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
                    Cursor cursor;

                    if (anchor == null)
                    {
                        String query = "SELECT merchants.* FROM merchants, categories_merchants WHERE merchants.id=categories_merchants.merchant_id AND categories_merchants.category_id=? ORDER BY rowid LIMIT ?";
                        // A null categoryId throws here, and the listener gets the generic
                        // failure.
                        cursor = database.rawQuery(query, new String[]{categoryId.toString(),  maxCount.toString()});

                    } else {

                        String query = "SELECT merchants.* FROM merchants, categories_merchants WHERE merchants.id=categories_merchants.merchant_id AND categories_merchants.category_id=? ORDER BY rowid LIMIT ? OFFSET ?";
                        cursor = database.rawQuery(query, new String[]{categoryId.toString(), maxCount.toString(), anchor.toString()});
                    }

                    cursor.moveToFirst();

                    while (cursor.isAfterLast() == false) {

                        RBSMerchant merchant = merchantFromCursor(cursor);
                        merchants.add(merchant);

                        cursor.moveToNext();
                    }

                    cursor.close();

                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(merchants);
                        }
                    });

                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Generic.getCode()));
                }
            }
        });
    }

    /**
     * Looks up one merchant by its id column; when no row matches, the listener still gets
     * onSuccess, with null.
     */
    public void merchant(final String merchantId, final Listener<RBSMerchant> listener) {

        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    open(false);

                    RBSMerchant merchant = null;

                    String query = "SELECT * FROM merchants WHERE id = ? ORDER BY rowid LIMIT 1";
                    Cursor cursor = database.rawQuery(query, new String[]{merchantId});
                    cursor.moveToFirst();

                    if (cursor.isAfterLast() == false) {

                        merchant = merchantFromCursor(cursor);
                    }

                    // A final copy is needed because the inner Runnable can capture only
                    // effectively final locals, and merchant is assigned twice above.
                    final RBSMerchant merchantFinal = merchant;

                    cursor.close();

                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(merchantFinal);
                        }
                    });

                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Generic.getCode()));
                }
            }
        });
    }


    /**
     * Loads the merchants whose ids are in the list, in stored order rather than list order; ids
     * with no matching row are skipped without error.
     */
    public void merchants(final List<String> merchantIds, final Listener<List<RBSMerchant>> listener) {

        // An empty list is answered at once on the caller's thread, which also means
        // makePlaceholders never gets 0.
        if (merchantIds.size() < 1) {

            listener.onSuccess(new ArrayList<RBSMerchant>());
            return;
        }

        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    open(false);

                    List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();

                    String query = "SELECT * FROM merchants WHERE id IN (" + makePlaceholders(merchantIds.size()) + ") ORDER BY rowid";
                    // Each id binds to one placeholder, so the number of ? marks must equal
                    // merchantIds.size().
                    Cursor cursor = database.rawQuery(query, merchantIds.toArray(new String[merchantIds.size()]));
                    cursor.moveToFirst();

                    while (cursor.isAfterLast() == false) {

                        RBSMerchant merchant = merchantFromCursor(cursor);
                        if (merchant != null)
                            merchants.add(merchant);

                        cursor.moveToNext();
                    }

                    cursor.close();

                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(merchants);
                        }
                    });

                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Generic.getCode()));
                }
            }
        });
    }


    /**
     * Builds the body of the IN list, e.g. 3 gives '?,?,?' with a capacity of 5; len must be at
     * least 1, since 0 would ask for a negative capacity.
     */
    private String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }


    /**
     * Maps the cursor's current row to an RBSMerchant by column name. rowid can be read because
     * the rebuilt table declares it as a real column, which SELECT * returns.
     */
    private RBSMerchant merchantFromCursor(Cursor cursor) {

        RBSMerchant merchant = new RBSMerchant();

        merchant.setRowId(cursor.getInt(cursor.getColumnIndex("rowid")));
        merchant.setId(cursor.getString(cursor.getColumnIndex("id")));
        merchant.setProgramURL(cursor.getString(cursor.getColumnIndex("url")));
        merchant.setLogoURL(cursor.getString(cursor.getColumnIndex("logo_url")));
        merchant.setCashbackHigh(cursor.getDouble(cursor.getColumnIndex("cashback_high")));
        merchant.setDealCount(cursor.getInt(cursor.getColumnIndex("offers_count")));
        merchant.setName(cursor.getString(cursor.getColumnIndex("name")));
        // String.valueOf turns a null value into the text 'null', so a missing flag reads as
        // false; any value containing 'true' counts as tracking.
        merchant.setTracking(String.valueOf(cursor.getString(cursor.getColumnIndex("android_tracking"))).contains("true"));

        merchant.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        merchant.setTermsAndConditions(cursor.getString(cursor.getColumnIndex("terms_and_conditions")));

        try { // for the upgrade from the old DB which didn't have the field
            // getColumnIndex gives -1 for a missing column, and reading index -1 fails, so the
            // catch leaves the field unset.
            merchant.setCashbackType(cursor.getString(cursor.getColumnIndex("cashback_type")));
        } catch (Exception e) {

        }
        try { // for the upgrade from the old DB which didn't have the field
            // A null cashback_varies value also throws at contains, which leaves the flag unset.
            merchant.setCashbackVaries(cursor.getString(cursor.getColumnIndex("cashback_varies")).contains("true"));
        } catch (Exception e) {

        }
        try { // for the upgrade from the old DB which didn't have the field
            merchant.setSortname(cursor.getString(cursor.getColumnIndex("sortname")));
        } catch (Exception e) {
            // Without a sortname column, the name is used as the sortname.
            merchant.setSortname(merchant.getName());
        }
        return merchant;
    }

    // ----------------------------------------------------------------------------------
    // CATEGORIES

    public long getCategoryCount() {
        // Counts only top-level categories, those with a null parent_id, synchronously; errors
        // propagate to the caller.
        open(false);
        String query = "select count(*) from categories where parent_id is null";
        SQLiteStatement statement = database.compileStatement(query);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * Loads top-level categories in table order inside executeAsync; child categories are not read
     * here.
     */
    public void categories(final Listener<List<RBSCategory>> listener) {

        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    open(false);
                    List<RBSCategory> categories = new ArrayList<RBSCategory>();

                    String query = "SELECT * FROM categories WHERE parent_id IS NULL";
                    Cursor cursor = database.rawQuery(query, new String[]{});

                    cursor.moveToFirst();

                    while (cursor.isAfterLast() == false) {
                        RBSCategory category = categoryFromCursor(cursor);
                        categories.add(category);
                        cursor.moveToNext();
                    }

                    cursor.close();

                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(categories);
                        }
                    });
                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Generic.getCode()));
                }
            }
        });
    }

    /**
     * Reads id as text although the column is INTEGER, matching the String categoryId that the
     * merchant queries bind.
     */
    private RBSCategory categoryFromCursor(Cursor cursor) {

        RBSCategory category = new RBSCategory();

        category.setId(cursor.getString(cursor.getColumnIndex("id")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));

        return category;
    }

}

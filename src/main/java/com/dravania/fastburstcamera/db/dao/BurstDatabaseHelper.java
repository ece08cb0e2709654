/*
 * Stores the camera's records of bursts, the pictures in each burst, collages, GIF animations and
 * a key/value property table in SQLite, and turns their rows into Picture, Burst, Collage and
 * GifAnimation objects. The data-access methods each take the instance lock, fetch a database
 * through one of the two retry helpers, run one statement and close the database in a finally
 * block before unlocking; setProperty with a caller's database skips the fetch and close, and
 * findRandomBurstWithPictures only combines other locked calls. Rows are read by column position,
 * so the cursor indexes depend on the column order in the create statements. onUpgrade moves older
 * schemas forward one step at a time and records each step in the property table.
 */
package com.dravania.fastburstcamera.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravania.camera.LO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BurstDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Makes the data-access methods of one instance run one at a time. It must be reentrant
     * because setProperty(String, String) calls setProperty(SQLiteDatabase, ...) while holding it,
     * and onUpgrade calls setProperty when the platform runs it inside the database fetch of an
     * already locked call.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Must equal the highest step handled in onUpgrade; the platform calls onUpgrade on an
     * existing database whose stored version is lower than this number.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "FastBurstCamera";

    private static final String BURST_TABLE_NAME = "burst";

    private static final String BURST_TABLE_ROW_ID = "id";
    private static final String BURST_TABLE_ROW_TIMESTAMP = "timestamp";
    private static final String BURST_TABLE_ROW_REF = "reference";
    private static final String BURST_TABLE_ROW_THUMB = "thumb";

    private static final String PICTURE_TABLE_NAME = "picture";

    private static final String PROPS_TABLE_NAME = "properties";
    private static final String PROPS_TABLE_ROW_KEY = "key";
    private static final String PROPS_TABLE_ROW_VALUE = "value";

    public static final String LAST_WHATS_NEW_SHOWN = "last_whatsnew";
    /**
     * Upgrade step 2 seeds this key with "true".
     */
    public static final String SHOW_WHATS_NEW_KEY = "show_whatsnew";
    /**
     * Holds the last schema step onUpgrade applied, stored as a decimal string such as "6".
     */
    private static final String DB_VERSION_KEY = "db_version";


    private static final String COLLAGE_TABLE_NAME = "collage";
    private static final String COLLAGE_TABLE_ROW_ID = "id";
    private static final String COLLAGE_TABLE_ROW_TIMESTAMP = "timestamp";
    private static final String COLLAGE_TABLE_ROW_THUMB = "thumb";
    private static final String COLLAGE_TABLE_ROW_PATH = "path";

    private static final String GIF_TABLE_NAME = "gif";
    private static final String GIF_TABLE_ROW_ID = "id";
    private static final String GIF_TABLE_ROW_TIMESTAMP = "timestamp";
    private static final String GIF_TABLE_ROW_THUMB = "thumb";
    private static final String GIF_TABLE_ROW_PATH = "path";


    private static final String PICTURE_TABLE_ROW_ID = "id";
    private static final String PICTURE_TABLE_ROW_TIMESTAMP = "timestamp";
    private static final String PICTURE_TABLE_ROW_BURST = "burstid";
    private static final String PICTURE_TABLE_ROW_PATH = "path";


    /**
     * Burst readers take the reference from index 2 and the thumbnail from index 3, so this column
     * order must be kept.
     */
    String burstTableCreate = "create table IF NOT EXISTS " + BURST_TABLE_NAME + " (" +
            BURST_TABLE_ROW_ID + " integer primary key autoincrement not null," +
            BURST_TABLE_ROW_TIMESTAMP + " text," +
            BURST_TABLE_ROW_REF + " integer," +
            BURST_TABLE_ROW_THUMB + " blob);";

    /**
     * key is the primary key, so setProperty's replace keeps exactly one row per key.
     */
    String propsTableCreate = "create table IF NOT EXISTS " + PROPS_TABLE_NAME + " (" +
            PROPS_TABLE_ROW_KEY + " text primary key not null," +
            PROPS_TABLE_ROW_VALUE + " text not null);";

    /**
     * Picture readers use index 0 for id, 1 for timestamp, 2 for burstid and 3 for path, so this
     * column order must be kept.
     */
    String pictureTableCreate = "create table IF NOT EXISTS " + PICTURE_TABLE_NAME + " (" +
            PICTURE_TABLE_ROW_ID + " integer primary key autoincrement not null," +
            PICTURE_TABLE_ROW_TIMESTAMP + " text," +
            PICTURE_TABLE_ROW_BURST + " integer," +
            PICTURE_TABLE_ROW_PATH + " text," +
            "FOREIGN KEY(" + PICTURE_TABLE_ROW_BURST + ") REFERENCES " + BURST_TABLE_NAME + "(" + BURST_TABLE_ROW_ID + ")" +
            ");";

    /**
     * Collage readers use index 2 for path and index 3 for thumb; the version 6 upgrade appends
     * thumb last, which keeps that position on upgraded tables.
     */
    String collageTableCreate = "create table IF NOT EXISTS " + COLLAGE_TABLE_NAME + " (" +
            COLLAGE_TABLE_ROW_ID + " integer primary key autoincrement not null," +
            COLLAGE_TABLE_ROW_TIMESTAMP + " text," +
            COLLAGE_TABLE_ROW_PATH + " text," +
            COLLAGE_TABLE_ROW_THUMB + " blob);";

    /**
     * GIF readers use the same positions as collages: path at index 2, thumb at index 3.
     */
    String gifTableCreate = "create table IF NOT EXISTS " + GIF_TABLE_NAME + " (" +
            GIF_TABLE_ROW_ID + " integer primary key autoincrement not null," +
            GIF_TABLE_ROW_TIMESTAMP + " text," +
            GIF_TABLE_ROW_PATH + " text," +
            GIF_TABLE_ROW_THUMB + " blob);";


    public BurstDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets every current table here, so none of the onUpgrade steps run for it.
        Log.i("insta", "creating database");
        db.execSQL(burstTableCreate);
        db.execSQL(pictureTableCreate);
        db.execSQL(propsTableCreate);
        db.execSQL(collageTableCreate);
        db.execSQL(gifTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks from oldVersion to newVersion inclusive, so the step equal to oldVersion runs
        // again: going from 3 to 6 runs steps 3, 4, 5 and 6. Steps 2 to 4 use IF NOT EXISTS and
        // step 5 catches its ALTER failure, so rerunning one of them does not abort the upgrade.
        for (int version = oldVersion; version <= newVersion; version++) {
            Log.i("insta", "Upgrading database version to " + newVersion + " from " + version);
            if (version == 2) {
                db.execSQL(propsTableCreate);
                // Writes through the db being upgraded rather than opening another handle while
                // the helper is still opening this one.
                setProperty(db, SHOW_WHATS_NEW_KEY, "true");
            }
            if (version == 3) {
                db.execSQL(collageTableCreate);
            }
            if (version == 4) {
                db.execSQL(gifTableCreate);
            }
            if (version == 5) {
                // A failed ALTER, such as on a burst table that already has the reference column,
                // is logged and the loop moves on to the later steps.
                try {
                    db.execSQL("alter table " + BURST_TABLE_NAME + " add column " + BURST_TABLE_ROW_REF + " integer");
                } catch (Exception e) {
                    LO.e("failed to apply db upgrade 5", e);
                }
            }
            if (version == 6) {
                db.execSQL("alter table " + BURST_TABLE_NAME + " add column " + BURST_TABLE_ROW_THUMB + " blob");
                // Steps 3 and 4 create these tables with the thumb column, so only a table that
                // existed before this upgrade lacks it.
                if (oldVersion >= 4) {
                    db.execSQL("alter table " + GIF_TABLE_NAME + " add column " + GIF_TABLE_ROW_THUMB +" blob");
                }
                if (oldVersion >= 3) {
                    db.execSQL("alter table " + COLLAGE_TABLE_NAME + " add column " + COLLAGE_TABLE_ROW_THUMB +" blob");
                }
            }
            // Written after every step, so once the loop ends the stored value equals newVersion.
            setProperty(db, DB_VERSION_KEY, "" + version);
        }
    }

    /**
     * Sets the thumbnail bytes on an existing burst, with the id bound as a ? argument; an id that
     * matches no row changes nothing. addBurst inserts no thumbnail, so bursts get theirs only
     * through this call.
     */
    public void addThumbToBurst(long burstId, byte[] thumb) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(BURST_TABLE_ROW_THUMB, thumb);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.update(BURST_TABLE_NAME, values, BURST_TABLE_ROW_ID + "=?", new String[]{burstId + ""});
            } finally {
                // The retry helper returns null when it gives up, which is why close is guarded.
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * collageId is matched against the collage id column.
     */
    public void addThumbToCollage(long collageId, byte[] thumb) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(COLLAGE_TABLE_ROW_THUMB, thumb);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.update(COLLAGE_TABLE_NAME, values, COLLAGE_TABLE_ROW_ID + "=?", new String[]{collageId + ""});
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts a burst without a thumbnail and returns the new row id, the value addPicture and
     * addThumbToBurst take as burstId; SQLiteDatabase.insert returns -1 when the insert fails.
     */
    public long addBurst(long timestamp, long reference) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(BURST_TABLE_ROW_TIMESTAMP, timestamp);
            values.put(BURST_TABLE_ROW_REF, reference);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                return database.insert(BURST_TABLE_NAME, null, values);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts a collage without a thumbnail and returns its new id, or -1 on failure;
     * addThumbToCollage adds the thumbnail later.
     */
    public long addCollage(long timestamp, String path) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(COLLAGE_TABLE_ROW_TIMESTAMP, timestamp);
            values.put(COLLAGE_TABLE_ROW_PATH, path);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                return database.insert(COLLAGE_TABLE_NAME, null, values);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retries getWritableDatabase until it succeeds or about 2000 ms have passed since the first
     * attempt, then returns null. A database reported as locked by other threads counts as a
     * failed attempt and is dropped.
     */
    private SQLiteDatabase getWritableDatabaseRetry() {
        long start = System.currentTimeMillis();
        SQLiteDatabase db = null;
        // The test start > now - 2000 means now - start < 2000; with 100 ms pauses that allows
        // about 20 attempts.
        while (db == null && start > System.currentTimeMillis() - 2000) {
            try {
                db = getWritableDatabase();
                if (db.isDbLockedByOtherThreads()) {
                    db = null;
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                Log.i("insta", "could not get DB -- retry");
                try {
                    // An interrupt during this pause is printed and swallowed, so retrying goes on
                    // until the deadline.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return db;
    }

    /**
     * Uses the same 2000 ms deadline as getWritableDatabaseRetry but accepts any readable database
     * without the locked-by-other-threads check, and pauses only after an exception.
     */
    private SQLiteDatabase getReadDatabaseRetry() {
        long start = System.currentTimeMillis();
        SQLiteDatabase db = null;
        while (db == null && start > System.currentTimeMillis() - 2000) {
            try {
                db = getReadableDatabase();
            } catch (Exception e) {
                Log.i("insta", "could not get DB -- retry");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return db;
    }

    /**
     * Ties the picture to its burst through the burstid column, the value getPicturesInBurst and
     * getNoOfPicturesInBurst filter on; returns the new id or -1.
     */
    public long addPicture(long burstId, long timestamp, String path) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(PICTURE_TABLE_ROW_TIMESTAMP, timestamp);
            values.put(PICTURE_TABLE_ROW_BURST, burstId);
            values.put(PICTURE_TABLE_ROW_PATH, path);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                return database.insert(PICTURE_TABLE_NAME, null, values);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Returns the picture with this id, or null when no row matches; the id is written into the
     * SQL as a number.
     */
    public Picture getPicture(long id) {
        lock.lock();
        try {
            String selectQuery = "SELECT * FROM " + PICTURE_TABLE_NAME + " WHERE " + PICTURE_TABLE_ROW_ID + " = " + id + ";";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    // Picture's constructor takes id, path, burstId, timestamp, so the column
                    // indexes appear in the order 3, 2, 1 instead of the table's order.
                    Picture picture = new Picture(
                            id,
                            cursor.getString(3),
                            cursor.getLong(2),
                            cursor.getLong(1));
                    cursor.close();
                    return picture;
                } else {
                    cursor.close();
                    return null;
                }
            } finally {
                // Closing in finally releases the database even when the query throws.
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst succeeds and the result is 0 for a
     * burst with no pictures or an unknown id.
     */
    public long getNoOfPicturesInBurst(long burstId) {
        lock.lock();
        try {
            String selectQuery = "SELECT count(*) FROM " + PICTURE_TABLE_NAME + " WHERE " + PICTURE_TABLE_ROW_BURST + " = " + burstId + ";";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                cursor.moveToFirst();
                long value = cursor.getLong(0);
                cursor.close();
                return value;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    public List<Collage> getCollages() {
        lock.lock();
        try {
            List<Collage> collages = new ArrayList<Collage>();
            // Autoincrement ids only grow, so descending id order puts the newest collage first.
            String selectQuery = "SELECT * FROM " + COLLAGE_TABLE_NAME + " order by " + COLLAGE_TABLE_ROW_ID + " desc";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);

                while (cursor.moveToNext()) {
                    Collage collage = new Collage(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getBlob(3));
                    collages.add(collage);
                }
                cursor.close();
                return collages;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lists every burst, highest id first.
     */
    public List<Burst> getBursts() {
        lock.lock();
        try {
            List<Burst> bursts = new ArrayList<Burst>();
            String selectQuery = "SELECT * FROM " + BURST_TABLE_NAME + " order by " + BURST_TABLE_ROW_ID + " desc";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);

                while (cursor.moveToNext()) {
                    // Index 2 is the reference and index 3 the thumbnail, which stays unset until
                    // addThumbToBurst has run for that burst.
                    Burst burst = new Burst(
                            cursor.getLong(0),
                            cursor.getLong(1), -1L, cursor.getLong(2), cursor.getBlob(3));
                    bursts.add(burst);
                }
                cursor.close();
                return bursts;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Finds the burst whose reference column equals referenceId. When several match, the loop
     * keeps overwriting, so the result is the last row the cursor yields; no match gives null.
     */
    public Burst getBurstThatReference(long referenceId) {
        lock.lock();
        try {
            String selectQuery = "SELECT * FROM " + BURST_TABLE_NAME + " WHERE " + BURST_TABLE_ROW_REF + "=" + referenceId;
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                Burst burst = null;
                while (cursor.moveToNext()) {
                    burst = new Burst(
                            cursor.getLong(0),
                            cursor.getLong(1), -1L, cursor.getLong(2), cursor.getBlob(3));
                }
                cursor.close();
                return burst;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * id is the primary key, so the loop sees at most one row; returns null when no burst has this
     * id.
     */
    public Burst getBurst(long id) {
        lock.lock();
        try {
            String selectQuery = "SELECT * FROM " + BURST_TABLE_NAME + " WHERE " + BURST_TABLE_ROW_ID + "=" + id;
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                Burst burst = null;
                while (cursor.moveToNext()) {
                    burst = new Burst(
                            cursor.getLong(0),
                            cursor.getLong(1), -1L, cursor.getLong(2), cursor.getBlob(3));
                }
                cursor.close();
                return burst;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns every picture whose burstid equals id, in the order the query yields them, or an
     * empty list when there are none.
     */
    public List<Picture> getPicturesInBurst(long id) {
        lock.lock();
        try {
            List<Picture> pictures = new ArrayList<Picture>();
            String selectQuery = "SELECT * FROM " + PICTURE_TABLE_NAME + " WHERE " + PICTURE_TABLE_ROW_BURST + " = " + id + ";";

            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                while (cursor.moveToNext()) {
                    Picture picture = new Picture(
                            cursor.getLong(0),
                            cursor.getString(3),
                            cursor.getLong(2),
                            cursor.getLong(1));
                    pictures.add(picture);
                }
                cursor.close();
                return pictures;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the stored string for key, or defaultValue when no database could be obtained before
     * the retry deadline or the key has no row. The key is bound as a ? argument, and
     * String.valueOf turns a null key into the text "null".
     */
    public String getProperty(String key, String defaultValue) {
        lock.lock();
        try {
            String selectQuery = "SELECT " + PROPS_TABLE_ROW_VALUE + " FROM "
                    + PROPS_TABLE_NAME + " WHERE " + PROPS_TABLE_ROW_KEY + " = ?;";
            SQLiteDatabase database = getReadDatabaseRetry();
            if (database == null) {
                return defaultValue;
            }
            try {

                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(key)});

                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                } else {
                    return defaultValue;
                }
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts or overwrites the row for key through the caller's open database and leaves it open;
     * onUpgrade relies on this to write into the database it is upgrading.
     */
    public void setProperty(SQLiteDatabase database, String key, String value) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(PROPS_TABLE_ROW_KEY, key);
            values.put(PROPS_TABLE_ROW_VALUE, value);
            database.replace(PROPS_TABLE_NAME, null, values);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens its own writable database for this one write and closes it afterwards; the nested
     * setProperty call locks the reentrant lock a second time.
     */
    public void setProperty(String key, String value) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                setProperty(database, key, value);
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Returns true whether or not a row with this id existed.
     */
    public boolean deletePicture(long id) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.delete(PICTURE_TABLE_NAME, PICTURE_TABLE_ROW_ID + "=" + id, null);
            } finally {
                database.close();
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes only the burst row; picture rows whose burstid points at it are not deleted here.
     * Returns true whatever the row count.
     */
    public boolean deleteBurst(long id) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.delete(BURST_TABLE_NAME, BURST_TABLE_ROW_ID + "=" + id, null);
            } finally {
                database.close();
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the row with the greatest timestamp value, or null when the picture table is empty.
     */
    public Picture findNewestPicture() {
        lock.lock();
        try {

            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Picture picture = null;
                String selectQuery = "SELECT * FROM " + PICTURE_TABLE_NAME + " ORDER BY " + PICTURE_TABLE_ROW_TIMESTAMP + " desc limit 1;";
                Cursor cursor = database.rawQuery(selectQuery, null);
                if (cursor.moveToNext()) {
                    picture = new Picture(
                            cursor.getLong(0),
                            cursor.getString(3),
                            cursor.getLong(2),
                            cursor.getLong(1));
                }
                cursor.close();
                return picture;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same as findNewestPicture but in ascending order, giving the row with the smallest timestamp
     * value or null.
     */
    public Picture findOldestPicture() {
        lock.lock();
        try {

            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Picture picture = null;
                String selectQuery = "SELECT * FROM " + PICTURE_TABLE_NAME + " ORDER BY " + PICTURE_TABLE_ROW_TIMESTAMP + " asc limit 1;";
                Cursor cursor = database.rawQuery(selectQuery, null);
                if (cursor.moveToNext()) {
                    picture = new Picture(
                            cursor.getLong(0),
                            cursor.getString(3),
                            cursor.getLong(2),
                            cursor.getLong(1));
                    cursor.close();
                }
                return picture;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Makes up to ten random picks from getBursts, with replacement, and returns the first burst
     * that has at least one picture; returns null when there are no bursts or all ten picks had
     * none. It takes no lock itself, so each inner call locks on its own and other calls can run
     * between them.
     */
    public Burst findRandomBurstWithPictures() {
        List<Burst> bursts = getBursts();
        if (bursts.size() == 0) {
            return null;
        }
        for (int i = 0; i < 10; i++) {
            // Math.random() is below 1, so with 3 bursts the product is under 3 and the cast gives
            // 0, 1 or 2; the clamp below keeps the index at most at the last element.
            int number = (int) (Math.random() * bursts.size());
            if (number > bursts.size() - 1) {
                number = bursts.size() - 1;
            }
            Burst burst = bursts.get(number);
            if (getNoOfPicturesInBurst(burst.getId()) > 0) return burst;
        }
        return null;
    }

    /**
     * Returns the largest picture id; max() over an empty table still returns one row, holding
     * NULL.
     */
    public long getHighestPictureNumber() {
        lock.lock();
        try {
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery("SELECT max(" + PICTURE_TABLE_ROW_ID + ") FROM " + PICTURE_TABLE_NAME, null);
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
                return 0;
            } finally {
                database.close();
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes only the collage row, by id; the file at its path is not touched here.
     */
    public void deleteCollage(long collageId) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.delete(COLLAGE_TABLE_NAME, COLLAGE_TABLE_ROW_ID + "=" + collageId, null);
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    public Collage getCollage(long id) {
        lock.lock();
        try {
            // Filters on the primary key, so the ordering and the loop see at most one row;
            // returns null when no collage has this id.
            String selectQuery = "SELECT * FROM " + COLLAGE_TABLE_NAME + " WHERE " + COLLAGE_TABLE_ROW_ID + "=" + id + " order by " + COLLAGE_TABLE_ROW_ID + " desc";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                Collage collage = null;
                while (cursor.moveToNext()) {
                    collage = new Collage(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getBlob(3));
                }
                cursor.close();
                return collage;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lists every GIF, highest id first, like getCollages.
     */
    public List<GifAnimation> getGifAnimations() {
        lock.lock();
        try {
            List<GifAnimation> gifAnimations = new ArrayList<GifAnimation>();
            String selectQuery = "SELECT * FROM " + GIF_TABLE_NAME + " order by " + GIF_TABLE_ROW_ID + " desc";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);

                while (cursor.moveToNext()) {
                    GifAnimation gifAnimation = new GifAnimation(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getBlob(3));
                    gifAnimations.add(gifAnimation);
                }
                cursor.close();
                return gifAnimations;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Filters on the primary key, so at most one row is read; returns null when no GIF has this
     * id.
     */
    public GifAnimation getGifAnimation(long id) {
        lock.lock();
        try {
            String selectQuery = "SELECT * FROM " + GIF_TABLE_NAME + " WHERE " + GIF_TABLE_ROW_ID + "=" + id + " order by " + GIF_TABLE_ROW_ID + " desc";
            SQLiteDatabase database = getReadDatabaseRetry();
            try {
                Cursor cursor = database.rawQuery(selectQuery, null);
                GifAnimation gifAnimation = null;
                while (cursor.moveToNext()) {
                    gifAnimation = new GifAnimation(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getBlob(3));
                }
                cursor.close();
                return gifAnimation;
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Deletes only the GIF row, by id; the file at its path is not touched here.
     */
    public void deleteGif(long id) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                database.delete(GIF_TABLE_NAME, GIF_TABLE_ROW_ID + "=" + id, null);
            } finally {
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike bursts and collages, a GIF gets its thumbnail in the insert itself; returns the new
     * id or -1 on failure.
     */
    public long addGif(long timestamp, String path, byte[] thumbnail) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put(GIF_TABLE_ROW_TIMESTAMP, timestamp);
            values.put(GIF_TABLE_ROW_PATH, path);
            values.put(GIF_TABLE_ROW_THUMB, thumbnail);
            SQLiteDatabase database = getWritableDatabaseRetry();
            try {
                return database.insert(GIF_TABLE_NAME, null, values);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }
}

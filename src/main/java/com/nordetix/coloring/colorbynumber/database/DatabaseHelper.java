/*
 * Opens the app's SQLite database through ORMLite and hands out DAOs for five entity tables.
 * getInstance returns one process-wide helper built from the application context. Each DAO getter
 * builds its DAO on the first call and returns that same object until close() clears the fields.
 * onCreate creates every table. onUpgrade passes each table through recreateTable, which renames
 * the table, creates it from the current entity, copies back the columns the old table had and
 * drops the renamed copy. When getDao throws, the getter's field stays null and the getter returns
 * null.
 */
package com.nordetix.coloring.colorbynumber.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.TimeTable;
import com.nordetix.coloring.colorbynumber.model.TipsInfo;
import com.nordetix.coloring.colorbynumber.model.UserWork;

import java.sql.SQLException;

/**
 * Single ORMLite open helper for nordeTix.db. It caches one DAO per table until close().
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "nordeTix.db";

    /**
     * Any rise in this number makes onUpgrade rebuild all five tables on existing installs,
     * because onUpgrade never looks at oldVersion or newVersion.
     */
    public static final int DATABASE_VERSION = 19;

    /**
     * Each DAO field stays null until its getter's first successful getDao call and goes back to
     * null in close().
     */
    private Dao<ImgInfo, Integer> imgInfoDao;

    private Dao<TimeTable, Integer> timeTableDao;

    private Dao<TipsInfo, Integer> tipsInfoDao;

    private Dao<PainByNumberInfoBean, Integer> painInfoDao;
    private Dao<UserWork, Integer> userWorkDao;
    private static DatabaseHelper instance = null;


    /**
     * Private, so getInstance is the only way to build the helper; the null factory means default
     * cursors.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first caller creates the helper from its application context; later callers get that
     * same helper, whatever context they pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(applicationContext);
                }
            }
        }
        return instance;
    }

    /**
     * On SQLException the stack trace is printed and null is returned, and the next call tries
     * getDao again; the object cache is switched on only for this DAO.
     */
    public Dao<PainByNumberInfoBean, Integer> getPainInfoDao() {
        if (painInfoDao == null) {
            try {
                painInfoDao = getDao(PainByNumberInfoBean.class);
                // One cached bean for every screen, so a pause never saves a stale copy over it.
                painInfoDao.setObjectCache(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return painInfoDao;
    }

    /**
     * Same lazy pattern as getPainInfoDao but without the object cache; it returns null when
     * getDao threw.
     */
    public Dao<ImgInfo, Integer> getImgInfoDao() {
        if (imgInfoDao == null) {
            try {
                imgInfoDao = getDao(ImgInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return imgInfoDao;
    }

    public Dao<TipsInfo, Integer> getTipsInfoDao() {
        if (tipsInfoDao == null) {
            try {
                tipsInfoDao = getDao(TipsInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return tipsInfoDao;
    }

    public Dao<UserWork, Integer> getUserWorkDao() {
        if (userWorkDao == null) {
            try {
                userWorkDao = getDao(UserWork.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userWorkDao;
    }

    public Dao<TimeTable, Integer> getTimeTableDao() {
        if (timeTableDao == null) {
            try {
                timeTableDao = getDao(TimeTable.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return timeTableDao;
    }

    /**
     * instance is not cleared, so getInstance keeps returning this helper, and each getter fetches
     * its DAO again through getDao.
     */
    @Override
    public void close() {
        super.close();
        imgInfoDao = null;
        timeTableDao = null;
        tipsInfoDao = null;
        userWorkDao = null;
        painInfoDao = null;
    }

    /**
     * All five creates share one try, so an exception stops the tables after the failing one from
     * being created; it is only printed.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, ImgInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeTable.class);
            TableUtils.createTableIfNotExists(connectionSource, UserWork.class);
            TableUtils.createTableIfNotExists(connectionSource, TipsInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, PainByNumberInfoBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tables are rebuilt in this fixed order on every upgrade, whatever the old version was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        recreateTable(database, connectionSource, ImgInfo.class);
        recreateTable(database, connectionSource, TimeTable.class);
        recreateTable(database, connectionSource, UserWork.class);
        recreateTable(database, connectionSource, TipsInfo.class);
        recreateTable(database, connectionSource, PainByNumberInfoBean.class);
    }

    // Moves the old table aside, creates it with the current schema and copies the old rows back.
    private void recreateTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<?> cls) {
        db.beginTransaction();
        try {
            // Making sure the table exists first gives the RENAME a table to move, even when the
            // old database never had this one.
            TableUtils.createTableIfNotExists(connectionSource, cls);
            // For ImgInfo the copy is named ImgInfo_temp.
            String tempTableName = cls.getSimpleName() + "_temp";
            String sql = "ALTER TABLE " +
                    cls.getSimpleName() +
                    " RENAME TO " +
                    tempTableName;
            execSql(db, sql, null);
            // The name is free after the rename, so this builds the table from the current entity
            // fields; createTable swallows its own failure, and the INSERT below then throws
            // instead.
            createTable(db, cls);
            // The column list comes from the old table: if it had id,name and the entity now adds
            // typeId, the copy is INSERT INTO ImgInfo (id,name) SELECT id,name FROM ImgInfo_temp,
            // and typeId gets its column default.
            String[] columns = getColumnNames(db, tempTableName);
            StringBuilder stringBuilder = new StringBuilder();
            // Joins the names with commas and no trailing comma, for example "id,name,typeId".
            for (int i = 0; i < columns.length; i++) {
                stringBuilder.append(columns[i]);
                if (i != columns.length - 1) {
                    stringBuilder.append(",");
                }
            }
            String columnsSeparated = stringBuilder.toString();
            sql = "INSERT INTO " +
                    cls.getSimpleName() +
                    " (" +
                    columnsSeparated +
                    ") " +
                    " SELECT " +
                    columnsSeparated +
                    " FROM " +
                    tempTableName;
            execSql(db, sql, null);
            sql = "DROP TABLE IF EXISTS " +
                    tempTableName;
            execSql(db, sql, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If any step above threw, this nested transaction fails, and with it the whole
            // upgrade: it is rolled back, old version and tables included, and runs again on the
            // next open.
            db.endTransaction();
        }
    }

    /**
     * The parameter is a table name. Returns null when the cursor or the name column is missing.
     */
    String[] getColumnNames(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
            int nameCol = cursor.getColumnIndex("name");
            if (nameCol != -1) {
                String[] names = new String[cursor.getCount()];
                int i = 0;
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and an empty array is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    names[i++] = cursor.getString(nameCol);
                    cursor.moveToNext();
                }
                cursor.close();
                return names;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Uses the inherited connectionSource rather than db; any error is printed and swallowed.
     */
    private void createTable(SQLiteDatabase db, Class<?> cls) {
        try {
            TableUtils.createTable(connectionSource, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller in this class passes null args, so the plain execSQL branch is the one taken.
     */
    private void execSql(SQLiteDatabase db, String sql, Object[] args) {
        if (args != null) {
            db.execSQL(sql, args);
        } else {
            db.execSQL(sql);
        }
    }
}

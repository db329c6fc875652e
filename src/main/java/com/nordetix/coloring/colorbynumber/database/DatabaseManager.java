/*
 * Wraps DAOs from the shared DatabaseHelper in save and query calls for images, time rows, the
 * paint-by-number info bean and user works. The constructor fetches the image, time and pain-info
 * DAOs. The user-work DAO is fetched by initUserWorkDao, which each UserWork method calls first
 * with its Context. Each method that calls a DAO catches SQLException itself: reads then return
 * null, an empty list or what was assigned before the failure, and writes simply stop.
 */
package com.nordetix.coloring.colorbynumber.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.TimeTable;
import com.nordetix.coloring.colorbynumber.model.UserWork;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    /**
     * Static, so every DatabaseManager shares it; each constructor assigns the same singleton
     * again.
     */
    private static DatabaseHelper helper = null;
    private Dao<ImgInfo, Integer> imgInfoDao;
    private Dao<PainByNumberInfoBean, Integer> painInfoDao;
    private Dao<TimeTable, Integer> timeTableDao;
    private Dao<UserWork, Integer> userWorkDao;

    /**
     * The TipsInfo and UserWork DAOs are not fetched here. A getter that failed leaves its field
     * null for later calls.
     */
    public DatabaseManager(Context context) {
        try {
            helper = DatabaseHelper.getInstance(context);
            imgInfoDao = helper.getImgInfoDao();
            timeTableDao = helper.getTimeTableDao();
            painInfoDao = helper.getPainInfoDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate inserts when the id is not stored and updates otherwise; a failure is dropped
     * without any log.
     */
    public void savePainInfo(PainByNumberInfoBean info) {
        try {
            painInfoDao.createOrUpdate(info);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first row of queryForAll, or null when there are no rows or the query threw.
     */
    public PainByNumberInfoBean getFirstPainInfo() {
        List<PainByNumberInfoBean> beans = null;
        PainByNumberInfoBean firstBean = null;
        try {
            beans = painInfoDao.queryForAll();
            if (beans == null) return null;
            if (beans.size() <= 0) return null;
            firstBean = beans.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return firstBean;
    }

    public void saveTimeTable(TimeTable info) {
        try {
            timeTableDao.createOrUpdate(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TimeTable rows are told apart by tname: this reads the "time" row, and getAppCountTable
     * reads the "appCount" row. Each returns the first match or null.
     */
    public TimeTable getTimeTable() {
        List<TimeTable> rows = null;
        TimeTable row = null;
        try {
            rows = timeTableDao.queryBuilder().where().eq("tname", "time").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (rows != null && rows.size() > 0) {
            row = rows.get(0);
        }
        return row;
    }

    public TimeTable getAppCountTable() {
        List<TimeTable> rows = null;
        TimeTable row = null;
        try {
            rows = timeTableDao.queryBuilder().where().eq("tname", "appCount").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (rows != null && rows.size() > 0) {
            row = rows.get(0);
        }
        return row;
    }

    /**
     * The name check means a second ImgInfo with an existing name is not stored: saving "a" twice
     * leaves one row. If the check itself fails it returns false, and the save goes ahead.
     */
    public void saveImgInfo(ImgInfo info) {
        try {
            if (!hasImgInfo(info)) {
                imgInfoDao.createOrUpdate(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasImgInfo(ImgInfo info) {
        boolean isImgInfoSaved = false;
        try {
            List<ImgInfo> list = imgInfoDao.queryBuilder().where().eq("name", info.name).query();
            if (list != null && list.size() > 0) {
                isImgInfoSaved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isImgInfoSaved;
    }

    /**
     * Tries one batch create; if that throws, each item goes through saveImgInfo instead, which
     * skips names already stored, and an exception in that loop ends it silently.
     */
    public void saveImgInfoList(ArrayList<ImgInfo> list) {
        try {
            imgInfoDao.create(list);
        } catch (Exception e) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    saveImgInfo(list.get(i));
                }
            } catch (Exception ignored) {

            }
            e.printStackTrace();
        }
    }

    public List<ImgInfo> getAllImgInfo() {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Yields one row per typeId; because the query has no aggregate, which row of each group
     * SQLite returns is not fixed.
     */
    public List<ImgInfo> getImgInfoGroupedByType() {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryBuilder().groupBy("typeId").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return infos;
    }

    public ImgInfo getImgInfoByName(String infoName) {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryBuilder().where().eq("name", infoName).query();
            if (infos != null && infos.size() > 0) {
                return infos.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<ImgInfo> getImgInfoByType(String typeId) {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryBuilder().where().eq("typeId", typeId).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Returns rows of the type whose id is strictly greater than id: with id 10 the result starts
     * at 11.
     */
    public List<ImgInfo> getImgInfoByTypeAfterId(String typeId, long id) {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryBuilder().where().eq(
                    "typeId", typeId).and().gt("id", id).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Matches rows whose isPainted column holds 1.
     */
    public List<ImgInfo> getPaintedImgInfo() {
        List<ImgInfo> infos = new ArrayList<>();
        try {
            infos = imgInfoDao.queryBuilder().where().eq("isPainted", 1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Unlike saveImgInfo, this skips the name check: it updates by id or inserts.
     */
    public void updateImgInfo(ImgInfo info) {
        try {
            imgInfoDao.createOrUpdate(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * helper is filled here only when both it and userWorkDao are null; the DAO itself is read
     * from the helper on every call.
     */
    public void initUserWorkDao(Context context) {
        if (userWorkDao == null) {
            if (helper == null) {
                helper = DatabaseHelper.getInstance(context);
            }
        }
        userWorkDao = helper.getUserWorkDao();
    }

    /**
     * Returns the first row with this svgFileName, or null. On an exception the message is built
     * into a string and thrown away, so nothing is logged.
     */
    public UserWork getUserWorkBySvgName(Context context, String svgName) {
        UserWork row = null;
        initUserWorkDao(context);
        try {
            row = this.userWorkDao.queryBuilder().where().eq("svgFileName", svgName).queryForFirst();
        } catch (Exception e) {
            new StringBuilder().append("queryException==").append(e.getMessage()).toString();
        }
        return row;
    }

    public void saveUserWork(Context context, UserWork userWork) {
        initUserWorkDao(context);
        try {
            this.userWorkDao.createOrUpdate(userWork);
        } catch (Exception e) {
            new StringBuilder().append("insertException==").append(e.getMessage()).toString();
        }
    }

    /**
     * false in orderBy means descending, so the most recent paintTime comes first; the result is
     * null if the query fails.
     */
    public List<UserWork> getAllUserWorks(Context context) {
        List<UserWork> rows = null;
        initUserWorkDao(context);
        try {
            rows = this.userWorkDao.queryBuilder().orderBy("paintTime", false).query();
        } catch (Exception e) {
            new StringBuilder().append("queryAllException====").append(e.getMessage()).toString();
        }
        return rows;
    }

    /**
     * Deletes the file named svgFileName plus "paint" in the app files directory (for "cat.svg"
     * that is files/cat.svgpaint), then the row. The result of the file delete is ignored, so the
     * row goes even when no file existed.
     */
    public void deleteUserWork(Context context, UserWork userWork) {
        initUserWorkDao(context);
        try {
            String filesPath = context.getFilesDir().getAbsolutePath();
            String svg = userWork.getSvgFileName();
            File file = new File(filesPath + "/" + svg + "paint");
            file.delete();
            this.userWorkDao.delete(userWork);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same first-row lookup as getFirstPainInfo, but this one also catches non-SQL exceptions.
     */
    public PainByNumberInfoBean getPainInfo() {
        List<PainByNumberInfoBean> beans = null;
        try {
            beans = painInfoDao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (beans != null && beans.size() > 0) {
            return beans.get(0);
        }
        return null;
    }
}

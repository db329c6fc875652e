/*
 * Records one user painting as an ORMLite row in table UserWork: when it was painted, its SVG file
 * name, the image it belongs to, whether it is finished, its type, and the finished colors and
 * painted paths as JSON text. Only the id is public; other columns go through getters and setters.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserWork")
public class UserWork {

    @DatabaseField(generatedId = true)
    public long id;


    /**
     * A long here, whereas ImgInfo keeps its paintTime as a String.
     */
    @DatabaseField
    private long paintTime;
    @DatabaseField
    private String svgFileName;
    /**
     * Holds an ImgInfo id by value; no foreign key is declared, so the database does not check
     * that the image row exists.
     */
    @DatabaseField
    private long imgInfoId;//usework 对应的 imgInfo的id
    @DatabaseField
    private int isFinished;// 是否已完成当前作品
    @DatabaseField
    private String typeId;
    /**
     * Stored as plain text; this class neither parses nor checks the JSON.
     */
    @DatabaseField
    private String finishColorJson;
    @DatabaseField
    private String typeName;
    @DatabaseField
    private String paintPathJson;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getPaintPathJson() {
        return paintPathJson;
    }

    public void setPaintPathJson(String paintPathJson) {
        this.paintPathJson = paintPathJson;
    }

    public String getSvgFileName() {
        return svgFileName;
    }

    public void setSvgFileName(String svgFileName) {
        this.svgFileName = svgFileName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPaintTime() {
        return paintTime;
    }

    public void setPaintTime(long paintTime) {
        this.paintTime = paintTime;
    }

    public int getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(int isFinished) {
        this.isFinished = isFinished;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getFinishColorJson() {
        return finishColorJson;
    }

    public void setFinishColorJson(String finishColorJson) {
        this.finishColorJson = finishColorJson;
    }

    public long getImgInfoId() {
        return imgInfoId;
    }

    public void setImgInfoId(long imgInfoId) {
        this.imgInfoId = imgInfoId;
    }
}

/*
 * Describes one coloring image as both an ORMLite row in table imgInfo and a Java-serializable
 * object, and serves as the element type Gson fills from the template list in SvgImg. Persisted
 * columns are public fields with matching getters and setters, so both access paths read and write
 * the same storage. Two private booleans track parse and download state only in memory.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "imgInfo")
public class ImgInfo implements Serializable {

    /**
     * ORMLite assigns this on insert; a new object keeps 0 until it has been created in the table.
     */
    @DatabaseField(generatedId = true)
    public long id;
    /**
     * Flags in this class are int columns; nothing here limits them to particular values.
     */
    @DatabaseField
    public int isOffline;//是否是已经离线下载的

    /**
     * Unique in the table, so inserting a second row with an existing name fails with a constraint
     * error rather than adding a duplicate.
     */
    @DatabaseField(unique = true)
    public String name; // 图名称
    @DatabaseField
    public String thumbnailUrl; // 缩略图网络地址
    @DatabaseField
    public String contentUrl; // svg文件的网络地址
    /**
     * Times are kept as text; this class imposes no format on them.
     */
    @DatabaseField
    public String updateTime;
    @DatabaseField
    public String activeTime;

    @DatabaseField
    public int saleType; // 销售类型
    @DatabaseField
    public int sequence; // 序列
    @DatabaseField
    public String typeName; // 分类名称
    @DatabaseField
    public String typeId; // 分类ID
    @DatabaseField
    public String path;

    /**
     * Paint state and paintTime are separate columns; setting one does not update the other.
     */
    @DatabaseField
    public int isPainted; //是否涂过颜色

    @DatabaseField
    public String paintTime;

    @DatabaseField
    public int isSvgDone;// svg 是否下载完成

    @DatabaseField
    public int isPngDone;// png 是否完成

    @DatabaseField
    public int isSubscriptionUsed;//是否被会员用过

    private boolean isParseSvg;//svg文件是否解析过

    public boolean isParseSvg() {
        return isParseSvg;
    }

    public void setParseSvg(boolean parseSvg) {
        isParseSvg = parseSvg;
    }

    public boolean isDownLoadSvg() {
        return isDownLoadSvg;
    }

    public void setDownLoadSvg(boolean downLoadSvg) {
        isDownLoadSvg = downLoadSvg;
    }

    /**
     * Like isParseSvg, lives in memory and serialization only, not in a table column.
     */
    private boolean isDownLoadSvg;//svg文件是否下载过

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public int getSaleType() {
        return saleType;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getIsPainted() {
        return isPainted;
    }

    public void setIsPainted(int isPainted) {
        this.isPainted = isPainted;
    }

    public String getPaintTime() {
        return paintTime;
    }

    public void setPaintTime(String paintTime) {
        this.paintTime = paintTime;
    }

    public int getIsOffline() {
        return isOffline;
    }

    public void setIsOffline(int isOffline) {
        this.isOffline = isOffline;
    }

    public int getIsSvgDone() {
        return isSvgDone;
    }

    public void setIsSvgDone(int isSvgDone) {
        this.isSvgDone = isSvgDone;
    }

    public int getIsPngDone() {
        return isPngDone;
    }

    public void setIsPngDone(int isPngDone) {
        this.isPngDone = isPngDone;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public int getIsSubscriptionUsed() {
        return isSubscriptionUsed;
    }

    public void setIsSubscriptionUsed(int isSubscriptionUsed) {
        this.isSubscriptionUsed = isSubscriptionUsed;
    }
}

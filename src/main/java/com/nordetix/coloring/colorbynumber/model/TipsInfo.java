/*
 * ORMLite table holding a tips counter per row, with an id generated on insert.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tipsInfo")
public class TipsInfo {

    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    public int tipsCount;
}

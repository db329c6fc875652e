/*
 * ORMLite table of time strings keyed by a unique tname, so each name has at most one row.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TimeTable")
public class TimeTable {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(unique = true)
    public String tname;
    @DatabaseField
    public String time; // 时间

}

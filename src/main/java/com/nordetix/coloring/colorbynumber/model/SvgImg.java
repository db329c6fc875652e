/*
 * Gson-mapped image group: a name, a type ID and a template list whose entries Gson builds as
 * ImgInfo by field name.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SvgImg implements Serializable {

    @SerializedName("template")
    public ArrayList<ImgInfo> template;
    @SerializedName("name")
    public String name;
    @SerializedName("typeId")
    public String typeId;
}

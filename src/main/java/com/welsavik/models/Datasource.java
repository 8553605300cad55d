/*
 * Holds one data point: its rid, alias, a type tag, the value and an optional timestamp.
 * Constructors chain upward, so each starts from empty strings and a null value and date before
 * filling in its own arguments.
 */
package com.welsavik.models;

import java.util.Date;

public class Datasource {
    public static final String TAG = "Datasource";
    public String rid;
    public String alias;
    public String dataType;
    public Object dataValue;
    public Date dataValueDate;

    public Datasource() {
        this.rid = "";
        this.alias = "";
        this.dataType = "";
        this.dataValue = null;
        this.dataValueDate = null;
    }

    /**
     * Sets the tag from the value's runtime class. String, Integer, Float and Double each get
     * their own tag, and anything else, including null or a Long, gets object.
     */
    public void setDataValue(Object value) {
        if (value instanceof String) {
            this.dataType = "string";
            this.dataValue = value.toString();
        } else if (value instanceof Integer) {
            this.dataType = "integer";
            this.dataValue = value;

        } else if (value instanceof Float) {
            this.dataType = "float";
            this.dataValue = value;
        } else if (value instanceof Double) {
            this.dataType = "double";
            this.dataValue = value;
        } else {
            dataType = "object";
            this.dataValue = value;
        }
    }

    public Datasource(String RID, String Alias) {
        this();
        this.rid = RID;
        this.alias = Alias;
    }

    public Datasource(String RID, String Alias, String type) {
        this(RID, Alias);
        this.dataType = type;
    }

    /**
     * setDataValue replaces the type argument with the tag it derives from the value, so a passed
     * type is kept only by the three-argument constructor.
     */
    public Datasource(String RID, String Alias, String type, Object value) {
        this(RID, Alias, type);
        this.setDataValue(value);
    }

    public Datasource(String RID, String Alias, String type, Object value, Date date) {
        this(RID, Alias, type);
        this.setDataValue(value);
        this.dataValueDate = date;
    }

    /**
     * Converts seconds to the milliseconds Date expects, in long arithmetic, so 1500 seconds gives
     * 1500000 ms.
     */
    public Datasource(String RID, String Alias, String type, Object value, long seconds) {
        this(RID, Alias, type);
        this.setDataValue(value);
        this.dataValueDate = new Date((seconds*1000));
    }
}

/*
 * Pairs a value with a rid, an alias and an optional timestamp. Unlike Datasource, it keeps no
 * type tag and stores the value exactly as given.
 */
package com.welsavik.models;

import java.util.Date;

public class DatasourceValue {
    public String alias;
    public String rid;
    public Object dataValue;
    public Date dataValueDate;

    public DatasourceValue() {
        this.alias = "";
        this.rid = "";
        this.dataValue = null;
        this.dataValueDate = null;
    }

    public DatasourceValue(String RID, String Alias, Object value) {
        this();
        this.rid = RID;
        this.alias = Alias;
        this.dataValue = value;
    }

    public DatasourceValue(String RID, String Alias, Object value, Date date) {
        this();
        this.rid = RID;
        this.alias = Alias;
        this.dataValue = value;
        this.dataValueDate = date;
    }

    /**
     * Multiplies seconds by 1000 in long arithmetic to get Date milliseconds, so 60 seconds gives
     * 60000 ms.
     */
    public DatasourceValue(String RID, String Alias, Object value, long seconds) {
        this();
        this.rid = RID;
        this.alias = Alias;
        this.dataValue = value;
        this.dataValueDate = new Date((seconds * 1000));
    }

}

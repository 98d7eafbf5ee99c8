/*
 * Holds a single appVerDev string, with a getter and setter, for request data.
 */
package com.jaltatia.mobile.statistics.library.model.req;

/**
 *
 * 数据基类
 *
 */
public class BaseData {
    private String appVerDev;

    public String getAppVerDev() {
        return appVerDev;
    }

    public void setAppVerDev(String appVerDev) {
        this.appVerDev = appVerDev;
    }
}

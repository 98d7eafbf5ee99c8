/*
 * Base class for responses, holding a Data object that is null until setData is called.
 */
package com.jaltatia.mobile.statistics.library.model.res;

/**
 *
 *
 * 响应基类
 */
public class BaseRes {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
    }
}

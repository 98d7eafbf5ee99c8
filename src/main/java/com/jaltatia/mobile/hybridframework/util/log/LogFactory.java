package com.jaltatia.mobile.hybridframework.util.log;

/**
 * 表示工厂对象
 *
 */
public class LogFactory {

    /**
     * 根据类获取日志对象
     *
     * @param cls 指定类对象
     * @return log
     */
    public static RDLog getLog(Class<?> cls) {
        // Each call builds a new logger bound to cls; nothing is cached or shared between calls.
        return new LogUtils(cls);
    }
}

/*
 * Returns the shared resource manager by delegating to ResManager's internal instance accessor.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

/**
 * 获取资源管理器实例
 */
public class ResManagerFactory {

    /**
     * 获取资源管理器实例
     *
     * @return 资源管理器
     */
    public static ResManager getResManager() {
        return ResManager.getInstanceInternal();
    }

}

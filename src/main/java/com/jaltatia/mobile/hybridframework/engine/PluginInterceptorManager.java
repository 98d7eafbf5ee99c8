package com.jaltatia.mobile.hybridframework.engine;

import android.text.TextUtils;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对 js 插件方法调用前后的拦截器管理类
 */
public class PluginInterceptorManager {

    /**
     * Created lazily by the synchronized getInstance; close() clears the maps but keeps this
     * instance.
     */
    private static PluginInterceptorManager mInstance;

    /**
     * Keyed by the bare method name, matching the lookup in preIntercept.
     */
    private Map<String, List<Interceptor>> mPreCallbackMap = new HashMap<>();
    /**
     * Keyed by domain + "_" + method name, as postIntercept builds it, e.g. "rdcloud_getData".
     */
    private Map<String, List<Interceptor>> mPostCallbackMap = new HashMap<>();

    /**
     * 单例模式，获取该类的实例
     *
     * @return 该类的实例
     */
    public synchronized static PluginInterceptorManager getInstance() {
        if (null == mInstance) {
            mInstance = new PluginInterceptorManager();
        }
        return mInstance;
    }

    private PluginInterceptorManager() {

    }

    /**
     * 加入一个针对某个插件某个方法之前作为钩子已被调用的拦截器
     *
     * @param methodName 需监听的具体插件方法名
     * @param interceptor 加入的拦截器
     */
    public void addPreInterceptor(String methodName, Interceptor interceptor) {
        // Empty names and null interceptors are silently ignored.
        if (TextUtils.isEmpty(methodName) || null == interceptor) {
            return;
        }
        List<Interceptor> list = mPreCallbackMap.get(methodName);
        if (null == list) {
            list = new ArrayList<>();
            mPreCallbackMap.put(methodName, list);
        }
        // No duplicate check: adding the same interceptor twice makes it run twice.
        list.add(interceptor);
    }

    /**
     * 加入一个针对某个插件某个方法之后作为钩子已被调用的拦截器
     *
     * @param methodName 需监听的具体插件方法名，具体为通过域名进行注册.如 : rdcloud_getData,
     *                   rdcloud_stopRefresh
     * @param interceptor 加入的拦截器
     */
    public void addPostInterceptor(String methodName, Interceptor interceptor) {
        if (TextUtils.isEmpty(methodName) || null == interceptor) {
            return;
        }
        List<Interceptor> list = mPostCallbackMap.get(methodName);
        if (null == list) {
            list = new ArrayList<>();
            mPostCallbackMap.put(methodName, list);
        }
        list.add(interceptor);
    }

    /**
     * 移除一个之前加入的拦截器
     *
     * @param interceptor 拦截器实例
     * @return 是否移除成功
     */
    public boolean removeInterceptor(Interceptor interceptor) {
        // Matches by identity and removes only the first occurrence found; other registrations of
        // the same instance stay.
        for (List<Interceptor> list : mPreCallbackMap.values()) {
            for (Interceptor inter : list) {
                if (inter == interceptor) {
                    // Return straight after removing, since continuing this for-each after remove
                    // would throw ConcurrentModificationException.
                    return list.remove(inter);
                }
            }
        }
        for (List<Interceptor> list : mPostCallbackMap.values()) {
            for (Interceptor inter : list) {
                if (inter == interceptor) {
                    return list.remove(inter);
                }
            }
        }
        return false;
    }

    /**
     * 触发一次在插件方法被调用之前的拦截器
     * 
     * @param targetView 调用该 js 插件方法的 RDCloudView 实例
     * @param target 该 js 插件方法的调用目标插件类
     * @param methodName 该 js 插件调用的方法名
     * @param param js 调用类传入的实参
     * @return 是否已被拦截处理，如果处理了，则不会再通过 java 反射进行调用，如果没有处理，依然需要继续调用
     */
    public boolean preIntercept(RDCloudView targetView, InternalPluginBase target, String methodName,
            String[] param) {
        boolean ret = false;
        // Looked up by methodName alone, unlike postIntercept, which adds the domain prefix.
        List<Interceptor> list = mPreCallbackMap.get(methodName);
        if (null == list || list.isEmpty()) {
            return ret;
        }
        for (Interceptor i : list) {
            // Non-short-circuit |= so every interceptor runs even after one has already returned
            // true.
            ret |= i.pre(targetView, target, methodName, param);
        }
        return ret;
    }
    

    /**
     * 触发一次在插件方法被调用之后的拦截器
     * 
     * @param targetView 调用该 js 插件方法的 RDCloudView 实例
     * @param target 该 js 插件方法的调用目标插件类
     * @param methodName 该 js 插件调用的方法名
     * @param param js 调用类传入的实参
     * @return 是否已被拦截处理
     */
    public boolean postIntercept(RDCloudView targetView, InternalPluginBase target, String methodName,
            String[] param) {
        boolean ret = false;
        // target must be non-null, because its plugin domain prefixes the lookup key.
        StringBuilder key = new StringBuilder();
        key.append(target.getPluginData().mDomain);
        key.append("_");
        key.append(methodName);
        List<Interceptor> list = mPostCallbackMap.get(key.toString());
        if (null == list || list.isEmpty()) {
            return ret;
        }
        for (Interceptor i : list) {
            ret |= i.post(targetView, target, methodName, param);
        }
        return ret;
    }

    /**
     * 关闭类，清除所有的拦截器
     */
    public void close() {
        mPreCallbackMap.clear();
        mPostCallbackMap.clear();
    }

    /**
     * js 插件方法的拦截器，则可以进行处理避免反射的调用，或记录，又或者修改
     */
    public interface Interceptor {
        /**
         * 在该 js 插件方法之前调用的拦截器
         * 
         * @param targetView 调用该 js 插件方法的 RDCloudView 实例
         * @param target 该 js 插件方法的调用目标插件类
         * @param methodName 该 js 插件调用的方法名
         * @param param js 调用类传入的实参
         * @return 是否已处理，如果有一个处理，那么都不会再进行反射的方法调用
         */
        boolean pre(RDCloudView targetView, InternalPluginBase target, String methodName, String[] param);

        /**
         * 在该 js 插件方法之后调用的拦截器
         * 
         * @param targetView 调用该 js 插件方法的 RDCloudView 实例
         * @param target 该 js 插件方法的调用目标插件类
         * @param methodName 该 js 插件调用的方法名
         * @param param js 调用类传入的实参
         * @return 是否已处理
         */
        boolean post(RDCloudView targetView, InternalPluginBase target, String methodName, String[] param);
    }
}

/*
 * Holds the constants the socket plugin shares: string state codes sent to the script callback,
 * the broadcast address, the integer mode codes chosen from the options, and the interface through
 * which clients report state.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

public class SocketUtil {

    //网络状态		值列表
    public final static  String CREATESUCCEED = "101";//创建成功
    public final static  String CONNECTSUCCEED = "102";//连接成功
    public final static  String CREATEFAILED = "201";//创建失败
    public final static  String CONNECTFAILED = "202";//连接失败
    public final static  String RECEIVEDMSG = "103";//收到数据
    public final static  String DISCONNECTNORMAL = "204";//断开连接（正常断开）
    public final static String DISSCONNECTWITHERROR = "203";//断开连接（异常断开）
    public final static String SENDSUCCESS = "205";//发送数据成功
    public final static  String SENDERROR = "206";//发送数据失败

    //广播IP
    public final static String BROADCAST_IP = "255.255.255.255";

    public static final int TCP = 1000;
    public static final int UDP_UNICAST = 1001;
    public static final int UDP_MULTICAST = 1002;
    public static final int UDP_BROADCAST = 1003;
    public static final int ERROR = 1004;

    /**
     * Implemented by SocketManager. Clients call it from their worker threads with a state code
     * and, for RECEIVEDMSG, the decoded text.
     */
    public interface ISocketStateCallback {
        void onSocketStateListener(String socketState, String info);
    }
}

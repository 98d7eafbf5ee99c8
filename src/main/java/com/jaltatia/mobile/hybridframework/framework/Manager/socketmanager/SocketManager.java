/*
 * Exposes a script-callable socket plugin that opens one TCP, UDP unicast, UDP multicast or UDP
 * broadcast socket and reports each state change to one JavaScript callback. createSocket stores
 * the callback name, parses the JSON options into the shared SocketSetData, maps type and udpMode
 * to a SocketUtil mode code, then builds the matching socket and hands it to a client object that
 * receives on its own thread. write and closeSocket branch on that same mode code, so they act on
 * whatever createSocket last set up. Before createSocket runs, socketType is 0, which matches no
 * mode code, so write reports CREATEFAILED and closeSocket does nothing. Client threads report
 * back through onSocketStateListener, which forwards to the same callback.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the state callback so that every client it creates reports through this instance.
 */
public class SocketManager extends InternalPluginBase implements SocketUtil.ISocketStateCallback {
    private Socket mTCPSocket = null;
    /**
     * Mode code set by resolveSocketType to TCP, UDP_UNICAST, UDP_MULTICAST, UDP_BROADCAST or
     * ERROR; it stays 0 until the first createSocket call.
     */
    private int socketType;
    /**
     * Name of the script callback taken from the second createSocket argument. It is read at
     * report time, so a later createSocket call also redirects reports from clients created
     * earlier.
     */
    private String stateUpdateCallback;
    /**
     * Overwritten field by field on each parse. If parsing throws partway, the fields not yet
     * reached keep their earlier values.
     */
    private SocketSetData mSocketSetData;
    private DatagramSocket mUdpDatagramSocket;
    private DatagramSocket mUdpBroadCastSocket;
    private MulticastSocket mUdpMulticastSocket;
    /**
     * Unicast and broadcast both store their client here, so write reaches only the one created
     * last.
     */
    private UdpDatagramSocketClient mUdpDatagramSocketClient;
    private UdpMultiCastSocketClient mUdpMultiCastSocketClient;
    private TcpSocketClient mTcpSocketClient;
    private final String TAG = "SocketManagerPlugin";

    public SocketManager() {
        mSocketSetData = new SocketSetData();
    }

    @Override
    public String getDefaultDomain() {
        return "socketManager";
    }

    /**
     * 创建一个套接字（Socket） 1.Socket配置参数 参数名 类型 说明 type String 套接字类型，取值： tcp：tcp类型套接字
     * udp：udp类型套接字 默认值是tcp，单播情况下设定 udpMode String udp的工作方式，取值： unicast：单播
     * multicast：多播 broadcast：广播 默认单播 host String 要连接的TCP服务器IP地址或域名 port int
     * 要连接或侦听的TCP/UDP服务器端口 localPort int Socket模块的本地端口 timeout
     * int TCP连接的超时时间，单位毫秒。默认为30000ms bufferSize int 接收缓冲区的大小。0表示使用系统默认值
     * charset String 通信编码。 HTML 5 标准字符编码:
     * 字符编码（简写） 英文名称 中文名称 GBK Chinese Internal Code Specification 国标汉字内码扩展规范 utf-8
     * 8-bit Universal Character Set (UCS) Transformation Format 8位通用字符集（UCS）转换格式 gb2312
     * Simplified Chinese Character Set 简体中文字符集 ios-8859-1 - 西欧语言（ISO标准） documentation
     * - XML,HTML,新浪新闻RSS等引用
     *
     * @param rdCloudView
     * @param params 配置参数（JSON）与状态回调
     */
    @JavascriptFunction
    public void createSocket(RDCloudView rdCloudView, String[] params) {
        // params[0] is the JSON option string and params[1] the callback name. With fewer than two
        // entries this throws ArrayIndexOutOfBoundsException before anything is stored.
        String option = params[0];
        stateUpdateCallback = params[1];

        // parseJson also sets socketType, which selectSocketMode reads, so this order is required.
        parseJson(option);
        selectSocketMode();
    }

    private void parseJson(String option) {
        try {
            JSONObject optObj = new JSONObject(option);
            mSocketSetData.setType(optObj.optString("type", "tcp"));
            mSocketSetData.setudpMode(optObj.optString("udpMode", "unicast"));
            mSocketSetData.sethost(optObj.optString("host", "127.0.0.1"));
            // Numbers are read as strings and then parsed, so both 8080 and "8080" give 8080. A
            // non-numeric value throws NumberFormatException, which the JSONException catch does
            // not catch.
            mSocketSetData.setport(Integer.parseInt(optObj.optString("port", "80")));
            mSocketSetData.setlocalPort(Integer.parseInt(optObj.optString("localPort", "8282")));
            // A bufferSize of 0 makes the clients skip setReceiveBufferSize and keep the system
            // default.
            mSocketSetData.setbufferSize(Integer.parseInt(optObj.optString("bufferSize", "0")));
            // In TCP mode this becomes the connect timeout in milliseconds.
            mSocketSetData.settimeOut(Integer.parseInt(optObj.optString("timeout", "30000")));
            mSocketSetData.setcharset(optObj.optString("charset", "utf-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        resolveSocketType();
    }

    private void selectSocketMode() {
        if (socketType == SocketUtil.TCP) {
            // The TCP Socket is created only when the field is null, and CREATESUCCEED is reported
            // only then. A repeat createSocket with an existing socket goes straight to building a
            // new client.
            if (mTCPSocket == null) {
                mTCPSocket = new Socket();
                jsSocketCallback(SocketUtil.CREATESUCCEED, "sucess");
            }
            // InetSocketAddress tries to resolve the host here. An unresolvable name leaves the
            // address unresolved, and connect then fails in the client thread, which reports
            // CONNECTFAILED.
            SocketAddress mSocketAddr = new InetSocketAddress(mSocketSetData.gethost(), mSocketSetData.getport());
            mTcpSocketClient = new TcpSocketClient(mTCPSocket, mSocketAddr, mSocketSetData.gettimeOut(),
                    mSocketSetData.getcharset(), mSocketSetData.getbufferSize());
            // The callback must be set before the thread starts, because the thread reports
            // CONNECTSUCCEED or CONNECTFAILED through it.
            mTcpSocketClient.setSocketStateCallback(this);
            mTcpSocketClient.createTcpScoketThread();
        } else if (socketType == SocketUtil.UDP_UNICAST) {
            try {
                // Unicast binds to localPort (default 8282) and sends to host:port. A port already
                // in use throws SocketException, which is reported as CREATEFAILED, and no client
                // is created.
                mUdpDatagramSocket = new DatagramSocket(mSocketSetData.getlocalPort());
                jsSocketCallback(SocketUtil.CREATESUCCEED, "");
            } catch (SocketException e) {
                jsSocketCallback(SocketUtil.CREATEFAILED, "");
                e.printStackTrace();
                return;
            }
            mUdpDatagramSocketClient = new UdpDatagramSocketClient(mUdpDatagramSocket, mSocketSetData.gethost(),
                    mSocketSetData.getport(), mSocketSetData.gettimeOut(), mSocketSetData.getcharset(),
                    mSocketSetData.getbufferSize());
            mUdpDatagramSocketClient.setSocketStateCallback(this);
            mUdpDatagramSocketClient.createUdpDatagramSocket();
        } else if (socketType == SocketUtil.UDP_MULTICAST) {
            try {
                // Multicast binds to port rather than localPort, and the client sends to host on
                // that same port.
                mUdpMulticastSocket = new MulticastSocket(mSocketSetData.getport());
                jsSocketCallback(SocketUtil.CREATESUCCEED, "");
            } catch (IOException e) {
                jsSocketCallback(SocketUtil.CREATEFAILED, "");
                e.printStackTrace();
                return;
            }
            mUdpMultiCastSocketClient = new UdpMultiCastSocketClient(mUdpMulticastSocket, mSocketSetData.gethost(),
                    mSocketSetData.getport(), mSocketSetData.gettimeOut(), mSocketSetData.getcharset(),
                    mSocketSetData.getbufferSize());
            mUdpMultiCastSocketClient.setSocketStateCallback(this);
            mUdpMultiCastSocketClient.createMultiCastSocket();
        } else if (socketType == SocketUtil.UDP_BROADCAST) {
            try {
                mUdpBroadCastSocket = new DatagramSocket(mSocketSetData.getlocalPort());
                // setBroadcast(true) allows sending to the broadcast address. host is then
                // replaced by SocketUtil.BROADCAST_IP before the client copies it, so any host
                // option is ignored in this mode.
                mUdpBroadCastSocket.setBroadcast(true);
                mSocketSetData.sethost(SocketUtil.BROADCAST_IP);// 广播地址默认是255.255.255.255
                jsSocketCallback(SocketUtil.CREATESUCCEED, "");
            } catch (SocketException e) {
                jsSocketCallback(SocketUtil.CREATEFAILED, "");
                e.printStackTrace();
                return;
            }
            // Broadcast reuses the unicast client class with the broadcast socket and the forced
            // address.
            mUdpDatagramSocketClient = new UdpDatagramSocketClient(mUdpBroadCastSocket, mSocketSetData.gethost(),
                    mSocketSetData.getport(), mSocketSetData.gettimeOut(), mSocketSetData.getcharset(),
                    mSocketSetData.getbufferSize());
            mUdpDatagramSocketClient.setSocketStateCallback(this);
            mUdpDatagramSocketClient.createUdpDatagramSocket();
        } else {
            // Reached when socketType is ERROR, meaning a type other than tcp or udp, or an
            // unknown udpMode.
            jsSocketCallback(SocketUtil.CREATEFAILED, "");
        }
    }

    /**
     * 关闭套接字（Socket）
     *
     * @param rdCloudView
     * @param params
     */
    @JavascriptFunction
    public void closeSocket(RDCloudView rdCloudView, String[] params) {
        if (socketType == SocketUtil.TCP) {
            // Because && binds before ||, the test reads: null, or both unconnected and closed.
            // After a normal close the field is null, so a second close reports
            // DISSCONNECTWITHERROR.
            if (mTCPSocket == null || !mTCPSocket.isConnected() && mTCPSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                try {
                    // The loop is stopped before the socket is closed. The blocked read then
                    // throws, and rcvData skips its error report because the socket is already
                    // closed.
                    mTcpSocketClient.setRunning(false);
                    mTCPSocket.close();
                    // Nulling the field makes the next createSocket build a fresh Socket, since a
                    // closed Socket cannot connect again.
                    mTCPSocket = null;
                    jsSocketCallback(SocketUtil.DISCONNECTNORMAL, "");
                } catch (IOException e) {
                    jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
                    e.printStackTrace();
                }
            }

        } else if (socketType == SocketUtil.UDP_UNICAST) {
            if (mUdpDatagramSocket == null || !mUdpDatagramSocket.isConnected() && mUdpDatagramSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                // Closing makes the receiver thread's receive() throw. The socket is closed by
                // then, so that thread exits without reporting.
                mUdpDatagramSocket.close();
                mUdpDatagramSocket = null;
                jsSocketCallback(SocketUtil.DISCONNECTNORMAL, "");
            }
        } else if (socketType == SocketUtil.UDP_MULTICAST) {
            if (mUdpMulticastSocket == null || mUdpMulticastSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                // The multicast and broadcast sockets are disconnected and then closed. The
                // broadcast socket is never connected in this class.
                mUdpMulticastSocket.disconnect();
                mUdpMulticastSocket.close();
                mUdpMulticastSocket = null;
                jsSocketCallback(SocketUtil.DISCONNECTNORMAL, "");
            }
        } else if (socketType == SocketUtil.UDP_BROADCAST) {
            if (mUdpBroadCastSocket == null || mUdpBroadCastSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                mUdpBroadCastSocket.disconnect();
                mUdpBroadCastSocket.close();
                mUdpBroadCastSocket = null;
                jsSocketCallback(SocketUtil.DISCONNECTNORMAL, "");
            }
        }
    }

    /**
     * 发送信息
     *
     * @param rdCloudView
     * @param params 要发送的数据
     */
    @JavascriptFunction
    public void write(RDCloudView rdCloudView, String[] params) {
        // Each client encodes the string with the configured charset on a new thread, then reports
        // SENDSUCCESS or SENDERROR.
        String data = params[0];

        if (socketType == SocketUtil.TCP) {
            if (mTCPSocket == null || !mTCPSocket.isConnected() && mTCPSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                mTcpSocketClient.sendData(data);
            }
        } else if (socketType == SocketUtil.UDP_UNICAST) {
            // The unicast and broadcast branches check only for null. closeSocket nulls the field,
            // so a write after close reports DISSCONNECTWITHERROR.
            if (mUdpDatagramSocket != null) {
                mUdpDatagramSocketClient.sendData(data);
            } else {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            }
        } else if (socketType == SocketUtil.UDP_MULTICAST) {
            if (mUdpMulticastSocket == null || mUdpMulticastSocket.isClosed()) {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            } else {
                mUdpMultiCastSocketClient.sendData(data);
            }
        } else if (socketType == SocketUtil.UDP_BROADCAST) {
            if (mUdpBroadCastSocket != null) {
                mUdpDatagramSocketClient.sendData(data);
            } else {
                jsSocketCallback(SocketUtil.DISSCONNECTWITHERROR, "");
            }
        } else {
            jsSocketCallback(SocketUtil.CREATEFAILED, "");
        }
    }

    private void resolveSocketType() {
        // Matching ignores case and surrounding spaces. For example, " UDP " with udpMode
        // "Broadcast" gives UDP_BROADCAST, and udpMode is consulted only when type is udp.
        if (mSocketSetData.getType().trim().equalsIgnoreCase("tcp")) {
            socketType = SocketUtil.TCP;
        } else if (mSocketSetData.getType().trim().equalsIgnoreCase("udp")) {
            if (mSocketSetData.getudpMode().trim().equalsIgnoreCase("unicast")) {
                socketType = SocketUtil.UDP_UNICAST;
            } else if (mSocketSetData.getudpMode().trim().equalsIgnoreCase("multicast")) {
                socketType = SocketUtil.UDP_MULTICAST;
            } else if (mSocketSetData.getudpMode().trim().equalsIgnoreCase("broadcast")) {
                socketType = SocketUtil.UDP_BROADCAST;
            } else {
                socketType = SocketUtil.ERROR;
            }
        } else {
            socketType = SocketUtil.ERROR;
        }
    }

    @Override
    protected void addMethodProp(PluginData data) {
        // Publishes the state codes to script under their constant names, so callbacks can compare
        // against them. It then registers the three script-callable methods.
        data.addProperty("CREATESUCCEED", SocketUtil.CREATESUCCEED);
        data.addProperty("CONNECTSUCCEED", SocketUtil.CONNECTSUCCEED);
        data.addProperty("CREATEFAILED", SocketUtil.CREATEFAILED);
        data.addProperty("CONNECTFAILED", SocketUtil.CONNECTFAILED);
        data.addProperty("RECEIVEDMSG", SocketUtil.RECEIVEDMSG);
        data.addProperty("DISCONNECTNORMAL", SocketUtil.DISCONNECTNORMAL);
        data.addProperty("DISSCONNECTWITHERROR", SocketUtil.DISSCONNECTWITHERROR);
        data.addProperty("SENDSUCCESS", SocketUtil.SENDSUCCESS);
        data.addProperty("SENDERROR", SocketUtil.SENDERROR);

        data.addMethod("createSocket");
        data.addMethod("closeSocket");
        data.addMethod("write");
    }

    @Override
    public void onSocketStateListener(String socketstate, String info) {
        // Called from the clients' worker threads as well as the plugin's own calls. It forwards
        // the state unchanged.
        jsSocketCallback(socketstate, info);
    }

    private void jsSocketCallback(String jsstate, String jsinfo) {
        // State and info are joined into one argument with ',' between them. For example,
        // RECEIVEDMSG with "hi" becomes 103','hi, and CONNECTSUCCEED with empty info becomes
        // 102','.
        jsCallback(getTargetView(), false, stateUpdateCallback, jsstate + "','" + jsinfo);
    }

    @Override
    public PluginData.Scope getScope() {
        return PluginData.Scope.createNew;
    }
}

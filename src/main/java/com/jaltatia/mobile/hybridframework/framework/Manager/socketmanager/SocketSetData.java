package com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager;

public class SocketSetData {
    //1.Socket配置参数
    // 参数名	类型	说明
    // type	String	套接字类型，取值：
    //          tcp：tcp类型套接字
    //         udp：udp类型套接字
    //默认值是tcp，单播情况下设定
    private String type;
    private String udpMode;

    //host	String	要连接的TCP服务器IP地址或域名
    private String host;

    //port	int	要连接或侦听的TCP/UDP服务器端口
    private int port;

    //localPort	int	Socket模块的本地端口
    private int localPort;

    //timeout	int	TCP连接的超时时间，
    //单位毫秒。默认为30000ms
    private int timeout;

    //bufferSize	int	接收缓冲区的大小。0表示使用系统默认值
    private int bufferSize;

    //charset	String	通信编码。

    private String charset;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getudpMode() {
        return udpMode;
    }

    public void setudpMode(String udpMode) {
        this.udpMode = udpMode;
    }

    public String gethost() {
        return host;
    }

    public void sethost(String host) {
        this.host = host;
    }

    public void setport(int port) {
        this.port = port;
    }

    public int getport() {
        return port;
    }

    public int getlocalPort() {
        return localPort;
    }

    public void setlocalPort(int port) {
        this.localPort = port;
    }

    public int gettimeOut() {
        return timeout;
    }

    public void settimeOut(int timeout) {
        this.timeout = timeout;
    }

    public int getbufferSize() {
        return bufferSize;
    }

    public void setbufferSize(int buffersize) {
        this.bufferSize = buffersize;
    }

    // * HTML 5标准字符编码:
    //  *  字符编码（简写）  英文名称	中文名称
    //  *   GBK	Chinese Internal Code Specification	国标汉字内码扩展规范
    //  *   utf-8	8-bit Universal Character Set (UCS) Transformation Format	8位通用字符集（UCS）转换格式
    //  *   gb2312	Simplified Chinese Character Set	简体中文字符集
    //  *   ios-8859-1	-	西欧语言（ISO标准）
    //  *   documentation	-	XML,HTML,新浪新闻RSS等引用
    //  charset
    public String getcharset() {
        return charset;
    }

    public void setcharset(String charset) {
        this.charset = charset;
    }
}

package com.jaltatia.mobile.hybridframework.util.log;

/**
 * 日志接口
 * 
 */
public interface RDLog {

	/**
	 * 编制调试输出
	 * 
	 * @param msg 消息
	 */
	void d(String msg);

   /**
    * 编制错误输出
     *
    * @param msg 消息
    */
    void e(String msg);

   /**
    * 编制信息输出
     *
    * @param msg 消息
    */
    void i(String msg);

   /**
    * 编制警告输出
     *
    * @param msg 消息
    */
    void w(String msg);
}

package elvatia.log;

/**
 * 日志发送回调接口
 */
public interface CLog 
{
	/**
	 * 爬虫启动/重启
	 * @param cmd
	 * @param note
	 */
	void start(String cmd, String note);
	
	/**
	 * 爬虫心跳
	 */
	void beat();
	
	/**
	 * 爬虫停止
	 */
	void stop();
	
	/**
	 * 爬虫有异常发生
	 * @param exception
	 */
	void exception(String exception);
	
	/**
	 * 爬虫有错误发生
	 * @param error
	 */
	void error(String error);
	
	/**
	 * 一般爬虫运行信息
	 * @param type
	 * @param info
	 */
	void info(Integer type, String info);
	
	/**
	 * Values the instance was built with; the factory compares getHost and getIp to decide whether
	 * a cached instance can be reused.
	 */
	String getHost();
	String getCid();
	String getIp();
}

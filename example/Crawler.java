import elvatia.log.CLog;
import elvatia.log.CLogFactory;

/**
 * 示例爬虫: 从类路径根目录的 elvatia.properties 取得 CLog, 报告它的一生
 */
public class Crawler
{
	public static void main(String[] args) throws InterruptedException
	{
		CLog log = CLogFactory.getLogger();
		log.start("java Crawler", "第一次启动");
		log.beat();
		log.info(1, "已抓取 42 个页面");
		log.error("页面解析失败: /news/7");
		log.exception("java.net.SocketTimeoutException: 连接超时");
		log.stop();
		// 发送是异步的, HttpUtil 的线程不是守护线程: 等待送达后自行结束
		Thread.sleep(2000);
		System.exit(0);
	}
}

/*
 * Holds the process-wide host, cid, ip and ctype settings and hands out one cached CLog per cid
 * built from them. The static block reads a classpath properties file when the class is first
 * used, and falls back to a second path if that read fails. configure can be called again later to
 * overwrite settings. Loggers capture the settings current at their creation, so configure before
 * the first getLogger for a cid.
 */
package elvatia.log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 日志回调连接工厂
 */
public class CLogFactory 
{	
	//自定义配置文件
	private static final String customPropertiesPath = "elvatia.properties";
	//默认配置文件
	private static final String defaultPropertiesPath = "elvatia/config/elvatia.properties";
	
	/**
	 * Start as empty strings and change only when a loaded file supplies the matching key.
	 */
	private static String HOST = "";
	private static String CID = "";
	private static String IP = "";
	private static String CTYPE = "";
	
	/**
	 * Keyed by cid; holds the instance returned for that cid until the four-argument getLogger
	 * replaces it.
	 */
	private static Map<String,CLog> loggerMap = new HashMap<String,CLog>();
	
	static
	{
		System.out.print("加载crawlerlog.properties配置文件: ");
		if ( ! CLogFactory.loadProperties(customPropertiesPath) )
		{
			System.out.print("加载默认配置文件: ");
			CLogFactory.loadProperties(defaultPropertiesPath);
		}
	}
	
	/**
	 * 加载配置文件
	 * @param propertiesPath
	 * @return
	 */
	public static boolean configure(String propertiesPath)
	{
		InputStream in = null;
		String basePath = "";
		try
		{
			//配置文件路径
			basePath = new URI(CLogFactory.class.getClassLoader().getResource("").getPath()).getPath();
			in = new FileInputStream( basePath + propertiesPath );
			CLogFactory.configure( in );
			System.out.println("成功加载"+customPropertiesPath+":" + basePath + propertiesPath);
			return true;
		} 
		catch (Exception e) 
		{
			System.out.println("加载"+customPropertiesPath+"失败！" + basePath + propertiesPath);
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * 从classpath下读取配置文件
	 * @return
	 */
	private static boolean loadProperties(String propertiesPath)
	{
		InputStream in = null;
		try
		{
			//配置文件路径	
			in = CLogFactory.class.getClassLoader().getResourceAsStream(propertiesPath);
			CLogFactory.configure( in );
			System.out.println("成功加载:"+CLogFactory.class.getClassLoader().getResource(propertiesPath));
			return true;
		}
		catch (Exception e) 
		{	
			System.out.println("加载失败:"+propertiesPath);
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * 加载配置文件
	 * @param inputStream
	 * @throws IOException
	 */
	public static void configure(InputStream inputStream) throws IOException 
	{
		Properties properties = new Properties();
		properties.load(inputStream);
		inputStream.close();
			
		String h = properties.getProperty("host");
		String c = properties.getProperty("cid");
		String i = properties.getProperty("ip");
		String t = properties.getProperty("ctype");
		
		// Keys absent from the file leave earlier values in place, so a later configure call
		// overrides only the keys it names.
		if(h != null)
		{
			HOST = h;
		}
		if(c != null)
		{
			CID = c;
		}
		if(i != null)
		{
			IP = i;
		}
		if(t != null)
		{
			CTYPE = t;
		}
	}
	
	/**
	 * 根据配置文件中的[cid]获取对应的实例
	 * @return
	 */
	public static CLog getLogger()
	{
		return getLogger( CID );
	}
	/**
	 * 根据[cid]获取对应的实例
	 * @param cid
	 * @return
	 */
	public static CLog getLogger(String cid)
	{
		CLog log = loggerMap.get(cid);
		if(log == null)
		{
			// HOST, IP and CTYPE are read now; a later configure does not change instances already
			// in the map.
			log = new CLogImpl(HOST, cid, IP, CTYPE);
			loggerMap.put(cid, log);
		}			
		return log;
	}
	
	/**
	 * 根据ip+host在内存中获取是否已经存在实例如果有则返回,无则创建后再返回
	 * @param host
	 * @param cid
	 * @param ip
	 * @param ctype
	 * @return
	 */
	public static CLog getLogger(String host, String cid, String ip, String ctype)
	{
		CLog log = loggerMap.get(cid);
		// A cached instance is replaced only when its host or ip differs. A different ctype alone
		// still returns the old instance.
		if(log == null || log.getHost() == null || ! log.getHost().equals(host) || log.getIp() == null || ! log.getIp().equals(ip) )
		{
			log = new CLogImpl(host, cid, ip, ctype);
			loggerMap.put(cid, log);
		}			
		return log;
	}
}

/*
 * Sends crawler lifecycle and log events to a remote server as form posts. Each event method
 * appends its own action path to host and always sends cid, ip, pid and ctype, adding any
 * event-specific fields. It hands the list to HttpUtil.post, which sends asynchronously. Problems
 * surface only as printed stack traces, so callers carry on whether or not the server received
 * anything.
 */
package elvatia.log;

import elvatia.net.HttpUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 日志回调实现,通过http发送日志
 */
public class CLogImpl implements CLog 
{	
	private String host;
	private String cid;
	private String ip;
	/**
	 * Not supplied by the caller; derived once from the running JVM in the constructor.
	 */
	private String pid;
	private String ctype;
	
	public CLogImpl(String host, String cid, String ip, String ctype)
	{	
		this.host = host;
		this.cid  = cid;
		this.ip   = ip;
		this.ctype= ctype;
		// Keeps the text before the first '@' of the JVM runtime name: "1234@box" gives "1234",
		// and a name without '@' is kept whole.
		this.pid  = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	}
	   
    public void start(String cmd, String note)
    {   	
    	String url = host + "/json_api_start.action";
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",  cid) );
		params.add(new BasicNameValuePair("ip",   ip) );
		params.add(new BasicNameValuePair("pid",  pid) );
		params.add(new BasicNameValuePair("ctype",ctype) );
		params.add(new BasicNameValuePair("cmd",  cmd) );
		params.add(new BasicNameValuePair("note", note) );
		
		try 
		{
			// Returns once the request is handed to the async client; the server response is not
			// examined here.
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}
    }
    public void beat()
	{  		  
	  	String url = host + "/json_api_beat.action";		     
	  	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",     cid) );
		params.add(new BasicNameValuePair("ip",	     ip) );
		params.add(new BasicNameValuePair("pid",	 pid) );
		params.add(new BasicNameValuePair("ctype",   ctype) );
		
		try 
		{
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
    public void stop()
  	{		  
	  	String url = host + "/json_api_stop.action";		     
	  	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",     cid) );
		params.add(new BasicNameValuePair("ip",	     ip) );
		params.add(new BasicNameValuePair("pid",	 pid) );
		params.add(new BasicNameValuePair("ctype",   ctype) );
		
		try 
		{
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}  	
  	}
    public void exception(String exception)
	{		  
	  	String url = host + "/json_api_exception.action";		     
	  	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",     cid) );
		params.add(new BasicNameValuePair("ip",	     ip) );
		params.add(new BasicNameValuePair("pid",	 pid) );
		params.add(new BasicNameValuePair("ctype",   ctype) );
		// The exception text travels as a single form field, so a multi-line stack trace is sent
		// as one value in the request body.
		params.add(new BasicNameValuePair("exception",   exception) );
		
		try 
		{
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
    public void error(String error)
 	{		  
	  	String url = host + "/json_api_error.action";		     
	  	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",     cid) );
		params.add(new BasicNameValuePair("ip",	     ip) );
		params.add(new BasicNameValuePair("pid",	 pid) );
		params.add(new BasicNameValuePair("ctype",   ctype) );
		params.add(new BasicNameValuePair("error",   error) );
		
		try 
		{
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
    public void info(Integer type, String info)
	{		  
	  	String url = host + "/json_api_info.action";		     
	  	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid",     cid) );
		params.add(new BasicNameValuePair("ip",	     ip) );
		params.add(new BasicNameValuePair("pid",	 pid) );
		params.add(new BasicNameValuePair("ctype",   ctype) );
		// Concatenation turns the Integer into text: 3 becomes "3", and a null type becomes "null"
		// rather than throwing.
		params.add(new BasicNameValuePair("type",    type+"") );
		params.add(new BasicNameValuePair("info",    info) );
		
		try 
		{
			HttpUtil.post(url, params);
		} 
		catch (IOException | URISyntaxException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * These getters let CLogFactory compare a cached instance's host and ip; there is no getter
	 * for ctype.
	 */
	public String getHost(){ return host; }
	public String getCid() { return cid;  }
	public String getIp()  { return ip;   }
}

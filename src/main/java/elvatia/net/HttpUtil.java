/*
 * Sends form-encoded POST requests through one lazily built, shared asynchronous HTTP client. post
 * fetches the client, starts it and submits the request with a callback that ignores every
 * outcome. Calls therefore return before any response arrives.
 */
package elvatia.net;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.ConnectingIOReactor;

/**
 * 记录异步http请求接口
 */
public class HttpUtil 
{

	private static final Integer IoThreadCount = 20;
	private static final Integer ConnectionMaxTotal = 100;
	/**
	 * Created on first use by getHttpAsyncClient and reused for every later request; stays null if
	 * construction failed.
	 */
	private static CloseableHttpAsyncClient httpClient;
	
	/**
	 * http请求最基本的接口
	 * @param url
	 * @param params
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void post(String url, 
			List<NameValuePair> params) 
			throws ClientProtocolException, IOException, URISyntaxException 
	{
		CloseableHttpAsyncClient client = HttpUtil.getHttpAsyncClient();
		
		try 
		{
			// start() runs before every request, not when the client is built.
			client.start();
			// Parameters are URL-encoded as UTF-8; for example cid=a and info="x y" become the
			// body cid=a&info=x+y.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);
        	HttpPost httppost = new HttpPost(url);
	        httppost.setEntity(entity);
	        client.execute(httppost, 
	    	new FutureCallback<HttpResponse>() 
	        {
	            // Completion, failure and cancellation are all discarded, so the caller never
	            // learns the outcome.
	            public void completed(final HttpResponse result) 
	            { 	
	            }
	            public void failed(final Exception ex) 
	            {

	            }
	            public void cancelled() 
	            {

	            }
	        });
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one client. A failed build leaves
	 * httpClient null and is retried on the next call. Meanwhile post hits a NullPointerException
	 * at client.start(), which its own catch prints.
	 */
	private static synchronized CloseableHttpAsyncClient getHttpAsyncClient()
	{    
		if(httpClient == null)
		{
			try 
			{
				IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
		                .setIoThreadCount(IoThreadCount)
		                .build();
				ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);		
				PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor);
				connManager.setMaxTotal(ConnectionMaxTotal);
		        // The per-route limit equals the total, so a single log server can use all 100
		        // pooled connections.
		        connManager.setDefaultMaxPerRoute(ConnectionMaxTotal);
		        
				httpClient = HttpAsyncClients.custom()  
			            .setConnectionManager(connManager)
			            .build(); 
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return httpClient;
	}
}

package elvatia.log;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import elvatia.net.HttpUtil;

/**
 * 各事件经 HttpUtil 发送到 127.0.0.1 上的接收端
 */
public class CLogImplTest
{
	/**
	 * The pid is compared as text, because every form field arrives as a string.
	 */
	private static final String PID = String.valueOf(ProcessHandle.current().pid());
	/** 路径 + cid -> 解码后的表单 */
	private static final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
	/**
	 * This latch is counted down once in the hold test and again in stopReceiver, so a held
	 * handler cannot block shutdown. A second countDown does nothing.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);
	private static HttpServer server;
	private static String host;

	@BeforeClass
	public static void startReceiver() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String path = exchange.getRequestURI().getPath();
			// For example, "/json_api_start.action" followed by "start-爬虫". The form is stored
			// before any wait, so a held request is already visible to await.
			received.put(path + form.get("cid"), form);
			if (path.equals("/hold"))
			{
				try
				{
					release.await(30, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopReceiver()
	{
		release.countDown();
		server.stop(0);
	}

	private static Map<String, String> await(String path, String cid) throws InterruptedException
	{
		// Polls at most 200 times, 50 ms apart, which is about 10 seconds, and stops early once
		// the key appears.
		for (int i = 0; i < 200 && !received.containsKey(path + cid); i++)
		{
			Thread.sleep(50);
		}
		assertTrue("nothing received at " + path, received.containsKey(path + cid));
		return received.get(path + cid);
	}

	/**
	 * 调用一个事件, 等待它到达, 检查身份字段后返回表单
	 */
	private static Map<String, String> send(String event, Consumer<CLog> call) throws InterruptedException
	{
		// The cid contains Chinese characters, so the UTF-8 encoding must survive the round trip
		// to match.
		String cid = event + "-爬虫";
		call.accept(CLogFactory.getLogger(host, cid, "127.0.0.1", "新闻"));
		Map<String, String> form = await("/json_api_" + event + ".action", cid);
		assertEquals("127.0.0.1", form.get("ip"));
		assertEquals(PID, form.get("pid"));
		assertEquals("新闻", form.get("ctype"));
		return form;
	}

	@Test
	public void start() throws Exception
	{
		// The " & " in the note checks that the ampersand is encoded rather than splitting the
		// form in two.
		Map<String, String> form = send("start", log -> log.start("java -jar 爬虫.jar", "重启 & 继续"));
		assertEquals("java -jar 爬虫.jar", form.get("cmd"));
		assertEquals("重启 & 继续", form.get("note"));
		// The 6 fields are ip, pid, ctype, cid, cmd and note. Beat and stop send only the first
		// four.
		assertEquals(6, form.size());
	}

	@Test
	public void beat() throws Exception
	{
		assertEquals(4, send("beat", CLog::beat).size());
	}

	@Test
	public void stop() throws Exception
	{
		assertEquals(4, send("stop", CLog::stop).size());
	}

	@Test
	public void exception() throws Exception
	{
		assertEquals("超时异常", send("exception", log -> log.exception("超时异常")).get("exception"));
	}

	@Test
	public void error() throws Exception
	{
		assertEquals("解析错误", send("error", log -> log.error("解析错误")).get("error"));
	}

	@Test
	public void infoSendsNullTypeAsText() throws Exception
	{
		Map<String, String> form = send("info", log -> log.info(null, "已抓取 42 页"));
		// A null type arrives as the four-letter text "null".
		assertEquals("null", form.get("type"));
		assertEquals("已抓取 42 页", form.get("info"));
	}

	@Test(timeout = 10000)
	public void postReturnsBeforeDelivery() throws Exception
	{
		// The handler keeps this request open until the latch is released. await finding the form
		// before that shows post returned without waiting for the response.
		HttpUtil.post(host + "/hold", Arrays.asList(new BasicNameValuePair("cid", "异步")));
		assertEquals("异步", await("/hold", "异步").get("cid"));
		release.countDown();
	}

	@Test
	public void postFailureIsPrintedNotThrown() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			// The URL is invalid, so the failure should appear on System.err with the exception's
			// class name rather than be thrown. System.err is restored in the finally block.
			HttpUtil.post("not a url", Arrays.asList(new BasicNameValuePair("cid", "x")));
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("IllegalArgumentException"));
	}
}

/*
 * 爬虫日志服务器的替身 (stand-in for the crawler-log server, which is not part of this project).
 * 运行: java stubs/LogServer.java [port]   (默认 8080, 只监听 localhost)
 * 接收 CLogImpl 发送的六种事件, 解码 UTF-8 表单, 每个事件在标准输出打印一行; 其它路径回答 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class LogServer
{
	private static final List<String> EVENTS = Arrays.asList("start", "beat", "stop", "exception", "error", "info");

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", LogServer::handle);
		server.start();
		System.out.println("crawler-log stand-in listening on http://localhost:" + port);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String event = path.startsWith("/json_api_") && path.endsWith(".action")
				? path.substring("/json_api_".length(), path.length() - ".action".length()) : "";
		int status = 404;
		if (EVENTS.contains(event) && "POST".equals(exchange.getRequestMethod()))
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			StringBuilder line = new StringBuilder(event);
			for (String pair : body.split("&"))
			{
				if (!pair.isEmpty())
				{
					line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
				}
			}
			System.out.println(line);
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}

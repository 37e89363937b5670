/*
 * Tests how CLogFactory gets its settings and reuses loggers. It reads elvatia.properties at class
 * load, and the classpath root wins over the copy beside CLogFactory's own code. configure(name)
 * and configure(stream) replace only the keys they contain. getLogger keeps one CLog per cid with
 * the values it had when first created, but an explicit call whose host or ip differs replaces the
 * cached one. The tests share the factory's static state, so each one configures the values it
 * checks.
 */
package elvatia.log;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.NameValuePair;
import org.junit.Test;

/**
 * 配置加载与实例缓存
 */
public class CLogFactoryTest
{
	/**
	 * 用新的类加载器加载 CLogFactory (可选的类路径根目录在前), 返回 getLogger() 的 host
	 */
	private static String hostAtClassLoad(URL... roots) throws Exception
	{
		// The two extra slots hold the locations of CLogFactory and of the HttpClient jar, so the
		// new loader can find the factory and its dependency. The given roots come first, so their
		// properties file is found before a bundled one. The null parent stops delegation to the
		// test's loader, so static initialisation runs again.
		URL[] urls = new URL[roots.length + 2];
		System.arraycopy(roots, 0, urls, 0, roots.length);
		urls[roots.length] = CLogFactory.class.getProtectionDomain().getCodeSource().getLocation();
		urls[roots.length + 1] = NameValuePair.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(urls, null))
		{
			// Reflection is needed because a class from this loader is a different type from the
			// test's CLogFactory, and a cast would fail.
			Object log = loader.loadClass("elvatia.log.CLogFactory").getMethod("getLogger").invoke(null);
			return (String) log.getClass().getMethod("getHost").invoke(log);
		}
	}

	private static void configure(String text) throws IOException
	{
		CLogFactory.configure(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void classLoadReadsClasspathRootFirst() throws Exception
	{
		Path root = Files.createTempDirectory("root");
		Files.write(root.resolve("elvatia.properties"), "host=http://root-first\n".getBytes());
		assertEquals("http://root-first", hostAtClassLoad(root.toUri().toURL()));
	}

	@Test
	public void classLoadFallsBackToBundledDefault() throws Exception
	{
		assertEquals("http://localhost:8080", hostAtClassLoad());
	}

	@Test
	public void configureFromFileUnderClasspathRoot() throws Exception
	{
		// getResource("") gives the test classpath root, so the file can then be found by its bare
		// resource name. The finally block deletes it even if the assertion fails.
		File file = new File(new File(CLogFactory.class.getClassLoader().getResource("").toURI()), "clog-test.properties");
		Files.write(file.toPath(), "host=http://from-file\ncid=file-cid\nip=10.0.0.9\n".getBytes());
		try
		{
			assertTrue(CLogFactory.configure("clog-test.properties"));
		}
		finally
		{
			file.delete();
		}
		assertEquals("http://from-file", CLogFactory.getLogger().getHost());
		// The file is gone now, so configure returns false, and the cid from the earlier load
		// stays in force.
		assertFalse(CLogFactory.configure("clog-test.properties"));
		assertEquals("file-cid", CLogFactory.getLogger().getCid());
	}

	@Test
	public void configureFromStreamKeepsMissingKeysAndClosesStream() throws Exception
	{
		configure("host=http://first\ncid=stream-a\nip=10.0.0.1\nctype=a\n");
		boolean[] closed = { false };
		CLogFactory.configure(new ByteArrayInputStream("cid=stream-b\n".getBytes())
		{
			@Override
			public void close()
			{
				closed[0] = true;
			}
		});
		assertTrue(closed[0]);
		CLog log = CLogFactory.getLogger();
		assertEquals("stream-b", log.getCid());
		assertEquals("http://first", log.getHost());
		assertEquals("10.0.0.1", log.getIp());
	}

	@Test
	public void loggerIsCachedPerCidWithValuesOfFirstUse() throws Exception
	{
		configure("host=http://old\ncid=cached\n");
		CLog log = CLogFactory.getLogger();
		configure("host=http://new\n");
		assertSame(log, CLogFactory.getLogger());
		assertSame(log, CLogFactory.getLogger("cached"));
		assertEquals("http://old", log.getHost());
		assertEquals("http://new", CLogFactory.getLogger("other-cached").getHost());
	}

	@Test
	public void explicitLoggerIsReusedOnlyWhileHostAndIpMatch()
	{
		CLog log = CLogFactory.getLogger("http://h", "explicit", "1.1.1.1", "a");
		assertSame(log, CLogFactory.getLogger("http://h", "explicit", "1.1.1.1", "b"));
		CLog otherHost = CLogFactory.getLogger("http://h2", "explicit", "1.1.1.1", "a");
		assertNotSame(log, otherHost);
		assertEquals("http://h2", otherHost.getHost());
		CLog otherIp = CLogFactory.getLogger("http://h2", "explicit", "2.2.2.2", "a");
		assertNotSame(otherHost, otherIp);
		assertSame(otherIp, CLogFactory.getLogger("explicit"));
	}
}

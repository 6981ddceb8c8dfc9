package cn.zaltaren.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在内嵌Jetty中运行调度器(servlet与filter模式)
 */
public class SimpleWebDispatcherTest {
	private static final String DEMO = "cn.zaltaren.simple.demo";
	/**
	 * Shared by all tests: root is the context resource base holding a template, a stylesheet and
	 * a symlink, and uploads receives multipart files.
	 */
	private static File root, uploads;
	private Server server;
	
	public static class DemoDispatcher extends SimpleWebDispatcher {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void config(SimpleWeb container) {
			// Points the container at the test's uploads directory so saved files can be read
			// back.
			container.setUploadPath(uploads.getPath());
		}
	}
	
	@BeforeClass
	public static void files() throws IOException {
		root = Files.createTempDirectory("root").toFile();
		uploads = Files.createTempDirectory("uploads").toFile();
		// The template prints msg, the name request parameter and root; with msg hi, name=ann and
		// context /app it renders "hi,ann,/app".
		Files.write(new File(root, "page.html").toPath(), "#(msg),#(param.name),#(root)".getBytes());
		Files.write(new File(root, "a.css").toPath(), "p{}".getBytes());
		File outside = File.createTempFile("outside", ".txt");
		// out.txt inside root links to a file outside root, for the check that such a file is not
		// served.
		Files.createSymbolicLink(new File(root, "out.txt").toPath(), outside.toPath());
	}
	
	private void start(String contextPath, String scanPackage, boolean filter) throws Exception {
		// Port 0 lets the OS choose a free port, which open reads back from the connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler(server, contextPath, ServletContextHandler.SESSIONS);
		handler.setResourceBase(root.getPath());
		if (filter) {
			// In filter mode the default servlet behind the filter answers whatever the dispatcher
			// passes on, so unmapped paths get its 404.
			handler.addFilter(DemoDispatcher.class, "/*", null).setInitParameter("scanPackage", scanPackage);
			handler.addServlet(DefaultServlet.class, "/");
		} else {
			ServletHolder holder = handler.addServlet(DemoDispatcher.class, "/*");
			holder.setInitParameter("scanPackage", scanPackage);
			// Init order 0 loads the servlet at server start, so scanning errors such as duplicate
			// routes surface from server.start().
			holder.setInitOrder(0);
			// Without a multipart config the servlet API does not parse multipart/form-data parts,
			// which the upload test needs.
			holder.getRegistration().setMultipartConfig(new MultipartConfigElement(uploads.getPath()));
		}
		server.start();
	}
	
	@After
	public void stop() throws Exception {
		server.stop();
	}
	
	private HttpURLConnection open(String path) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be asserted.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}
	
	private static String body(HttpURLConnection conn) throws IOException {
		try (Scanner scanner = new Scanner(conn.getInputStream(), "utf-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
	
	private String upload(String parts) throws IOException {
		HttpURLConnection conn = open("/app/demo/upload");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		// Appends the closing boundary, so callers pass only parts, each opened by --b and ended
		// by CRLF.
		conn.getOutputStream().write((parts + "--b--\r\n").getBytes("utf-8"));
		return body(conn);
	}
	
	@Test
	public void returnedMapGoesOutAsJson() throws Exception {
		start("/app", DEMO, false);
		HttpURLConnection conn = open("/app/demo/json?name=ann&age=6");
		assertEquals("application/json;charset=utf-8", conn.getContentType());
		// Demo.json stores age+1 under the name key: name=ann and age=6 give {"ann":7}.
		assertEquals("{\"ann\":7}", body(conn));
		// 参数无法解析时返回错误而非空的成功响应
		assertEquals(500, open("/app/demo/json?name=ann&age=x").getResponseCode());
	}
	
	@Test
	public void pojoAndServletObjectsAreBound() throws Exception {
		start("/app", DEMO, false);
		// The expected text joins name, id and whether all four injected objects were non-null
		// (ann, 7, true); a returned String comes back JSON-quoted.
		assertEquals("\"ann7true\"", body(open("/app/demo/pojo?name=ann&id=7")));
		assertEquals(500, open("/app/demo/pojo?name=ann&id=x").getResponseCode());
	}
	
	@Test
	public void modelAndViewIsRendered() throws Exception {
		start("/app", DEMO, false);
		// The template resolves against root, and root in the output shows the context path /app.
		assertEquals("hi,ann,/app", body(open("/app/demo/page?name=ann")));
	}
	
	@Test
	public void forwardAndRedirect() throws Exception {
		start("/app", DEMO, false);
		// go returns f:/a.css, so the forwarded response body is the stylesheet.
		assertEquals("p{}", body(open("/app/demo/go")));
		HttpURLConnection conn = open("/app/demo/away");
		assertEquals(302, conn.getResponseCode());
		// away returns r:/demo/json, and the Location header keeps the /app context prefix.
		assertTrue(conn.getHeaderField("Location").endsWith("/app/demo/json"));
	}
	
	@Test
	public void returnedFileIsDownloaded() throws Exception {
		start("/app", DEMO, false);
		HttpURLConnection conn = open("/app/demo/download");
		// A returned File is sent as an attachment named after the file.
		assertEquals("attachment;filename=a.css", conn.getHeaderField("Content-Disposition"));
		assertEquals("p{}", body(conn));
	}
	
	@Test
	public void uploadIsSavedAndFieldBound() throws Exception {
		start("/app", DEMO, false);
		String note = "--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n";
		String file = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\ndata\r\n";
		assertEquals("\"up.txt:hello\"", upload(note + file));
		// The file part is saved in uploads under its submitted name, and note binds from the
		// plain form field.
		assertEquals("data", new String(Files.readAllBytes(new File(uploads, "up.txt").toPath())));
		// 表单没有文件部分时绑定null
		assertEquals("\"null:hello\"", upload(note));
	}
	
	@Test
	public void staticFileHasItsOwnContentType() throws Exception {
		// 上下文路径"/a"在请求路径中再次出现
		start("/a", DEMO, false);
		// Here the context path appears twice; only the leading /a may be removed, or a.css would
		// not be found.
		HttpURLConnection conn = open("/a/a.css");
		assertTrue(conn.getContentType().startsWith("text/css"));
		assertEquals("p{}", body(conn));
	}
	
	@Test
	public void unknownPathOrFileOutsideRoot() throws Exception {
		start("/app", DEMO, false);
		assertEquals("功能正在开发中...", body(open("/app/nope")));
		// The symlink points outside root and gets the same fallback text as an unknown route.
		assertEquals("功能正在开发中...", body(open("/app/out.txt")));
	}
	
	@Test
	public void filterModeAnswersMappedRoute() throws Exception {
		start("/", DEMO, true);
		// Under context / the route has no prefix, and the mapped request is answered by the
		// filter itself.
		assertEquals("{\"ann\":7}", body(open("/demo/json?name=ann&age=6")));
		// 未映射的请求交给后续的servlet
		assertEquals(404, open("/nope").getResponseCode());
	}
	
	@Test
	public void destroyAndStartAgain() throws Exception {
		start("/app", DEMO, false);
		server.stop();
		// The second start reuses the shared SimpleWeb, so this checks that routes from the first
		// run do not block init.
		start("/app", DEMO, false);
		assertEquals("{\"ann\":7}", body(open("/app/demo/json?name=ann&age=6")));
	}
	
	@Test
	public void duplicateMappingStopsInit() throws Exception {
		try {
			start("/", "cn.zaltaren.simple.dup", false);
			fail();
		} catch (Exception e) {
			// The failure message names both classes that claim the path.
			assertTrue(e.getMessage().contains("Dup$A.java"));
			assertTrue(e.getMessage().contains("Dup$B.java"));
		} finally {
			// Clears any routes the failed init left in the shared instance so later tests start
			// clean.
			SimpleWeb.me().destroy();
		}
	}
}

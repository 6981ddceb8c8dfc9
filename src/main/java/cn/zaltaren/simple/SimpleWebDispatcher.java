/*
 * Routes each request, as servlet or filter, to a handler the SimpleWeb container maps to the path
 * after the context path. Either init stores the scan package and servlet context, then
 * initDispatcher saves the context path, initializes the container and passes it to the subclass's
 * config hook. In service, an unmapped path is served as a file under the container's root path. A
 * mapped path is executed, and its result becomes a template render, forward, redirect, file
 * download or JSON body. In filter mode only mapped paths reach service, and the rest go down the
 * chain.
 */
package cn.zaltaren.simple;

import cn.zaltaren.simple.beans.MappingDefine;
import cn.zaltaren.simple.beans.ModelAndView;

import com.alibaba.fastjson.JSON;
import com.jfinal.template.Engine;
import com.jfinal.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig
public abstract class SimpleWebDispatcher extends HttpServlet implements Filter {
	private static final long serialVersionUID = 1L;
	
	private String packageName;
	private CharSequence contextPath;
	private ServletContext context;
	
	private SimpleWeb container = SimpleWeb.me();
	
	abstract public void config(SimpleWeb container);
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("utf-8");
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/html;charset=utf-8");
		
		// Strips the context path: with context "/app", URI "/app/user/list" yields "/user/list";
		// with the root context "" the whole URI is kept.
		String mappinginfo = req.getRequestURI().substring(contextPath.length());
		MappingDefine define = container.findMapping(mappinginfo);
		
		if (define == null) {
			// 如果是静态资源映射
			String rootPath = String.valueOf(container.getRootPath());
			String fileName = rootPath + mappinginfo;
			File file = new File(fileName);
			// Comparing canonical paths rejects a request such as "/../secret.txt" whose resolved
			// file lies outside the root directory; any miss falls through to the fixed text
			// reply.
			if(file.exists() && file.isFile() && isWithin(new File(rootPath), file)) {
				resp.setContentType(context.getMimeType(file.getName()));
				
				ServletOutputStream os = resp.getOutputStream();
				FileInputStream input = new FileInputStream(file);
				processStaticResource(input, os);
			} else {
				resp.getWriter().append("功能正在开发中...");
			}
			return;
		}
		
		// Built before exec, so these maps show session, request attributes and parameters as they
		// were when the handler was called.
		Map<String, Object> _RenderData = prepareRenderData(req);
		
		Object result = container.exec(mappinginfo, define, req, resp);
		String view = null;
		
		if (result instanceof ModelAndView) {
			// Added after the defaults, so a model key such as "param" or "root" replaces the
			// built-in entry.
			_RenderData.putAll(((ModelAndView) result).allData());
			view = ((ModelAndView) result).getView();
		} else if(result instanceof String){
			// A String without "f:" or "r:" leaves view null and is sent below as a JSON string.
			if (((String) result).startsWith("f:") || ((String) result).startsWith("r:")) {
				view = (String) result;
			}
		} else if (result instanceof File){
			File file = (File)result;
			resp.setContentType("application/octet-stream");
			resp.addHeader("Content-Disposition","attachment;filename=" + URLEncoder.encode(file.getName(),"utf-8"));

			ServletOutputStream os = resp.getOutputStream();
			FileInputStream input = new FileInputStream(file);
			
			processStaticResource(input, os);
			
			return;
		}
		
		if (view != null) {
			if(view.startsWith("f:")) {
				req.getRequestDispatcher(view.substring(2)).forward(req, resp);
			} else if(view.startsWith("r:")) {
				// Redirects need the full path, so "r:/login" under context "/app" becomes
				// "/app/login", while forwards above stay context-relative.
				resp.sendRedirect(this.contextPath + view.substring(2));
			} else {
				Template template = Engine.use().getTemplate(view);
				template.render(_RenderData, resp.getWriter());
			}
		} else if(result != null) {
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().append(JSON.toJSONString(result));
		}
	}
	
	// 判断文件是否位于根目录之内
	private boolean isWithin(File base, File file) throws IOException {
		// Appending a separator to the base stops a sibling such as "/var/www2/a" from matching
		// base "/var/www"; the base directory itself also fails, since its path lacks the trailing
		// separator.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	// 输出静态资源到响应流
	private void processStaticResource(FileInputStream input, ServletOutputStream os) throws IOException {
		// Copies in 1024-byte chunks until read returns -1, then closes the response stream; the
		// input is closed in finally even when a write fails.
		int size = 0;
		byte[] buffer = new byte[1024];
		
		try {
			while ((size = input.read(buffer)) != -1) {
				os.write(buffer, 0, size);
			}

			os.close();
		} finally {
			input.close();
		}
	}

	// 准备渲染数据
	private Map<String, Object> prepareRenderData(HttpServletRequest req) {
		Map<String, Object> _RenderData = new HashMap<>();
		
		// getSession() creates a session when none exists, so every mapped request ends up with
		// one.
		Enumeration<String> names = req.getSession().getAttributeNames();
		Map<String, Object> sessionMap = new HashMap<>();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			sessionMap.put(name, req.getSession().getAttribute(name));
		}
		_RenderData.put("session", sessionMap);
		
		names = req.getAttributeNames();
		Map<String, Object> requestMap = new HashMap<>();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			requestMap.put(name, req.getAttribute(name));
		}
		_RenderData.put("request", requestMap);
		
		names = req.getParameterNames();
		Map<String, Object> paramMap = new HashMap<>();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			paramMap.put(name, req.getParameter(name));
		}
		_RenderData.put("param", paramMap);
		
		_RenderData.put("root", contextPath);
		return _RenderData;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		packageName 		= getPackageName(config.getInitParameter("scanPackage"));
		context 			= config.getServletContext();
		
		initDispatcher();
	}
	/**
	 * 初始化调度器(servlet与filter模式共用)
	 * @throws ServletException
	 */
	private void initDispatcher() throws ServletException {
		contextPath = context.getContextPath();
		container.init(context, packageName);
		config(container);
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// 只处理已映射的请求, 其余交给后续的过滤器与servlet
		if (container.findMapping(((HttpServletRequest) request).getRequestURI().substring(contextPath.length())) == null) {
			chain.doFilter(request, response);
		} else {
			// HttpServlet's public service casts to the HTTP types and calls the protected service
			// above, so mapped requests take the same path as in servlet mode.
			this.service(request, response);
		}
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		packageName 		= getPackageName(config.getInitParameter("scanPackage"));
		context 			= config.getServletContext();
		
		initDispatcher();
	}
	
	private String getPackageName(String packageName) {
		if(packageName == null || "".equals(packageName)) {
			// getClass() is the runtime subclass, so a blank or missing "scanPackage" falls back
			// to the concrete dispatcher's package, not this abstract class's.
			packageName = this.getClass().getPackage().getName();
		}
		return packageName;
	}
	
	protected ServletContext getContext() {
		return context;
	}
	
	@Override
	public void destroy() {
		// Serves both Servlet and Filter shutdown: releases the container, then runs HttpServlet's
		// own destroy.
		container.destroy();
		super.destroy();
	}

}

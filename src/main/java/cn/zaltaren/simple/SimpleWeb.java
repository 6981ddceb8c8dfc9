/*
 * Holds the process-wide routing state in one shared instance reached through me(). init records
 * the root path and a default upload folder, then fills the route table from a package scan.
 * findMapping looks a route up by name, exec hands a request and its route to the utility that
 * invokes it, and destroy empties the table. Because the instance is shared, init, the setters and
 * destroy affect every caller.
 */
package cn.zaltaren.simple;

import cn.zaltaren.simple.beans.MappingDefine;
import cn.zaltaren.simple.utils.SimpleWebUtil;

import com.jfinal.template.Engine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 容器: 保存URL映射、根目录与上传目录
 */
public class SimpleWeb {
	private static final SimpleWeb me = new SimpleWeb();
	
	private Map<String, MappingDefine> mappinfos = new HashMap<>();
	private String rootPath;
	private String uploadPath;
	
	public static SimpleWeb me() {
		return me;
	}
	
	/**
	 * 扫描包并收集映射
	 */
	public void init(ServletContext context, String packageName) throws ServletException {
		setRootPath(context.getRealPath("/"));
		File temp = (File) context.getAttribute(ServletContext.TEMPDIR);
		// The default upload folder is the servlet container's temp directory, or null when the
		// context provides none.
		uploadPath = temp == null ? null : temp.getPath();
		SimpleWebUtil.findMapping(SimpleWebUtil.scanPackage(packageName, null), mappinfos);
	}
	
	public MappingDefine findMapping(String mappinfo) {
		return mappinfos.get(mappinfo);
	}
	
	public Object exec(String mappinfo, MappingDefine define, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		return SimpleWebUtil.exec(mappinfo, define, req, resp);
	}
	
	public String getRootPath() {
		return rootPath;
	}
	
	// 根目录同时作为模板目录
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
		// The root also becomes the template engine's base path, so view names resolve relative to
		// the web root.
		Engine.use().setBaseTemplatePath(rootPath);
	}
	
	public String getUploadPath() {
		return uploadPath;
	}
	
	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}
	
	public void destroy() {
		// Only the route table is cleared; root and upload paths stay, and a later init starts
		// from an empty table.
		mappinfos.clear();
	}
}

/*
 * Example controller mapped under hello. Its public methods each return a different kind of
 * result: a map, a bound object, a template view, a forward or redirect string, or a file. The
 * upload method reports where its received file sits under /upload.
 */
package cn.zaltaren.example;

import cn.zaltaren.simple.SimpleWeb;
import cn.zaltaren.simple.annotations.Mapping;
import cn.zaltaren.simple.beans.ModelAndView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例控制器: 每个方法对应一个URL /hello/方法名
 */
@Mapping("hello")
public class HelloController {
	
	// JSON
	public Map<String, Object> json(String name, int age) {
		Map<String, Object> map = new HashMap<>();
		map.put("name", name);
		// nextAge is one more than the bound age, so age 6 gives 7.
		map.put("nextAge", age + 1);
		return map;
	}
	
	// POJO参数
	public User user(User user) {
		return user;
	}
	
	// 模板页面
	public ModelAndView page(ModelAndView mv, String name) {
		mv.setView("hello.html");
		mv.addData("name", name);
		return mv;
	}
	
	public String forward() {
		// The f: prefix asks for a forward and r: for a redirect, the same forms the dispatcher
		// tests check.
		return "f:/index.html";
	}
	
	public String redirect() {
		return "r:/hello/page?name=redirected";
	}
	
	// 文件下载
	public File download() {
		return new File(SimpleWeb.me().getRootPath(), "download.txt");
	}
	
	// 文件上传
	public Map<String, Object> upload(File file, String note) {
		Map<String, Object> map = new HashMap<>();
		// file is null when the form had no file part, so saved is reported as null rather than
		// failing.
		map.put("saved", file == null ? null : "/upload/" + file.getName());
		map.put("note", note);
		return map;
	}
	
	public static class User {
		public String name;
		public int age;
	}
}

/*
 * Test controller under route prefix demo. Each method exercises one binding or result type that
 * SimpleWebDispatcherTest checks: JSON map, POJO plus servlet objects, template view, forward,
 * redirect, download and upload.
 */
package cn.zaltaren.simple.demo;

import cn.zaltaren.simple.SimpleWeb;
import cn.zaltaren.simple.annotations.Mapping;
import cn.zaltaren.simple.beans.ModelAndView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 测试用控制器
 */
@Mapping("demo")
public class Demo {
	
	public Map<String, Object> json(String name, Integer age) {
		Map<String, Object> map = new HashMap<>();
		map.put(name, age + 1);
		return map;
	}
	
	public String pojo(User user, HttpServletRequest req, HttpServletResponse resp, HttpSession session, ModelAndView mv) {
		return user.name + user.id + (req != null && resp != null && session != null && mv != null);
	}
	
	/**
	 * The annotation replaces the method name, so this answers /demo/page rather than
	 * /demo/render.
	 */
	@Mapping("/page")
	public ModelAndView render(ModelAndView mv) {
		mv.setView("page.html");
		mv.addData("msg", "hi");
		return mv;
	}
	
	public String go() {
		return "f:/a.css";
	}
	
	public String away() {
		return "r:/demo/json";
	}
	
	public File download() {
		return new File(SimpleWeb.me().getRootPath(), "a.css");
	}
	
	public String upload(File file, String note) {
		return (file == null ? null : file.getName()) + ":" + note;
	}
	
	public static class Base {
		int id;
	}
	
	/**
	 * id is inherited from Base, so binding has to fill superclass fields too; name=ann&id=7 sets
	 * both.
	 */
	public static class User extends Base {
		String name;
	}
}

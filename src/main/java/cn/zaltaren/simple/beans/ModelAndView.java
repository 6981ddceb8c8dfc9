/*
 * Carries a template name and named values for rendering. addData overwrites any earlier value of
 * the same name, and allData returns the live map.
 */
package cn.zaltaren.simple.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * 视图与模板数据
 */
public class ModelAndView {
	private String view;
	private Map<String, Object> data = new HashMap<>();
	
	public String getView() {
		return view;
	}
	
	public void setView(String view) {
		this.view = view;
	}
	
	public void addData(String name, Object value) {
		data.put(name, value);
	}
	
	public Map<String, Object> allData() {
		return data;
	}
}

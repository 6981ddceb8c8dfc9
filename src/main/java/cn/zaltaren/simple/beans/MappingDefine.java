/*
 * Pairs a controller instance with the reflected method a route invokes on it; both are set only
 * in the constructor.
 */
package cn.zaltaren.simple.beans;

import java.lang.reflect.Method;

/**
 * 映射定义: 实例与方法
 */
public class MappingDefine {
	private Object instance;
	private Method method;
	
	public MappingDefine(Object instance, Method method) {
		this.instance = instance;
		this.method = method;
	}
	
	public Object getInstance() {
		return instance;
	}
	
	public Method getMethod() {
		return method;
	}
}

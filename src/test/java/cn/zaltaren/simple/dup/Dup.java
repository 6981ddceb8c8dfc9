/*
 * Two nested classes both map to x with a method named same, so the scan meets a duplicate route.
 */
package cn.zaltaren.simple.dup;

import cn.zaltaren.simple.annotations.Mapping;

/**
 * 两个类映射同一路径
 */
public class Dup {
	@Mapping("x")
	public static class A {
		public void same() {}
	}
	
	@Mapping("x")
	public static class B {
		public void same() {}
	}
}

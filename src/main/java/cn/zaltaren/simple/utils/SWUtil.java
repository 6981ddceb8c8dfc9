/*
 * Scans a classpath package for class names, registers the methods of classes annotated with
 * Mapping under a combined URL path, and later calls a registered method for a request.
 * scanPackage produces the name list that findMapping reads, and findMapping fills a
 * caller-supplied map from path to MappingDefine. exec takes one such define and builds the call
 * arguments through prepare and the two parse overloads. Each mapped class gets a single instance,
 * shared by all of its methods.
 */
package cn.zaltaren.simple.utils;

import cn.zaltaren.simple.annotations.Mapping;
import cn.zaltaren.simple.beans.MappingDefine;
import cn.zaltaren.simple.beans.ModelAndView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SW帮助类
 */
public class SWUtil {

	/**
	 * 获取类加载器
	 */
	public static ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	/**
	 * 包扫描
	 * @return list:	类全名列表
	 */
	public static List<String> scanPackage(String name, String exclude) {
		// The listFiles filter acts only as a visitor: it always returns false, so the returned
		// array is ignored and names are gathered in result instead. For example, name "a.b" with
		// child Foo.class adds "a.b.Foo".
		List<String> result = new ArrayList<String>();
		// 本地路径
		URL url = getClassLoader().getResource(name.replaceAll("\\.", "/"));
		// 遍历
		new File(url.getFile()).listFiles(
				(File child) -> {
					// 子包进一步遍历
					if (child.isDirectory())
						result.addAll(scanPackage(
								name + "." + child.getName(),
								exclude));
					// 选取合适的.class
					else if (child.getName().endsWith(".class")) {
						String clsName = name + "." +
									  child.getName().replaceAll("\\.class", "");
						// exclude is compared against the full class name, so only that exact
						// class is skipped.
						if (clsName.equals(exclude)) {
							return false;
						}
						result.add(clsName);
					}
					return false;
				});
		return result;
	}

	/**
	 * 在类名列表中 查询URL映射
	 */
	public static void findMapping(
			List<String> clsNames,
			Map<String, MappingDefine> mappinfos) throws ServletException {
		for (String className : clsNames) {
			try {
				// 加载类
				Class<?> clz = Class.forName(className);
				// 获取映射URL
				Mapping mapping = clz.getAnnotation(Mapping.class);
				if (mapping != null) {
					String path = mapping.value();
					// An empty class path becomes "/", and a missing leading slash is added.
					path = "".equals(path) ? "/" : path;
					path = path.startsWith("/") ? path : "/" + path;
					// 创建实例
					Object instance = clz.newInstance();
					// 获取全部方法
					Method[] methods = clz.getDeclaredMethods();
					// Every declared method is mapped, annotated or not; an unannotated method, or
					// one with an empty value, uses "/" plus its own name.
					for (Method method : methods) {
						String pathm = "/" + method.getName();
						Mapping mapp =  method.getAnnotation(Mapping.class);
						if (mapp != null) {
							String temp = mapp.value();
							pathm = "".equals(temp) ? pathm : temp;
						}
						pathm = pathm.startsWith("/") ? pathm : "/" + pathm;
						// 完整路径
						String mappinfo = (path + pathm).replaceAll("/+", "/");
						// A path that is already registered aborts the whole scan with a message
						// naming both methods. Entries added before that point stay in the map.
						if (mappinfos.containsKey(mappinfo)) {
							StringBuffer msg = new StringBuffer();
							msg.append("\n========================================================================\n");
							msg.append("重复定义:\t" + mappinfo + "\n");
							msg.append("在类:\t" + clz.getName() + ".java\n");
							msg.append("方法:\t" + method.getName());

							MappingDefine define = mappinfos.get(mappinfo);
							msg.append("\n========================================================================\n");
							msg.append("与类:\t" + define.getInstance().getClass().getName() + ".java\n");
							msg.append("方法:\t" + define.getMethod().getName());
							msg.append("\n========================================================================\n");
							throw new ServletException(msg.toString());
						}
						mappinfos.put(mappinfo, new MappingDefine(instance, method));
					}
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException e) {
				// A class that fails to load or instantiate is printed and skipped, and the loop
				// goes on with the next name.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 执行
	 */
	public static Object exec(String mappinfo, MappingDefine define, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// 实例
		Object instance = define.getInstance();
		// 方法
		Method method = define.getMethod();
		// 结果
		Object result = null;
		try {
			// 无参
			Parameter[] types = method.getParameters();
			if (types.length == 0) {
				result = method.invoke(instance);
			} else {
				// 有参
				Object[] args = prepare(types, req, resp);
				// Arguments are matched to the method's parameters by position.
				result = method.invoke(instance, args);
			}
		} catch (Exception e) {
			// 异常
			throw new ServletException(e);
		}
		return result;
	}

	/**
	 * 准备
	 */
	private static Object[] prepare(
			Parameter[] params,
			HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		Object[] result = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			// Each value is looked up by the parameter's reflected name; it may be null when no
			// such request parameter exists.
			String v = req.getParameter(params[i].getName());
			result[i] = SWUtil.parse(v, params[i].getType(), req, resp);
		}
		return result;
	}

	/**
	 * 解析
	 */
	private static <T> Object parse(String v, Class<T> type, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// Types are matched by lower-cased simple name, so int and Integer both reach
		// Integer.parseInt.
		String name = type.getSimpleName().toLowerCase();
		if ("modelandview".equals(name)) {
			return new ModelAndView();
		} else if ("httpservletrequest".equals(name)) {
			return req;
		} else if ("httpservletresponse".equals(name)) {
			return resp;
		} else if ("httpsession".equals(name)) {
			return req.getSession();
		} else if (v == null && type.getClassLoader() == null) {
			return null;
		} else if ("byte".equals(name)) {
			return Byte.parseByte(v);
		} else if ("short".equals(name)) {
			return Short.parseShort(v);
		} else if ("int".equals(name) || "integer".equals(name)) {
			return Integer.parseInt(v);
		} else if ("long".equals(name)) {
			return Long.parseLong(v);
		} else if ("float".equals(name)) {
			return Float.parseFloat(v);
		} else if ("double".equals(name)) {
			return Double.parseDouble(v);
		} else if ("boolean".equals(name)) {
			return Boolean.parseBoolean(v);
		} else if (type.getClassLoader() != null) {
			return parse(type, req);
		}
		// Any other type, such as String, receives the raw parameter string.
		return v;
	}

	/**
	 * 将url参数全部填入对象属性
	 */
	private static <T> T parse(Class<T> type, HttpServletRequest req) throws ServletException {
		T instance = null;
		try {
			if (type == null || req == null)
				return instance;
			// This needs a no-argument constructor. Only the class's own declared fields are set,
			// each from the parameter with the same name and converted through the first parse,
			// with a null response.
			instance = type.newInstance();
			Field[] fields = type.getDeclaredFields();
			for (Field field : fields) {
				String name = field.getName();
				String value = req.getParameter(name);
				if (value != null) {
					field.setAccessible(true);
					field.set(instance, SWUtil.parse(value, field.getType(), req, null));
				}
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		return instance;
	}
}

/*
 * Reflection helpers behind the container's routing. scanPackage collects class names from a
 * package directory on the class path. findMapping instantiates each class carrying Mapping and
 * registers its declared methods under combined paths. exec invokes a registered method with
 * arguments built from the request by type: servlet objects and a fresh ModelAndView directly,
 * application classes as field-filled beans, and other types from one request value. Multipart
 * fields are read as UTF-8 text and uploaded files are saved to the upload path.
 */
package cn.zaltaren.simple.utils;

import cn.zaltaren.simple.SimpleWeb;
import cn.zaltaren.simple.annotations.Mapping;
import cn.zaltaren.simple.beans.MappingDefine;
import cn.zaltaren.simple.beans.ModelAndView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class SimpleWebUtil {

	public static ClassLoader getClassLoader(){
		return Thread.currentThread().getContextClassLoader();
	}
	
	public static List<String> scanPackage(String name, final String exclude){
		List<String> result = new ArrayList<>();
		URL url = getClassLoader().getResource(name.replaceAll("\\.", "/"));

		// The filter returns false so listFiles keeps nothing; it only visits each child: package
		// "a.b" with "C.class" adds "a.b.C", and subdirectory "d" recurses into "a.b.d".
		new File(url.getFile()).listFiles((child) -> {
			if (child.isDirectory()){
				result.addAll(scanPackage(name + "." + child.getName(), exclude));
			} else if(child.getName().endsWith(".class")) {
				String clsName = name + "." + (child.getName().replaceAll("\\.class", ""));
				if(!clsName.equals(exclude)){
					result.add(clsName);
				}
			}
			return false;
		});
		return result;
	}
	
	public static void findMapping(List<String> clsNames, Map<String, MappingDefine> mappinfos) throws ServletException {
		for(String className : clsNames) {
			try {
				Class<?> clz = Class.forName(className);
				 
				Mapping mapping = clz.getAnnotation(Mapping.class);
				if(mapping != null) {
					String path = mapping.value();
					// Class path examples: "" becomes "/", and "user" becomes "/user".
					path = "".equals(path) ? "/" : path;
					path = path.startsWith("/") ? path : "/" + path;
					
					Object instance = clz.newInstance();
					// getDeclaredMethods covers every method declared in the class, annotated or
					// not and whatever its access, but no inherited ones.
					Method[] methods = clz.getDeclaredMethods();
					
					for(Method method : methods) {
						String pathm = "/" + method.getName();
						Mapping mapp = method.getAnnotation(Mapping.class);
						if(mapp != null) {
							String temp = mapp.value();
							pathm = "".equals(temp) ? pathm : temp;
						}
						pathm = pathm.startsWith("/") ? pathm : "/" + pathm;
						
						// For class "/user" and unannotated method list, "/user" + "/list" gives
						// "/user/list"; for class "/" the doubled slash in "//list" collapses to
						// "/list".
						String mappinfo = (path + pathm).replaceAll("/+", "/");
						if(mappinfos.containsKey(mappinfo)) {
							StringBuffer msg = new StringBuffer();
							msg.append("\n========================================================================\n");
							msg.append("重复定义:\t" + mappinfo + "\n");
							msg.append("在类:\t" + clz.getName()+ ".java\n");
							msg.append("方法:\t" + method.getName());
							
							MappingDefine define = mappinfos.get(mappinfo);
							msg.append("\n========================================================================\n");
							msg.append("与类:\t" + define.getInstance().getClass().getName()+ ".java\n");
							msg.append("方法:\t" + define.getMethod().getName());
							msg.append("\n========================================================================\n");
							
							// ServletException is outside the catch below, so a duplicate aborts
							// the whole scan, naming both classes and methods.
							throw new ServletException(msg.toString());
						}
						
						mappinfos.put(mappinfo, new MappingDefine(instance, method));
					}
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 执行映射方法
	public static Object exec(String mappinfo, MappingDefine define, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		Object instance = define.getInstance();
		Method method = define.getMethod();

		Object result = null;
		try {
			Parameter[] parameters = method.getParameters();
			if(parameters.length == 0){
				result = method.invoke(instance);
			} else {
				Object[] args = prepare(parameters, req, resp);
				result = method.invoke(instance, args);
			}
		} catch (Exception e) {
			// Any failure, including an exception thrown by the handler itself, reaches the caller
			// wrapped in a ServletException.
			throw new ServletException(e);
		}
		return result;
	}
	/**
	 * 准备参数类型
	 */
	private static Object[] prepare(Parameter[] params, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		Object[] result = new Object[params.length];
		for(int i = 0; i < params.length; i++) {
			// Parameter names come from the class file; without compiled parameter names they read
			// as "arg0", "arg1", and request values are looked up under those names.
			result[i] = parse(params[i].getName(), params[i].getType(), req, resp);
		}
		return result;
	}

	private static <T> Object parse(String paramName, Class<T> type, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// Matching uses the lowercase simple name, so any class named ModelAndView matches
		// whatever its package, and "long" covers both long and Long.
		String paramTypeName = type.getSimpleName().toLowerCase();
		if ("modelandview".equals(paramTypeName)) {
			return new ModelAndView();
		} else if ("httpservletrequest".equals(paramTypeName)) {
			return req;
		} else if ("httpservletresponse".equals(paramTypeName)) {
			return resp;
		} else if ("httpsession".equals(paramTypeName)) {
			return req.getSession();
		}
		
		// 获取POJO bean
		if (type.getClassLoader() != null) {
			// Reached only for types with a class loader; primitives and core types such as
			// String, Integer or java.io.File report null and take the else branch.
			return parse(type, req);
		} else {
			Object v = getValueFromRequest(paramName, req);
			if (v == null) {
				return null;
			}

			// 基本变量解析
			if ("byte".equals(paramTypeName)) {
				return Byte.parseByte((String) v);
			} else if ("short".equals(paramTypeName)) {
				return Short.parseShort((String) v);
			} else if ("int".equals(paramTypeName) 
					|| "integer".equals(paramTypeName)) {
				return Integer.parseInt((String) v);
			} else if ("long".equals(paramTypeName)) {
				return Long.parseLong((String) v);
			} else if ("float".equals(paramTypeName)) {
				return Float.parseFloat((String) v);
			} else if ("double".equals(paramTypeName)) {
				return Double.parseDouble((String) v);
			} else if ("boolean".equals(paramTypeName)) {
				return Boolean.parseBoolean((String) v);
			}
			// Types with no branch above, such as String or an uploaded File, keep the raw value.
			return v;
		}
	}
	/**
	 * 从请求中取值
	 */
	private static Object getValueFromRequest(String paramName, HttpServletRequest req) throws ServletException {
		String contentType = req.getContentType();
		if(null != contentType && contentType.startsWith("multipart/")){
			try {
				Part p = req.getPart(paramName);
				if (p == null) {
					return null;
				}
				String partContentType = p.getContentType();
				InputStream input = p.getInputStream();

				if (null == partContentType) {
					// A part without a content type is an ordinary form field; its whole body,
					// sized by getSize, is read as UTF-8 text.
					byte[] b = new byte[(int) p.getSize()];
					new DataInputStream(input).readFully(b);
					input.close();
					return new String(b, "utf-8");
				} else {
					// 处理上传文件，只保留文件名部分，防止路径穿越
					String fileName = new File(p.getSubmittedFileName()).getName();
					// "../x/a.txt" is stored as "a.txt" in the upload path, replacing any existing
					// file of that name.
					fileName = SimpleWeb.me().getUploadPath() + "/" + fileName;
					
					File file = new File(fileName);
					FileOutputStream fos = new FileOutputStream(file, false);
					
					int size = 0;
					byte[] buffer = new byte[1024];
					try {
						while ((size = input.read(buffer)) != -1) {
							fos.write(buffer, 0, size);
						}
					} finally {
						fos.close();
						input.close();
					}
					
					return file;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		} else {
			// Non-multipart requests use getParameter, which returns the first value of a repeated
			// parameter.
			return req.getParameter(paramName);
		}
	}

	private static <T> T parse(Class<T> type, HttpServletRequest req) throws ServletException {
		T instance = null;
		try {
			if (type != null && req != null) {
				instance = type.newInstance();

				Field[] fields = getFields(type);
				for (final Field field : fields) {
					String name = field.getName();
					Object value = getValueFromRequest(name, req);
					if (value != null) {
						field.setAccessible(true);
						// Each field goes through the same type rules as a method parameter, so a
						// field whose type is an application class becomes a nested bean.
						field.set(instance, parse(name, field.getType(), req, null));
					}
				}
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		return instance;
	}
	/**
	 * 获取对象的所有变量
	 */
	public static Field[] getFields(Class<?> type) {
		// Collects the subclass's fields first, then each superclass's up to Object, private and
		// static ones included.
		List<Field> fieldsList = new ArrayList<>();
		Class<?> clz = type;
		while (clz != null) {
			fieldsList.addAll(Arrays.asList(clz.getDeclaredFields()));
			clz = clz.getSuperclass();
		}
		return fieldsList.toArray(new Field[0]);
	}

}

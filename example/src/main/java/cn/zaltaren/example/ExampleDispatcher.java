/*
 * Subclasses the dispatcher so uploads go to an upload folder under the container's root path,
 * creating that folder first if it is missing.
 */
package cn.zaltaren.example;

import cn.zaltaren.simple.SimpleWeb;
import cn.zaltaren.simple.SimpleWebDispatcher;

import java.io.File;

/**
 * 示例调度器: 上传文件保存到根目录下的upload
 */
public class ExampleDispatcher extends SimpleWebDispatcher {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void config(SimpleWeb container) {
		File upload = new File(container.getRootPath(), "upload");
		upload.mkdirs();
		container.setUploadPath(upload.getPath());
	}
}

/*
 * Plain holder for one tab page: its title, page address and type, image, window name and the
 * RDCloudWindow that shows it. It has only getters and setters, with no checks or defaults beyond
 * Java's.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;

/**
 * 选项卡的一页：标题、页面地址与类型、图片和显示该页的窗口
 */
public class MenuInfo {
	private String menu;
	private int type;
	private String url;
	private String windowName;
	private String img;
	/**
	 * Stays null until setView is called.
	 */
	private RDCloudWindow view;

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWindowName() {
		return windowName;
	}

	public void setWindowName(String windowName) {
		this.windowName = windowName;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public RDCloudWindow getView() {
		return view;
	}

	public void setView(RDCloudWindow view) {
		this.view = view;
	}
}

/*
 * Shows the guide pages: onCreate inflates the guide layout, resolved by name, and hands page
 * setup to GuideContoler. The back key is consumed, and the splash folder under the app resource
 * path is deleted on destroy.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.util.FileUtil;

import java.io.File;

public class GuideActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读取引导页的布局文件
		setContentView(RDResourceManager.getInstance().getLayoutId("activity_guide"));

		// 初始化引导页的滑动页面
		initViewPager();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initViewPager(){
		GuideContoler contoler = new GuideContoler(this);
		contoler.init();
	}
	@Override
	protected void onDestroy() {
		//删除splash目录
		String path = ResManagerFactory.getResManager().getPath(ResManager.APP_URI) + File.separator + "splash";
		// The folder <app path>/splash is deleted each time this activity is destroyed, before
		// super.onDestroy runs.
		FileUtil.delFolder(path);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true without calling super means Back neither finishes nor leaves this screen;
		// other keys pass through.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

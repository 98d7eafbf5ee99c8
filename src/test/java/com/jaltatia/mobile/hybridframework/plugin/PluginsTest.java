/*
 * Calls the image plug-ins ImageTools, ImageCompressor and PathButton through Host.call on the
 * root view, and reads their answers from the last script evaluated on that view. Answers that
 * come later are awaited with callback, which polls for a script starting with the callback
 * expression. Input images come from ClipScreensTest.image or temp files. Each answer passes a
 * status code first, 0 on success, followed by any data.
 */
package com.jaltatia.mobile.hybridframework.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.plugin.imageTools.ImageTools;
import com.jaltatia.mobile.hybridframework.plugin.pathbutton.PathButton;
import com.jaltatia.mobile.hybridframework.plugin.plugin_imagecompressor.ImageCompressor;
import com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor.ClipScreensTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The image plug-ins called from a page through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PluginsTest {

	/** Waits for the next script that calls cb and returns it. */
	static String callback(RDCloudView view, String cb) {
		// Only the latest evaluated script is inspected, with the looper run between checks; after
		// 200 tries without a match null is returned, which then fails the caller's assertEquals.
		for (int i = 0; i < 200; i++) {
			String js = shadowOf(view).getLastEvaluatedJavascript();
			// Matches the (cb) prefix that comes before the argument list, as in (ok)(0,'...');.
			if (js != null && js.startsWith("(" + cb + ")")) {
				return js;
			}
			Host.idle(0);
		}
		return null;
	}

	@Test
	public void toBase64GivesTheFileBytesOrCode1() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		byte[] bytes = "image bytes".getBytes("UTF-8");
		File file = File.createTempFile("img", ".bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		// Success gives code 0 and the file's Base64 text; Base64.DEFAULT adds line breaks, which
		// appear in the quoted script string escaped as backslash-n.
		Host.call(root, ImageTools.class.getName(), "toBase64", file.getPath(), "ok");
		assertEquals("(ok)(0,'" + Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "\\n") + "');",
				callback(root, "ok"));
		// A path that does not exist gives code 1 and an empty string.
		Host.call(root, ImageTools.class.getName(), "toBase64", file.getPath() + ".none", "missing");
		assertEquals("(missing)(1,'');", callback(root, "missing"));
	}

	@Test
	public void compressorReadsMetaDataAndWritesASmallerImage() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		String png = ClipScreensTest.image(200, 100);
		String cls = ImageCompressor.class.getName();
		Host.call(root, cls, "getMetaData", png, "meta");
		// Robolectric's decoder reads no mime type, which comes as an empty JSON string.
		assertEquals("(meta)(0,'{\"width\":200, \"height\":100, \"mime\":\"\"}');", callback(root, "meta"));
		File jpg = File.createTempFile("out", ".jpg");
		// Options are loose JSON with unquoted keys: size caps the output at 20000 bytes, and
		// width and height give the output size, both checked by decoding the written file.
		Host.call(root, cls, "compress", png, jpg.getPath(), "{type:0,size:20000,width:50,height:25}", "done");
		assertEquals("(done)(0);", callback(root, "done"));
		Bitmap small = BitmapFactory.decodeFile(jpg.getPath());
		assertEquals(50, small.getWidth());
		assertEquals(25, small.getHeight());
		assertTrue(jpg.length() <= 20000);
		// Metadata of a missing file gives code 1 with no second argument.
		Host.call(root, cls, "getMetaData", png + ".none", "gone");
		assertEquals("(gone)(1);", callback(root, "gone"));
	}

	@Test
	public void compressToPngWritesPngData() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		File png = File.createTempFile("out", ".png");
		Host.call(root, ImageCompressor.class.getName(), "compress", ClipScreensTest.image(20, 10), png.getPath(),
				"{type:1,width:10,height:5}", "done");
		assertEquals("(done)(0);", callback(root, "done"));
		assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, "ISO-8859-1"));
		// Without width and height the image keeps its size, 20 pixels wide.
		Host.call(root, ImageCompressor.class.getName(), "compress", ClipScreensTest.image(20, 10), png.getPath(),
				"{type:1}", "whole");
		assertEquals("(whole)(0);", callback(root, "whole"));
		assertEquals(20, BitmapFactory.decodeFile(png.getPath()).getWidth());
	}

	@Test
	public void compressWithBadOptionsReportsFailureNotSuccess() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		String png = ClipScreensTest.image(20, 10);
		// With only size set to 1 the callback receives code 3 rather than 0.
		Host.call(root, ImageCompressor.class.getName(), "compress", png, png + ".jpg", "{size:1}", "done");
		assertEquals("(done)(3);", callback(root, "done"));
	}

	@Test
	public void pathButtonShowsOpensCallsBackAndGoes() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		String cls = PathButton.class.getName();
		// The button view is added to the parent of root's own view, so the child count before
		// init gives the index where the menu appears.
		ViewGroup parent = (ViewGroup) root.getSelfView().getParent();
		int before = parent.getChildCount();
		// The margin array's values of 10 show up again as the 10 added to the expected
		// bottomMargin in the next test.
		Host.call(root, cls, "init", "13", ClipScreensTest.image(20, 20), "1", "[10,10,10,10]");
		Host.call(root, cls, "setImages", "[\"" + ClipScreensTest.image(10, 10) + "\",\""
				+ ClipScreensTest.image(10, 10) + "\"]");
		Host.call(root, cls, "addListener", "item");
		Host.call(root, cls, "showButton");
		// Two item images give five children and one image gives three, so each item image adds
		// two children to one more.
		ViewGroup menu = (ViewGroup) parent.getChildAt(before);
		assertEquals(5, menu.getChildCount());
		// showButton shows the view but leaves the menu closed; toggleButton opens it.
		assertEquals("false", Host.call(root, cls, "isButtonShowing"));
		Host.call(root, cls, "toggleButton");
		assertEquals("true", Host.call(root, cls, "isButtonShowing"));
		// Tapping child 3 calls the listener with the string '1'.
		menu.getChildAt(3).performClick();
		assertEquals("(item)('1');", callback(root, "item"));
		Host.call(root, cls, "hideButton");
		// hideButton only makes the menu GONE; removeButton then takes it out of the parent, back
		// to the earlier child count.
		assertEquals(View.GONE, menu.getVisibility());
		Host.call(root, cls, "removeButton");
		assertEquals(before, parent.getChildCount());
	}

	@Test
	public void pathButtonTakesUndecodableImagesAndASingleItem() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		String cls = PathButton.class.getName();
		ViewGroup parent = (ViewGroup) root.getSelfView().getParent();
		int before = parent.getChildCount();
		// As on a device, a file that is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String none = ClipScreensTest.image(10, 10) + ".none";
		// The main button image does not exist, yet init and showButton still build the menu.
		Host.call(root, cls, "init", "13", none, "1", "[10,10,10,10]");
		Host.call(root, cls, "setImages", "[\"" + ClipScreensTest.image(10, 10) + "\"]");
		Host.call(root, cls, "showButton");
		ViewGroup menu = (ViewGroup) parent.getChildAt(before);
		assertEquals(3, menu.getChildCount());
		// One item sits in the middle of the quarter arc, 400 * cos 45° from the main button.
		assertEquals(283 + 10, ((ViewGroup.MarginLayoutParams) menu.getChildAt(1).getLayoutParams()).bottomMargin);
		Host.call(root, cls, "removeButton");
		Host.call(root, cls, "init", "13", ClipScreensTest.image(20, 20), "1", "[10,10,10,10]");
		// An undecodable item image still adds its children, giving five as with two good images.
		Host.call(root, cls, "setImages", "[\"" + none + "\",\"" + ClipScreensTest.image(10, 10) + "\"]");
		Host.call(root, cls, "showButton");
		assertEquals(5, ((ViewGroup) parent.getChildAt(before)).getChildCount());
	}

	@Test
	public void isButtonShowingHandsItsAnswerToThePage() {
		Host.launch();
		// Checks that the script generated for pages builds the isButtonShowing call from the
		// class name, method, this.hostId and arguments, followed by true.
		assertTrue(RDCloudApplication.getApp().getPluginManager().genJavascript()
				.contains(PathButton.class.getName() + "/isButtonShowing/'+this.hostId,arguments,true,"));
	}
}

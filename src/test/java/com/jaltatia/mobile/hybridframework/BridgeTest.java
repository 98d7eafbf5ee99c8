/*
 * Each case launches the app through Host, then sends prompt messages from the main component's
 * root window as its page script would, and checks the text each prompt is answered with. The
 * cases cover component and window queries, a call whose pre-script is evaluated before the
 * answer, a call held until a runtime permission is granted, and a call stopped by a
 * pre-interceptor.
 */
package com.jaltatia.mobile.hybridframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.component;
import com.jaltatia.mobile.hybridframework.framework.Manager.downloader.Downloader;
import com.jaltatia.mobile.hybridframework.framework.Manager.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A page's prompt message reaches the plug-in method and its answer comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	@Test
	public void promptReachesMethodInEachFormAndAnswers() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String cls = component.class.getName();
		// Answers are checked by substring only; they carry single-quoted values such as 'main'.
		assertTrue(Host.call(root, cls, "getMainComponentInfo").contains("'main'"));
		assertTrue(Host.call(root, cls, "getComponentInfoByName", "main").contains("'index.html'"));
		assertTrue(Host.call(root, cls, "getCurrentComponentInfo").contains("'main'"));
		// getHeight answers the window view's height as decimal text, so it must equal
		// root.getHeight() turned into a string.
		assertEquals(String.valueOf(root.getHeight()), Host.call(root, Window.class.getName(), "getHeight"));
		// An unknown method or plug-in class still answers the prompt, with an empty string;
		// Host.call returns null only when no answer came at all.
		assertEquals("", Host.call(root, cls, "noSuchMethod"));
		assertEquals("", Host.call(root, "no.such.Plugin", "open", "x"));
	}

	@Test
	public void preScriptRunsBeforeTheAnswer() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String file = RuntimeEnvironment.getApplication().getFilesDir() + "/a.bin";
		// When the prompt is still open after onJsPrompt, Host.call runs the pending evaluate
		// callback with null, so this answer arrives only after the pre-script's callback.
		String answer = Host.call(root, Downloader.class.getName(), "createDownload", "http://127.0.0.1:1/a.bin",
				"{\"filePath\":\"" + file + "\",\"timeout\":0,\"retry\":0}");
		// The answer names the object that the evaluated script assigns, so the page can read that
		// object once the call returns.
		assertEquals("rd.downloader.taskPool.task1", answer);
		assertTrue(shadowOf(root).getLastEvaluatedJavascript().startsWith("rd.downloader.taskPool.task1 = {"));
	}

	@Test
	public void declaredPermissionIsAskedBeforeTheMethodRuns() {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		// launch grants no SEND_SMS, so the prompt is left open and Host.call returns null instead
		// of an answer.
		assertNull(Host.call(root, Message.class.getName(), "sendMessage", "{\"to\":[],\"body\":\"hi\"}",
				"rd._cb[0]", "rd._cb[1]"));
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0]);
		// The grant is set on the application shadow before the result is delivered, so a
		// permission check made when the method runs sees it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// No other call has run since sendMessage, so lastPrompt is still that call's prompt, now
		// answered with an empty string.
		assertEquals("", Host.lastPrompt.getStringResult());
	}

	@Test
	public void preInterceptorCanStopTheCall() {
		Host.launch();
		RDCloudView root = Host.view("root");
		final String[] seen = new String[1];
		// The interceptor is keyed by method name; Host.launch resets the interceptor manager, so
		// it does not carry over into other cases.
		PluginInterceptorManager.getInstance().addPreInterceptor("getMainComponentInfo",
				new PluginInterceptorManager.Interceptor() {
					@Override
					public boolean pre(RDCloudView view, InternalPluginBase target, String method, String[] param) {
						seen[0] = target.getPluginData().mDomain + "." + method;
						// Returning true from pre stops the call: the prompt is answered with an
						// empty string instead of the component info.
						return true;
					}

					@Override
					public boolean post(RDCloudView view, InternalPluginBase target, String method, String[] param) {
						return false;
					}
				});
		assertEquals("", Host.call(root, component.class.getName(), "getMainComponentInfo"));
		assertEquals("component.getMainComponentInfo", seen[0]);
	}
}

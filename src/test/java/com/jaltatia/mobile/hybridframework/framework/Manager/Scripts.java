package com.jaltatia.mobile.hybridframework.framework.Manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every script that native code runs in one page, in order (the WebView shadow keeps only the
 * last one), gathered by running the main looper one message at a time.
 */
final class Scripts {
	final List<String> seen = new ArrayList<String>();
	private final RDCloudView view;

	Scripts(RDCloudView view) {
		this.view = view;
	}

	/**
	 * Runs the main looper until a script containing text has been run (at most 15 s); returns it
	 * and forgets it and those before it.
	 */
	String await(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			record();
			for (int i = 0; i < seen.size(); i++) {
				String js = seen.get(i);
				if (js.contains(text)) {
					seen.subList(0, i + 1).clear();
					return js;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("no script with " + text + " in the last of " + seen.size() + ": "
						+ seen.subList(Math.max(0, seen.size() - 3), seen.size()));
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main looper, keeping the scripts, until done holds (at most 15 s).
	 */
	void runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			record();
			Thread.sleep(10);
		}
	}

	private void record() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = shadowOf(view).getLastEvaluatedJavascript();
		while (!looper.isIdle()) {
			looper.runOneTask();
			String js = shadowOf(view).getLastEvaluatedJavascript();
			if (js != last && js != null) {
				seen.add(js);
				last = js;
			}
		}
	}
}

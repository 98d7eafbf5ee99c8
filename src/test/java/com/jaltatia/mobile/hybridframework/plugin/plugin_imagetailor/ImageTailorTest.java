/*
 * Runs the imageTailor open flow end to end: a page call opens a dialog, and choosing item 1
 * starts a gallery pick. The picked file starts a crop screen, and the crop result goes back to
 * the page's ok callback. openAndPick and crop act for the user and for Android, feeding results
 * back through the app's shadow. A cancelled circular crop must leave the page's last script
 * unchanged.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.App;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * imageTailor.open from a page, photo picked from the gallery, cropped, path handed back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageTailorTest {

	/** Opens the tailor from the root page, picks src from the gallery; returns the crop request. */
	private static ShadowActivity.IntentForResult openAndPick(App app, String isFace, String src) {
		// The arguments are the success callback ok, the error callback err, the title t and
		// isFace; "true" leads to the circular crop screen.
		Host.call(Host.view("root"), ImageTailor.class.getName(), "open", "ok", "err", "t", isFace);
		// Item 1 of the dialog leads to the gallery; the next started activity must be an
		// ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with a file Uri of src, after which the plug-in starts the crop
		// screen, returned as the next request.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(src))));
		return shadowOf(app).getNextStartedActivityForResult();
	}

	/** Runs the crop screen as Android would and taps clip once the image is in. */
	private static Intent crop(Intent intent) throws Exception {
		// The screen class is read from the intent, so the same helper runs either crop screen.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ViewGroup view = (ViewGroup) activity.findViewById(RDResourceManager.getInstance().getId("id_cropImageView"));
		// Up to 200 looper runs until the crop view's first child is GONE, the sign used here that
		// the image is in; tapping clip earlier would have nothing to crop.
		for (int i = 0; i < 200 && view.getChildAt(0).getVisibility() != View.GONE; i++) {
			Host.idle(0);
		}
		activity.findViewById(RDResourceManager.getInstance().getId("id_action_clip")).performClick();
		// Clipping finishes the screen once its work is done, so the looper runs until the
		// activity is finishing.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Host.idle(0);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void pickedPhotoIsCroppedAndItsPathReachesThePage() throws Exception {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		String src = ClipScreensTest.image(400, 300);
		ShadowActivity.IntentForResult request = openAndPick(app, "false", src);
		assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(src, request.intent.getStringExtra("path"));
		Intent result = crop(request.intent);
		// Handing the crop result back to the app as Android would makes the plug-in call ok with
		// the clipped file's path.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, result);
		Host.idle(0);
		String path = result.getStringExtra("path");
		assertEquals("(ok)('" + path + "');", shadowOf(root).getLastEvaluatedJavascript());
		Bitmap cropped = BitmapFactory.decodeFile(path);
		assertNotNull(cropped);
		// A 400 by 300 source gives 320 * 240 = 76800 pixels, four fifths of each side.
		assertEquals(320 * 240, cropped.getWidth() * cropped.getHeight());

		request = openAndPick(app, "true", src);
		assertEquals(CropCircularImageActivity.class.getName(), request.intent.getComponent().getClassName());
		// A cancelled crop with no data must not call back, so the last script is still the one
		// from the first crop.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		Host.idle(0);
		assertEquals("(ok)('" + path + "');", shadowOf(root).getLastEvaluatedJavascript());
	}
}

package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * Each clip screen, started by intent with path and title, saves the clipped image and
 * returns RESULT_OK with its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ClipScreensTest {

	/** Writes a w x h PNG made in the test and returns its path. */
	public static String image(int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = File.createTempFile("src", ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** Starts the screen, taps the view named save and waits for its result. */
	static Intent run(Class<? extends Activity> screen, String path, String save) throws Exception {
		return run(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("path", path), save);
	}

	static Intent run(Intent intent, String save) throws Exception {
		intent.putExtra("title", "t");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(RDResourceManager.getInstance().getId(save)).performClick();
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void eachClipScreenSavesTheClipAndReturnsItsPath() throws Exception {
		Object[][] screens = { { ClipActivity.class, "save" }, { ClipFaceActivity.class, "save" },
				{ CroperFaceActivity.class, "id_action_clip" } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Intent result = run((Class<? extends Activity>) screen[0], image(400, 300),
					(String) screen[1]);
			Bitmap clip = BitmapFactory.decodeFile(result.getStringExtra("path"));
			assertNotNull(screen[0].toString(), clip);
			assertTrue(screen[0].toString(), clip.getWidth() * clip.getHeight() < 400 * 300);
		}
	}

	@Test
	public void clipFaceWithoutItsFileShowsTheToastAndStaysOpen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipFaceActivity.class)
				.putExtra("path", "/none.png").putExtra("title", "t");
		Activity activity = Robolectric.buildActivity(ClipFaceActivity.class, intent).setup().get();
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aClipThatCannotBeWrittenReturnsAnEmptyPath() throws Exception {
		// The photo folder is taken by a file, so no clip can be written in it.
		new File(Environment.getExternalStorageDirectory(), "ImageTailorPhoto").createNewFile();
		Intent clip = new Intent(RuntimeEnvironment.getApplication(), ClipActivity.class).putExtra("local", 0);
		assertEquals("", run(clip.putExtra("path", image(400, 300)), "save").getStringExtra("path"));
		assertEquals("", run(ClipFaceActivity.class, image(400, 300), "save").getStringExtra("path"));
		// Nor can a clip of a source that does not load (as on a device, it decodes to null).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertEquals("", run(ClipActivity.class, image(400, 300) + ".none", "save").getStringExtra("path"));
	}
}

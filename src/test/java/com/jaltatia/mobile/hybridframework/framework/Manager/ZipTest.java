/*
 * Calls the zip module through Host.call from the root page, on a folder holding two files in the
 * app's files dir, and waits for the success or fail callback script. After a decompress, both
 * files are compared byte for byte under src/ in the target. The forms without a target path write
 * to the app cache under the xhrdZip name. Failure cases are a missing source, an archive path
 * beneath a regular file, and input that is not a zip.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.Manager.zip.zip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * zip compresses and decompresses from a page.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
	private static final String Z = zip.class.getName();

	private static File dir(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static RDCloudView launchWithFolder() throws Exception {
		Host.launch();
		dir("src").mkdirs();
		Files.write(new File(dir("src"), "a.txt").toPath(), "first file".getBytes("UTF-8"));
		// Includes 0 and 255 so the round trip is checked on binary bytes, not just text.
		Files.write(new File(dir("src"), "b.bin").toPath(), new byte[]{0, 1, 2, (byte) 255});
		return Host.view("root");
	}

	private static void assertSameFiles(File unpacked) throws Exception {
		// The archive keeps the folder name, so files unpack under src/ in the target.
		for (String name : new String[]{"a.txt", "b.bin"}) {
			assertArrayEquals(Files.readAllBytes(new File(dir("src"), name).toPath()),
					Files.readAllBytes(new File(unpacked, "src/" + name).toPath()));
		}
	}

	@Test
	public void compressThenDecompressElsewhere() throws Exception {
		RDCloudView root = launchWithFolder();
		Scripts page = new Scripts(root);
		// out is never created here, so the awaited success shows compress made the parent itself.
		String zipFile = new File(dir("out"), "s.zip").getPath();
		Host.call(root, Z, "compress", dir("src").getPath(), zipFile, "rd._cb[0]", "rd._cb[1]");
		page.await("(rd._cb[0])('" + I18n.getInstance().getString("zip_success") + "');");
		Host.call(root, Z, "decompress", zipFile, dir("x").getPath(), "rd._cb[2]", "rd._cb[3]");
		page.await("(rd._cb[2])('" + I18n.getInstance().getString("upzip_success") + "');");
		assertSameFiles(dir("x"));
		// A missing source folder goes to the fail callback, rd._cb[5], with this fixed message.
		Host.call(root, Z, "compress", dir("none").getPath(), zipFile, "rd._cb[4]", "rd._cb[5]");
		page.await("(rd._cb[5])('file is not exits');");
	}

	@Test
	public void shortFormsUseTheAppCache() throws Exception {
		RDCloudView root = launchWithFolder();
		Scripts page = new Scripts(root);
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		Host.call(root, Z, "compress", dir("src").getPath(), "rd._cb[0]", "rd._cb[1]");
		page.await("(rd._cb[0])(");
		// Exactly one archive whose name starts with xhrdZip and ends with .zip appears in the
		// cache.
		File[] zips = cache.listFiles((d, n) -> n.startsWith("xhrdZip") && n.endsWith(".zip"));
		assertEquals(1, zips.length);
		Host.call(root, Z, "decompress", zips[0].getPath(), "rd._cb[2]", "rd._cb[3]");
		page.await("(rd._cb[2])(");
		// The short decompress form unpacks into cache/xhrdZip.
		assertSameFiles(new File(cache, "xhrdZip"));
	}

	@Test
	public void failuresInTheWorkCallTheFailCallback() throws Exception {
		RDCloudView root = launchWithFolder();
		Scripts page = new Scripts(root);
		// The parent is a.txt, a regular file, so no archive can be created there.
		String underAFile = new File(new File(dir("src"), "a.txt"), "s.zip").getPath();
		Host.call(root, Z, "compress", dir("src").getPath(), underAFile, "rd._cb[0]", "rd._cb[1]");
		page.await("(rd._cb[1])('zip failed');");
		File damaged = new File(dir("src"), "d.zip");
		Files.write(damaged.toPath(), "not a zip".getBytes("UTF-8"));
		Host.call(root, Z, "decompress", damaged.getPath(), dir("x").getPath(), "rd._cb[2]", "rd._cb[3]");
		page.await("(rd._cb[3])('unzip failed');");
	}
}

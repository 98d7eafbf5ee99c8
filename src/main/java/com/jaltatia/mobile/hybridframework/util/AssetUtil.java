/*
 * Copies part of the APK's assets to the file system in parallel. Asset paths come from an
 * "assets.index" list that is read once and kept in a static list. Each path under the requested
 * prefix becomes a CopyTask. A CountDownLatch sized to the task count makes copyAssetFolder block
 * until every task has run. init() must run before copyAssetFolder because it creates the pool
 * that tasks are submitted to, and shutdown() stops that pool.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetUtil {
    private static ExecutorService mPool;
    private static CountDownLatch mLock;
    private static List<String> mIndexList = new ArrayList<String>();
    private static List<CopyTask> mTaskList;

    public static void init() {
        // Ten worker threads copy files at once; further tasks wait in the pool's queue until a
        // thread is free.
        mPool = Executors.newFixedThreadPool(10);
    }

    public static void shutdown() {
        mPool.shutdown();
    }

    /**
     * Returns true once every generated task has run, whether or not each file copied, because
     * CopyTask.run counts down regardless of copyAssetFile's result. An IOException while building
     * tasks is only printed, and the tasks gathered so far still run.
     */
    public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        mTaskList = new ArrayList<CopyTask>();
        try {
            generateAssetCopyTask(assetManager, fromAssetPath, toPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The latch is created after all tasks exist so its count matches the submissions exactly;
        // with no matching assets the count is 0 and await returns at once.
        mLock = new CountDownLatch(mTaskList.size());
        for (CopyTask task : mTaskList) {
            mPool.submit(task);
        }
        // Clearing here is possible because each submitted task already holds its own arguments.
        mTaskList.clear();

        try {
            mLock.await();
            return true;
        } catch (InterruptedException e) {
            Log.e(AssetUtil.class.getSimpleName(), "mLock await failed. buggy!");
            throw new IllegalStateException(e);
        }

    }
    /**
     * Loads one asset path per line of the "assets.index" asset into mIndexList; a read error is
     * swallowed, leaving the list with whatever lines were read, possibly none.
     */
    private static void fillIndexData(AssetManager assetManager) {
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = assetManager.open("assets.index");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
            String item;
            while ((item = bufferedReader.readLine())!= null) {
                mIndexList.add(item);
            }
        } catch (IOException e) {
        }finally {
            try {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static boolean generateAssetCopyTask (AssetManager assetManager, String fromAssetPath, String toPath) throws IOException, NumberFormatException {

        // The index is loaded only on first use and then reused by every later call.
        if(mIndexList.isEmpty()) {
            fillIndexData(assetManager);
        }
        for (String asset: mIndexList) {

            // A plain string prefix test, so a prefix of "www" also selects "wwwroot/a.js".
            if(asset.startsWith(fromAssetPath)) {
                // Strips "/hybrid/app" and "/hybrid/plugin" from the target and appends the full
                // asset path; e.g. toPath "/data/x/hybrid/app" with asset "www/index.html" gives
                // "/data/x/www/index.html".
                CopyTask task = new CopyTask(assetManager,asset,toPath.replace("/hybrid/app","").replace("/hybrid/plugin","") + "/" +asset);
                mTaskList.add(task);
            }
        }
        return true;
    }
    private static class CopyTask implements Runnable {
        private AssetManager mAssetManager;
        private String mFromAssetPath;
        private String mToPath;
        public CopyTask(AssetManager assetManager, String fromAssetPath,
                        String toPath){
            mAssetManager = assetManager;
            mFromAssetPath = fromAssetPath;
            mToPath = toPath;
        }

        @Override
        public void run() {
            copyAssetFile(mAssetManager, mFromAssetPath,mToPath);
            // Counting down after the copy, even a failed one, is what lets the waiting
            // copyAssetFolder call proceed.
            if(AssetUtil.mLock != null) {
                AssetUtil.mLock.countDown();
            }
        }

        /**
         * Returns true only when the file was written and both streams closed without error; any
         * exception, including one from opening the asset, yields false.
         */
        private boolean copyAssetFile(AssetManager assetManager,String fromAssetFile, String toFilePath) {
            boolean result = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(assetManager.open(fromAssetFile),8 * 1024);
                File toFile = new File(toFilePath);
                if(!toFile.getParentFile().exists()) {
                    toFile.getParentFile().mkdirs();
                }
                // createNewFile does nothing if the file already exists; the FileOutputStream
                // below then truncates it, so an existing file is overwritten.
                toFile.createNewFile();
                if(!toFile.exists()) {
                    throw new IOException("create " + toFile.getAbsolutePath() + " failed.");
                }
                out = new BufferedOutputStream(new FileOutputStream(toFilePath));
                copyFile(in, out);
                result = true;
            } catch (Exception e) {
            }finally {
                try {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (Exception e) {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Streams in 24 KB chunks until read returns -1; neither stream is closed here, since
         * copyAssetFile does that.
         */
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[24 * 1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }
    }

}

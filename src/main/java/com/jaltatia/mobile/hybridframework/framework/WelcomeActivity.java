/*
 * Shows a launch screen with the app icon while the hybrid app loads, then passes control to the
 * main window or to a guide screen. onCreate closes at once if App is already initialized or has
 * no instance. Otherwise it sets the icon, registers two local broadcast receivers, asks for
 * storage permissions when SystemUtil.isMarshmallow() holds, and calls RDCloudApplication.init()
 * while loading is unfinished. Completion arrives as LOAD_FINISHED or a window-load broadcast,
 * both handled by LoadReceiver, or as "first_load_finished", handled by mFinishReceiver.
 * showMainComponent and initApp check the isBackground flag that onStart/onStop maintain, and
 * retry every second while the activity is stopped.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.util.CacheWindowUtils;
import com.jaltatia.mobile.hybridframework.util.PopoverDetector;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WelcomeActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private RDCloudComponent comp;
    /**
     * Points to <app path>/splash/android; hasSplash treats it as splash content only when it
     * exists and lists at least one entry.
     */
    private File mSplashFolder;
    private ImageView iv_welcome;
    private SharedPreferences mSp;
    /**
     * True between onStop and onStart; delayed runnables poll it so windows are not shown while
     * this activity is stopped.
     */
    private boolean isBackground;
    private LoadReceiver mLoadReceiver;
    /**
     * Set right after the icon is applied in onCreate; the LOAD_FINISHED handler re-posts itself
     * every 300 ms until this is true.
     */
    private boolean mBackgroundReady;

    public static final String LOAD_FINISHED = "com.jaltatia.mobile.hybridframework.framework.loadfinish";

    /**
     * One-shot receiver that unregisters itself on first delivery. With splash content it opens
     * GuideActivity after 2000 ms using the alpha_in/alpha_out animations. Without it, it finishes
     * this activity after a 1000 ms animator.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
            if (hasSplash()) {
                getWindow().getDecorView().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
                        overridePendingTransition(RDResourceManager.getInstance().getAnimId("alpha_in"), RDResourceManager.getInstance().getAnimId("alpha_out"));
                        finish();
                    }
                }, 2000);
            } else {
                // Alpha runs from 1 to 1, so nothing visibly fades; the animator only delays
                // finish() by its 1000 ms duration.
                final ObjectAnimator oa = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 1f).setDuration(1000);
                oa.setInterpolator(new AccelerateInterpolator());
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                oa.start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three cases: App already initialized closes this screen; no App instance starts the App
        // activity and closes; only the remaining case sets up the launch screen.
        if (App.getInstance() != null && App.getInstance().isInitialized()) {
            finish();
        } else if (App.getInstance() == null) {
            startActivity(new Intent(this, App.class));
            finish();
        } else {
            setContentView(RDResourceManager.getInstance().getLayoutId("activity_welcome"));
            iv_welcome = (ImageView) findViewById(RDResourceManager.getInstance().getId("iv_welcome"));
            IntentFilter loadFilter = new IntentFilter();
            loadFilter.addAction(LOAD_FINISHED);
            loadFilter.addAction(RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);
            mLoadReceiver = new LoadReceiver();
            // The same LoadReceiver is also added to PopoverDetector, so popoverDetected can set
            // hasPopover before window-load broadcasts are evaluated.
            LocalBroadcastManager.getInstance(this).registerReceiver(mLoadReceiver, loadFilter);
            PopoverDetector.getInstance().addListener(null, mLoadReceiver);

            IntentFilter firstLoadFilter = new IntentFilter();
            firstLoadFilter.addAction("first_load_finished");
            // mFinishReceiver is registered only for "first_load_finished", separately from
            // LoadReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver, firstLoadFilter);


            // Needs iv_welcome, so it must run after findViewById above.
            setBackground();

            mBackgroundReady = true;

            // May start RDCloudApplication.init() directly when permissions are already granted;
            // otherwise the result comes back through onRequestPermissionsResult.
            requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

    		/* Detect splash screen is exists */
            String path = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
            mSplashFolder = new File(path, "splash/android");

            mSp = getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
            // The "splashIsExists" flag is consumed once, reset to false with a synchronous
            // commit. Loading must already be finished in that case, or an IllegalStateException
            // is thrown.
            if (mSp.getBoolean("splashIsExists", false)) {
                mSp.edit().putBoolean("splashIsExists", false).commit();
                if (!RDCloudApplication.isLoadFinished()) {
                    throw new IllegalStateException("buggy, load finished is false.");
                }
                showMainComponent("root");
            } else {
                // Without the flag, the root window is shown only if loading already finished;
                // otherwise one of the registered receivers drives navigation later.
                Log.e("RDCloud", RDCloudApplication.isLoadFinished() + "__" + mSplashFolder.exists());
                if (RDCloudApplication.isLoadFinished()) {
                    showMainComponent("root");
                }
            }
        }
    }


    /**
     * Requests the permissions only when at least one is missing. When all are held, or when
     * isMarshmallow() is false, it calls init() only if loading is not finished yet.
     */
    public void requestPermission(String[] permissions, int requestcode) {
        if (SystemUtil.isMarshmallow()) {
            if (!existsPermissions(permissions)) {
                ActivityCompat.requestPermissions(this, permissions, requestcode);
            } else {
                if (!RDCloudApplication.isLoadFinished()) {
                    ((RDCloudApplication) getApplication()).init();
                }
            }
        } else {
            if (!RDCloudApplication.isLoadFinished()) {
                ((RDCloudApplication) getApplication()).init();
            }
        }
    }

    /**
     * Checks every permission without stopping early; returns true only if all are granted, so an
     * empty array yields true.
     */
    public boolean existsPermissions(String[] permissions) {
        boolean isExists = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isExists = false;
            }
        }
        return isExists;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty or null result array leaves state untouched, and no init or exit happens.
        if (grantResults != null && grantResults.length > 0) {
            boolean isAgree = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    isAgree = false;
                    break;
                }
            }
            // All granted: start init if loading is unfinished, otherwise show the root window.
            // Any denial shows a toast and then ends the app after a delay.
            if (isAgree) {
                if (!RDCloudApplication.isLoadFinished()) {
                    ((RDCloudApplication) getApplication()).init();
                } else {
                    showMainComponent("root");
                }
            } else {
                Toast.makeText(this, RDResourceManager.getInstance().getString("request_permission_reject"), Toast.LENGTH_LONG).show();
                // Sleeps 2000 ms off the main thread so the toast stays visible, then finishes App
                // and this activity and kills the process on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().finish(true);
                                finish();
                                Process.killProcess(Process.myPid());
                                System.exit(0);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    private Handler mHandler = new Handler();

    /**
     * Returns false when the folder is null or missing, when list() returns null, or when it has
     * no entries.
     */
    private boolean hasSplash() {
        boolean result = true;
        if (mSplashFolder == null || !mSplashFolder.exists()) {
            result = false;
        } else {
            String[] filenames = mSplashFolder.list();
            if (filenames == null || filenames.length <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A 0 ms delay still defers the start until the current main-thread message has finished.
     */
    private void gotoActivity(final Class pClass) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(WelcomeActivity.this, pClass));
                WelcomeActivity.this.finish();
            }
        }, 0);
    }

    /**
     * Prefers <app path>/icon/ic_rd_launcher.png on disk. If that file is absent, it falls back to
     * a mipmap resource and then to a drawable resource.
     */
    private void setBackground() {
        StringBuilder tempPath = new StringBuilder(64);
        tempPath.append(ResManagerFactory.getResManager().getPath(ResManager.APP_URI)).append(File.separator).append("icon").append(File.separator);
        tempPath.append("ic_rd_launcher").append(".png");
        File splashFile = new File(tempPath.toString());
        if (splashFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(splashFile);
                // createFromStream returns null for undecodable data, which leaves the image view
                // empty.
                Drawable drawable = Drawable.createFromStream(inputStream, "ic_rd_launcher");
                iv_welcome.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            int mipmapId = RDResourceManager.getInstance().getMipmapId("ic_rd_launcher");
            // A 0 id means no mipmap was found, so the drawable lookup is tried next.
            if (mipmapId == 0) {
                mipmapId = RDResourceManager.getInstance().getDrawableId("ic_rd_launcher");
            }
            iv_welcome.setImageResource(mipmapId);
        }
    }

    @Override
    public void onBackPressed() {
        // Swallows back presses so the user cannot leave the launch screen while loading.
        return;
    }

    /**
     * Opens GuideActivity when splash content exists, otherwise App, then finishes this screen.
     */
    private synchronized void gotoNextAct() {
        Intent intent = null;
        if (hasSplash()) {
            intent = new Intent(this, GuideActivity.class);
        } else {
            intent = new Intent(this, App.class);
        }
        startActivity(intent);
        // 设置两个Activity之间转换的动画
        overridePendingTransition(RDResourceManager.getInstance().getAnimId("enter_alpha"), RDResourceManager.getInstance().getAnimId("exit_alpha"));
        finish();
    }

    @Override
    protected void onStop() {
        isBackground = true;
        super.onStop();
    }

    @Override
    protected void onStart() {
        isBackground = false;
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Waits 1500 ms, then re-posts itself every 1000 ms while stopped. Once in the foreground,
     * CacheWindowUtils.showMainComponent opens winName.
     */
    private void showMainComponent(final String winName) {
        Window window = getWindow();
        window.getDecorView().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isBackground) {
                    getWindow().getDecorView().postDelayed(this, 1000);
                } else {
                    CacheWindowUtils.showMainComponent(WelcomeActivity.this, null, winName);
                }
            }
        }, 1500);
    }

    /**
     * Reacts to load broadcasts and remembers whether PopoverDetector reported a popover, which
     * changes which window-load event counts as complete.
     */
    public class LoadReceiver extends BroadcastReceiver implements PopoverDetector.PopoverListener {
        private boolean hasPopover;

        @Override
        public void popoverDetected(String pageUrl) {
            // Latches once set; nothing resets it.
            if (!hasPopover) {
                hasPopover = true;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defers to the main handler and polls every 300 ms until mBackgroundReady, then shows
            // the "root" window. The receiver stays registered.
            if (LOAD_FINISHED.equals(action)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBackgroundReady) {
                            showMainComponent("root");
                        } else {
                            mHandler.postDelayed(this, 300);
                        }
                    }
                }, 0);
            } else if (RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED.equals(action)) {
                // -1 means the broadcast is ignored. With a popover seen, only a broadcast
                // carrying a popover name counts, with a 1500 ms delay. Without one, only the
                // "root" window counts, with 0 ms. Example: no popover and window name "main"
                // leaves -1, so nothing happens.
                long delay = -1;
                if (hasPopover) {
                    if (intent.getStringExtra(RDCloudViewClientDelegate.RDCLOUD_POPOVER_NAME) != null)
                        delay = 1500;
                } else {
                    if ("root".equals(intent.getStringExtra(RDCloudViewClientDelegate.RDCLOUD_WINDOW_NAME)))
                        delay = 0;
                }
                if (delay > -1) {
                    // Unregisters only on an accepted event, so initApp runs once through this
                    // path.
                    LocalBroadcastManager.getInstance(WelcomeActivity.this).unregisterReceiver(mLoadReceiver);
                    initApp(delay);
                }
            }
        }

        /**
         * After the delay, it retries every 1000 ms while stopped. In the foreground, it caches
         * this window through CacheWindowUtils and then calls App.init().
         */
        private void initApp(long delay) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isBackground) {
                        getWindow().getDecorView().postDelayed(this, 1000);
                    } else {
                        CacheWindowUtils.cacheWindow(WelcomeActivity.this);
                        App.getInstance().init();
                    }
                }
            }, delay);
        }

    }

}

/*
 * Checks the running Android version against SDK_INT and covers a container with a screenshot of
 * itself. showSplash draws the container into a bitmap, puts an ImageView showing it on top, and
 * stores the view and bitmap pair in a static sparse array under a new id. removeSplash takes that
 * id, drops the entry, and after a delay detaches the view and recycles the bitmap. Call
 * showSplash first, then pass its result to removeSplash. The registry is shared by every caller,
 * and only the id counter is atomic.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudOriginalView;

import java.util.concurrent.atomic.AtomicInteger;

public class SystemUtil {

	/**
	 * function isHoneyComb<br>
	 * description : is honeycomb Android version<br>
	 * 
	 */
	public static boolean isHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static boolean isMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean hasHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later
		// versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Ids start at 1 because incrementAndGet runs before first use, so a real id never equals the
	 * -1 "not shown" result.
	 */
	private static AtomicInteger mSplashIndexGen = new AtomicInteger();
	private static SparseArrayCompat<Pair<ImageView, Bitmap>> mSplashList = new SparseArrayCompat<Pair<ImageView, Bitmap>>();
	
	/**
	 * 显示一个 Splash 图片，该图片实际上是容器当前内容的截图
	 * @param container
	 * @param includeKK
	 * @return 如果 Splash 没有显示，则返回的是 -1
	 */
	
	public static int showSplash(ViewGroup container, boolean includeKK) {
		
		// This check returns -1 before anything is allocated or drawn.
		if(RDCloudOriginalView.isCrossWalk()){
			return -1;
		}
		
		// On KitKat (API 19) and later, a splash is made only when includeKK is true, so API 21
		// with includeKK false returns -1.
		if (isKitKat() && !includeKK) {
			return -1;
		}
		
		// A container without a parent, or not laid out yet, is not captured, and -1 is returned.
		if (container.getParent() == null || container.getWidth() <= 0 || container.getHeight() <= 0) {
			return -1;
		}
		
		final ImageView splash = new ImageView(container.getContext());
				
		// 让其填满
		splash.setScaleType(ScaleType.FIT_XY);
		splash.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		// ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 container needs 1080*1920*4 =
		// 8,294,400 bytes.
		final Bitmap splashBmp = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Config.ARGB_8888);
		
		Canvas canvas = new Canvas(splashBmp);
		// The container is drawn before the splash is added, so the capture does not include the
		// splash itself.
		container.draw(canvas);
				
		splash.setImageBitmap(splashBmp);
		splash.setVisibility(View.VISIBLE);
		// As the last child, the splash is drawn above its siblings in the default child order.
		container.addView( splash );
		
		Pair<ImageView, Bitmap> pair = new Pair<ImageView, Bitmap>(splash, splashBmp);
		
		int index = mSplashIndexGen.incrementAndGet();
		mSplashList.append(index, pair);
		
		return index;
	}

	/**
	 * time is the delay in milliseconds before the view is taken down and the bitmap is freed.
	 */
	public static void removeSplash( int index, int time ) {
		if (index == -1) {
			return;
		}
		
		Pair<ImageView, Bitmap> pair = mSplashList.get(index);
		// Unknown or already removed ids return here, so a second call with the same id does
		// nothing.
		if (pair == null) {
			return;
		}
		
		// The entry is removed at once, before the delayed task runs, so a repeat call finds
		// nothing.
		mSplashList.remove(index);
		
		final ImageView splash = pair.first;
		final Bitmap splashBmp = pair.second;
		
		//过段时间再删除掉
		splash.postDelayed( new Runnable() {
			@Override
			public void run() {
				if( splash.getParent() != null ) {
					((ViewGroup)splash.getParent()).removeView( splash );
				}
				splash.setVisibility( View.GONE );
				splash.setImageBitmap( null );
				// The bitmap is recycled last, after the ImageView no longer refers to it.
				splashBmp.recycle();
			}
		}, time );
	}
}

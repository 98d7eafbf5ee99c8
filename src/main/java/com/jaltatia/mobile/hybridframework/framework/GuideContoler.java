/*
 * Builds one ImageView per file in the app's splash/android folder and hands them to the ViewPager
 * with id name vp_guide through an adapter over that fixed list. Only the last page has a click
 * listener, and it finishes the activity.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills the guide screen's pager with the images of <app>/splash/android, in name order; a tap
 * on the last page leaves the guide.
 */
public class GuideContoler {
	private final Activity mActivity;

	public GuideContoler(Activity activity) {
		mActivity = activity;
	}

	public void init() {
		File folder = new File(ResManagerFactory.getResManager().getPath(ResManager.APP_URI), "splash/android");
		File[] files = folder.listFiles();
		// A missing folder makes listFiles return null, which becomes an empty pager.
		if (files == null) {
			files = new File[0];
		}
		// Files are sorted by path string, so "10.png" comes before "2.png".
		Arrays.sort(files);
		final List<View> pages = new ArrayList<View>();
		for (File file : files) {
			ImageView page = new ImageView(mActivity);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			// Every bitmap is decoded up front at full size; a file that cannot be decoded leaves
			// an empty image.
			page.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			pages.add(page);
		}
		if (!pages.isEmpty()) {
			pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.finish();
				}
			});
		}
		// The layout must contain a ViewPager with the id name vp_guide.
		ViewPager pager = (ViewPager) mActivity.findViewById(RDResourceManager.getInstance().getId("vp_guide"));
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is also its own key object, which instantiateItem returns and
				// destroyItem removes.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}

/*
 * Builds a floating radial menu that overlays the page. init creates the PathMenu with its corner,
 * main image and margins, and setImages creates the child items. showButton then assembles a
 * transparent full-size RelativeLayout holding every item and the main button, and adds it next to
 * the page view in its parent. Calls must come in that order: showButton does nothing before init,
 * and after init it shows a toast if no child items exist. removeButton detaches the overlay and
 * drops the menu, so init must run again; a listener set with addListener receives the clicked
 * item id.
 */
package com.jaltatia.mobile.hybridframework.plugin.pathbutton;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.PluginBase;
import com.jaltatia.mobile.hybridframework.plugin.pathbutton.view.PathMenu;
import com.jaltatia.mobile.hybridframework.plugin.pathbutton.view.PathMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PathButton extends PluginBase {

	private PathMenu mPathMenu;
	private List<PathMenuItem> mMenuItems;
	/**
	 * The overlay built on the first showButton. It is null until then and again after
	 * removeButton, which is how showButton knows whether to build it or just show it.
	 */
	private RelativeLayout mRelativeLayout;
	// 监听事件
	private String callBack;
	
	/**
	 * Item radius from init, read later when setImages creates the items, so init must precede
	 * setImages.
	 */
	private float itemMenuRadius = 0;

    @JavascriptFunction
	public void init(RDCloudView rdView,String[] p) {
		PathMenu.Position pos = PathMenu.Position.LEFT_TOP;
		// Codes 10 to 13 pick left-top, right-top, left-bottom and right-bottom. Any other number
		// keeps left-top, and a non-numeric value throws NumberFormatException.
		int position = Integer.parseInt(p[0]);
		switch (position) {
		case 10:
			pos = PathMenu.Position.LEFT_TOP;
			break;
		case 11:
			pos = PathMenu.Position.RIGHT_TOP;
			break;
		case 12:
			pos = PathMenu.Position.LEFT_BOTTOM;
			break;
		case 13:
			pos = PathMenu.Position.RIGHT_BOTTOM;
			break;
		default:
			break;
		}
		Bitmap bm = null;
		String imgPath = null;
		String mainImageRes = p[1];
		if (mainImageRes != null && !"".equals(mainImageRes.trim())) {
			imgPath = ResManagerFactory.getResManager().getPath(mainImageRes);
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			// An image that does not decode leaves the button without one.
			if (bmp != null) {
				int bmpwidth = bmp.getWidth();
				int bmpheight = bmp.getHeight();
				Matrix matrix = new Matrix();
				// Each image is drawn at twice its decoded size; for example, a 48×48 file becomes
				// a 96×96 bitmap.
				matrix.postScale(2, 2);
				bm = Bitmap.createBitmap(bmp, 0, 0, bmpwidth, bmpheight, matrix,
						true);
			}
		}
		
		itemMenuRadius = Float.parseFloat(p[2]);
		
		int[] margins = new int[4];
		// p[3] must be a JSON array of at least four integers. On a parse error the margins keep
		// the values read so far and zero for the rest; for example, "[5,6]" gives 5, 6, 0, 0.
		try {
			JSONArray array = new JSONArray(p[3]);
			for (int i = 0; i < 4; i++) {
				margins[i] = array.getInt(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initPathMenuData(rdView.getContext(), pos, bm, margins);
	}

    @JavascriptFunction
	public void setImages(RDCloudView rdView, String[] p) {
		Bitmap[] bm = null;
		String imgPath = null;
		try {
			JSONArray array = new JSONArray(p[0]);
			int count = array.length();
			// At most six items are used; extra entries are ignored.
			if (count > 6) {
				count = 6;
			}
			bm = new Bitmap[count];
			for (int i = 0; i < count; i++) {
				String item = array.getString(i);
				// Empty or undecodable entries leave a null slot, which still becomes an item in
				// setImageButtons.
				if (item != null && !"".equals(item)) {
					imgPath = ResManagerFactory.getResManager().getPath(item);
					Bitmap bmp = BitmapFactory.decodeFile(imgPath);
					if (bmp != null) {
						int bmpwidth = bmp.getWidth();
						int bmpheight = bmp.getHeight();
						Matrix matrix = new Matrix();
						matrix.postScale(2, 2);
						bm[i] = Bitmap.createBitmap(bmp, 0, 0, bmpwidth, bmpheight,
								matrix, true);
					}
				}
			}
		} catch (JSONException e) {
			// If p[0] is not a JSON array, bm stays null and setImageButtons does nothing. A
			// failure later in the loop keeps the bitmaps built so far, with nulls after them.
			e.printStackTrace();
		}

		setImageButtons(rdView, bm);
	}

    @JavascriptFunction
	public void showButton(RDCloudView rdView,String[] p) {
		if (mPathMenu != null) {
			if (mRelativeLayout == null) {
				addPathMenuLayout(rdView);
			} else {
				mRelativeLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	
    @JavascriptFunction
	public void hideButton(RDCloudView rdView,String[] p) {
		hidePathMenuLayout();
	}
	
    @JavascriptFunction
	public void removeButton(RDCloudView rdView,String[] p) {
		removePathMenuLayout(rdView);
	}

    @JavascriptFunction(hasReturn = true)
	public boolean isButtonShowing(RDCloudView rdView,String[] p) {
		// Reports whether the radial menu is expanded, not whether the overlay is visible.
		return mPathMenu.isOpen();
	}

    @JavascriptFunction
	public void toggleButton() {
		mPathMenu.toggle();
	}

    @JavascriptFunction
	public void addListener(RDCloudView rdView,String[] p) {
		// Replaces any earlier listener; a blank name disables click callbacks, as the check in
		// setImageButtons shows.
		callBack = p[0];
	}

	@Override
	protected View genUI(RDCloudView rdView) {
		return null;
	}

	/**
	 * 初始化数据
	 * 
	 * @param context
	 *            上下文（必须）
	 * @param position
	 *            布局方位（必须）
	 * @param bm
	 *            主按钮图片
	 * @param margins
	 *            主按钮边距
	 * 
	 */
	private void initPathMenuData(Context context, PathMenu.Position position,
			Bitmap bm, int[] margins) {
			mPathMenu = new PathMenu(context,position, bm,margins);
	}

	/**
	 * 初始化子按钮
	 * 
	 * @param bms
	 *            每个按钮属性
	 */
	private void setImageButtons(final RDCloudView rdView,Bitmap[] bms) {
		// Requires init first. Each call builds a fresh item list, with one PathMenuItem per
		// bitmap slot including null ones, and installs a new click listener.
		if (mPathMenu != null) {
			if (bms != null) {
				mMenuItems = new ArrayList<PathMenuItem>();
				for (int i = 0; i < bms.length; i++) {
					mMenuItems.add(new PathMenuItem(rdView.getContext(),bms[i],itemMenuRadius));
				}
				mPathMenu.addPathMenuItems(mMenuItems);
				mPathMenu
						.setOnItemClickedListener(new PathMenu.PathMenuOnItemClickedListener() {

							@Override
							public void eventOccured(int id) {
								// The main button's close animation runs before the callback. The
								// id is sent to script as a decimal string; for example, 2 becomes
								// "2".
								mPathMenu.clostMainImageAnimation();
								if ((callBack != null)
										&& !"".equals(callBack.trim())) {
									jsCallback(rdView,false,callBack,id+"");
								}
							}
						});
			}
		}
	}


	/**
	 * View.setLeft and setTop, used below, were added in API 11; the annotation tells lint this
	 * method targets that level.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addPathMenuLayout(RDCloudView rdView) {
		// Without items the overlay is not built and a toast asks for init and child images first.
		// mRelativeLayout then stays null, so the next showButton tries again.
		if (mMenuItems != null && mMenuItems.size() > 0) {
			mRelativeLayout = new RelativeLayout(rdView.getContext());
			ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mRelativeLayout.setLayoutParams(flp);
			mRelativeLayout.setBackgroundColor(Color.parseColor("#00000000"));
			for (int i = 0; i < mMenuItems.size(); i++) {
				// Every item contributes two views. The item view is anchored at the main button's
				// corner and made invisible, and its clone is placed at the item's final offset
				// and set to gone; neither is shown here.
				PathMenuItem menuItem = mMenuItems.get(i);
				// 先初始隐藏的
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				switch (mPathMenu.getPosition()) {
				case LEFT_TOP:
					lp1.topMargin = mPathMenu.getTopMargin();
					lp1.leftMargin = mPathMenu.getLeftMargin();

					// Offsets add the item's final coordinate to the corner margin and take the
					// absolute rounded value; for example, final X 120.4 with left margin 10 gives
					// a left margin of 130.
					lp2.topMargin = Math.abs(Math.round((menuItem.getFinalY() + mPathMenu
							.getTopMargin())));
					lp2.leftMargin = Math.abs(Math.round((menuItem.getFinalX() + mPathMenu
							.getLeftMargin())));
					break;
				case LEFT_BOTTOM:
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

					lp1.bottomMargin = mPathMenu.getBottomMargin();
					lp1.leftMargin = mPathMenu.getLeftMargin();

					// On bottom or right corners the margin is subtracted instead; for example,
					// final Y -150.6 with bottom margin 20 gives round(-170.6) = -171, stored as
					// 171.
					lp2.bottomMargin = Math.abs(Math.round((menuItem.getFinalY() - mPathMenu
							.getBottomMargin())));
					lp2.leftMargin = Math.abs(Math.round((menuItem.getFinalX() + mPathMenu
							.getLeftMargin())));
					break;
				case RIGHT_TOP:
					lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

					lp1.topMargin = mPathMenu.getTopMargin();
					lp1.rightMargin = mPathMenu.getRightMargin();

					lp2.topMargin = Math.abs(Math.round((menuItem.getFinalY() + mPathMenu
							.getTopMargin())));
					lp2.rightMargin = Math.abs(Math.round((menuItem
							.getFinalX() - mPathMenu.getRightMargin())));
					break;
				case RIGHT_BOTTOM:
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

					lp1.bottomMargin = mPathMenu.getBottomMargin();
					lp1.rightMargin = mPathMenu.getRightMargin();

					lp2.bottomMargin = Math.abs(Math.round(menuItem.getFinalY()
							- mPathMenu.getBottomMargin()));
					lp2.rightMargin = Math.abs(Math.round((menuItem.getFinalX() - mPathMenu
							.getRightMargin())));
					break;
				default:
					break;
				}
				View item1 = menuItem.getMenuItemView();
				// The start frame always uses the left and top margins, whatever corner was
				// chosen.
				item1.setLeft(Math.round(mPathMenu.getLeftMargin()));
				item1.setTop(Math.round(mPathMenu.getTopMargin()));
				item1.setVisibility(View.INVISIBLE);
				item1.setLayoutParams(lp1);
				mRelativeLayout.addView(item1);

				View item2 = menuItem.getMenuCloneItemView();
				item2.setVisibility(View.GONE);
				item2.setLayoutParams(lp2);
				mRelativeLayout.addView(item2);
			}
			// 添加主按钮界面
			RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			switch (mPathMenu.getPosition()) {
			case LEFT_TOP:
				mlp.leftMargin = Math.abs(Math
						.round(mPathMenu.getLeftMargin())) ;
				mlp.topMargin = Math
						.abs(Math.round(mPathMenu.getTopMargin()));
				break;
			case LEFT_BOTTOM:
				mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mlp.leftMargin = Math.abs(Math
						.round(mPathMenu.getLeftMargin())) ;
				mlp.bottomMargin = Math
						.abs(Math.round(mPathMenu.getBottomMargin()));
				break;
			case RIGHT_TOP:
				mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				mlp.rightMargin = Math
						.abs(Math.round(mPathMenu.getRightMargin()))  ;
				mlp.topMargin = Math
						.abs(Math.round(mPathMenu.getTopMargin()));
				break;
			case RIGHT_BOTTOM:
				mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				mlp.rightMargin = Math
						.abs(Math.round(mPathMenu.getRightMargin())) ;
				mlp.bottomMargin = Math
						.abs(Math.round(mPathMenu.getBottomMargin()));
				break;
			default:
				break;
			}
			// Added after every item view, so the main button is the last child and is drawn above
			// them.
			View mainView = mPathMenu.getMenuView();
			mainView.setLayoutParams(mlp);
			mRelativeLayout.addView(mainView);
			// A touch down anywhere on the overlay while the menu is open closes the menu and
			// consumes the event. Otherwise returning false leaves the event unconsumed by the
			// overlay.
			mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mPathMenu.isOpen()) {
							mPathMenu.toggle();
							result = true;
						}
					}
					return result;
				}
			});
			// The overlay becomes a sibling of the page view inside its parent, which must be a
			// ViewGroup for the cast to succeed.
			ViewGroup view = (ViewGroup) (rdView.getSelfView().getParent());
			view.addView(mRelativeLayout);
		} else {
			Toast.makeText(rdView.getContext(), "请先初始化并设置子Button的背景图片", Toast.LENGTH_SHORT).show();
		}
	}
	

	private void hidePathMenuLayout() {
		if(mRelativeLayout != null){
			mRelativeLayout.setVisibility(View.GONE);
		}
		
	}
	
	private void removePathMenuLayout(RDCloudView rdView){
		ViewGroup view = (ViewGroup) (rdView.getSelfView().getParent());
		// mMenuItems is kept, but with mPathMenu null showButton does nothing until init runs
		// again.
		view.removeView(mRelativeLayout);
		mPathMenu = null;
		mRelativeLayout = null;
	}
}

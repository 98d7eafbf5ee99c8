/*
 * Builds a corner-anchored menu around one ImageView. Clicking that image calls toggle, which
 * rotates the image and fans the items out or pulls them back. toggle will not start while a
 * rotation is still running, and the rotation's end listener clears that guard. addPathMenuItems
 * has to run before the first toggle, because openMenu and closeMenu walk the stored list. It also
 * wires each item's clone view so that a click on it, while the menu is open, hides every clone,
 * marks the menu closed and reports the item's index to the registered listener.
 */
package com.jaltatia.mobile.hybridframework.plugin.pathbutton.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主按钮，该实例中保存着所有的PathMenuItem
 * 
 */
public class PathMenu {
	private Context context;
	/**
	 * menu在整个视图中所处的位置
	 */
	private Position position = Position.LEFT_BOTTOM;
	/**
	 * 按钮
	 */
	private ImageView mainImage;
	private Animation mainRotateLeft;
	private Animation mainRotateRight;
	/**
	 * 记录menuImage对应的margin属性
	 */
	private int leftMargin;
	private int topMargin;
	private int rightMargin;
	private int bottomMargin;
	/**
	 * 记录实例中所有的menuItem。
	 */
	private List<PathMenuItem> pathMenuItems;
	/**
	 * 记录动画开始或结束
	 */
	private AtomicBoolean plusAnimationActive = new AtomicBoolean(false);
	/**
	 * 标识menu状态（打开/关闭）,默认关闭
	 */
	private boolean isOpen = false;
	private PathMenuOnItemClickedListener itemClickedListener;

	/**
	 * margins must hold at least four values, in the order left, top, right and bottom. The
	 * Position picks the corner and is later passed to every item so it can place itself.
	 */
	public PathMenu(Context ctx, Position position, Bitmap bm, int[] margins) {
		// 设置位置
		this.context = ctx;
		this.position = position;
		// 初始化中间按钮
		mainImage = new ImageView(context);
		mainImage.setImageBitmap(bm);
		// 记录margin数据
		leftMargin = margins[0];
		topMargin = margins[1];
		rightMargin = margins[2];
		bottomMargin = margins[3];
		// 设置按钮动画
		mainRotateRight = PathAnimationCreator.createMainButtonAnimation(context);
		mainRotateLeft = PathAnimationCreator.createMainButtonInverseAnimation(context);
		// 设置动画监听
		AnimationListener menuAnimationListener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				plusAnimationActive.set(false);
			}
		};
		// Both rotations share one listener, so finishing either direction frees the guard that
		// toggle checks.
		mainRotateLeft.setAnimationListener(menuAnimationListener);
		mainRotateRight.setAnimationListener(menuAnimationListener);
		mainImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	/**
	 * 获取menu位置
	 */
	public Position getPosition() {
		return position;
	}

	/**
	 * 获取menu对应的view
	 */
	public View getMenuView() {
		return mainImage;
	}

	/**
	 * 左边边距
	 */
	public int getLeftMargin() {
		return leftMargin;
	}

	/**
	 * 上边边距
	 */
	public int getTopMargin() {
		return topMargin;
	}

	/**
	 * 右边边距
	 */
	public int getRightMargin() {
		return rightMargin;
	}

	/**
	 * 下边边距
	 */
	public int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * 判断menu状态（打开/关闭）
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * 打开和关闭pathMenu
	 */
	public void toggle() {
		// compareAndSet lets only one toggle start until the current rotation ends. A click that
		// arrives during the animation is dropped, not queued.
		if (plusAnimationActive.compareAndSet(false, true)) {
			if (!isOpen) {
				openMenu();
			} else {
				closeMenu();
			}
			// The state flips as soon as the animations start, not when they finish, so isOpen
			// already reports the target state while the menu is still moving.
			isOpen = !isOpen;
		}
	}

	/**
	 * Rotates the main image one way and starts every item's out animation. The list must already
	 * be set by addPathMenuItems.
	 */
	private void openMenu() {
		// menuImage旋转一定角度
		mainImage.startAnimation(mainRotateLeft);
		// 打开menu项
		for (final PathMenuItem item : pathMenuItems) {
			item.getMenuItemView().startAnimation(item.getOutAnimation());
		}
	}

	private void closeMenu() {
		// menuImage旋转一定角度
		mainImage.startAnimation(mainRotateRight);
		// 关闭menu项
		for (final PathMenuItem item : pathMenuItems) {
			item.getMenuItemView().startAnimation(item.getInAnimation());
		}
	}

	/**
	 * Starts the same rotation that closeMenu uses, but leaves the items, isOpen and the guard
	 * flag untouched.
	 */
	public void clostMainImageAnimation() {
		mainImage.startAnimation(mainRotateRight);
	}

	/**
	 * 初始化menu项
	 */
	public void addPathMenuItems(List<PathMenuItem> pathMenuItems) {
		this.pathMenuItems = pathMenuItems;
		if (pathMenuItems != null) {
			// 为menuItems动画
			for (int i = 0; i < pathMenuItems.size(); i++) {
				// i is copied into a final local so that each listener reports its own item's
				// position in the list.
				final int index = i;
				final PathMenuItem item = pathMenuItems.get(i);
				// Where an item lands depends on the position, its index and the list size, so the
				// whole list has to be passed again if its order or length changes.
				item.initAnimations(position, i, pathMenuItems.size());
				// menuItem的点击监听
				item.getMenuCloneItemView().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A clone click counts only while the menu is open and a listener is set;
						// otherwise it is ignored.
						if (itemClickedListener != null && isOpen) {
							item.getMenuCloneItemView().startAnimation(item.getClickAnimation());
							for (int i = 0; i < pathMenuItems.size(); i++) {
								// Hiding every clone removes the open menu at once, without
								// running the items' in animations or rotating the main image.
								pathMenuItems.get(i).getMenuCloneItemView().setVisibility(View.GONE);
							}
							// isOpen is true at this point, so this sets it to false, and the next
							// toggle opens the menu again.
							isOpen = !isOpen;
							itemClickedListener.eventOccured(index);
						}
					}
				});
			}
		}
	}
	
	public void setOnItemClickedListener(PathMenuOnItemClickedListener listener){
		this.itemClickedListener = listener;
	}

	/**
	 * eventOccured receives the zero-based list index of the clicked item.
	 */
	public static interface PathMenuOnItemClickedListener {
		public void eventOccured(int index);
	}
	
	/**
	 * menu位置
	 */
	public static enum Position {
		LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM;
	}

}

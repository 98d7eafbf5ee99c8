/*
 * Holds one menu entry as two image views made from the same bitmap. itemImage is the view that
 * moves. cloneItemImage sits at the end point and takes clicks once the menu is open.
 * initAnimations works out the end offset from the corner, the item's index and the item count,
 * then builds click, out and in animations. The in animation is given the index counted from the
 * other end (maxIndex - 1 - index), so opening and closing pass mirrored orderings to the creator.
 * Listeners on the out and in animations decide which of the two views is visible.
 */
package com.jaltatia.mobile.hybridframework.plugin.pathbutton.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import com.jaltatia.mobile.hybridframework.plugin.pathbutton.view.PathMenu.Position;

/**
 * 表示PathMenu中的一个项。 每一个实例中含有一个相对于中心点的坐标。显示页面中用它来表示一个菜单项。
 * 
 */
public class PathMenuItem {

	private Context context;
	
	private ImageView itemImage;
	private ImageView cloneItemImage;
	private Animation clickAnimation;
	private Animation outAnimation;
	private Animation inAnimation;
	/**
	 * End offsets relative to the main button, written by initAnimations. Both stay 0 until it
	 * runs.
	 */
	private float finalX;
	private float finalY;

	/**
	 * This field is per instance, not static, so each item keeps its own scaled distance.
	 */
	public int DISTANCE = 400;
	public static final long EXPAND_DURATION = 400;

	public PathMenuItem(Context context, Bitmap bm, float radius) {
		this.context = context;
		this.itemImage = new ImageView(context);
		this.itemImage.setImageBitmap(bm);
		this.cloneItemImage = new ImageView(context);
		this.cloneItemImage.setImageBitmap(bm);
		// The distance is scaled once, at construction. A radius of 1.5 turns 400 into 600, while
		// a zero or negative radius keeps 400.
		if(radius > 0){
			this.DISTANCE = (int) (DISTANCE*radius);
		}
	}

	/**
	 * 获取menuItem按钮，每一个menuItem有一个menuItem按钮。用于显示
	 */
	public View getMenuItemView() {
		return itemImage;
	}

	/**
	 * 获取menuItemClone按钮，菜单打开后显示并响应点击
	 */
	public View getMenuCloneItemView() {
		return cloneItemImage;
	}

	/**
	 * 获取菜单out动画
	 */
	public Animation getOutAnimation() {
		return outAnimation;
	}

	/**
	 * 获取菜单in动画
	 */
	public Animation getInAnimation() {
		return inAnimation;
	}

	/**
	 * 获得点击后的动画
	 */
	public Animation getClickAnimation() {
		return clickAnimation;
	}

	/**
	 * out动画结束后的坐标
	 */
	public float getFinalX() {
		return finalX;
	}

	/**
	 * out动画结束后的坐标
	 */
	public float getFinalY() {
		return finalY;
	}

	/**
	 * 计算menuItem相对于主按钮的坐标并创建动画。当menu关闭时，该坐标点为起点。当menu做打开动画时，该点为按钮最终停靠点
	 * 
	 * @param position 主按钮位置
	 * @param index 菜单项序号
	 * @param maxIndex 菜单项总数
	 */
	public void initAnimations(Position position, int index, int maxIndex) {
		// Spreads the items evenly over 90 degrees, starting at the far end. With 3 items, indices
		// 0, 1 and 2 get 90, 45 and 0 degrees; a single item takes the middle, 45.
		float degree = maxIndex > 1 ? 90.0F / (maxIndex - 1) * (maxIndex - 1 - index) : 45.0F;

		// The corner sets the signs. A RIGHT corner makes X negative and a BOTTOM corner makes Y
		// negative. For example, LEFT_BOTTOM keeps X as computed and negates Y.
		switch (position) {
		case LEFT_TOP:
			finalX = PathAnimationCreator.getTranslateX(degree, DISTANCE);
			finalY = PathAnimationCreator.getTranslateY(degree, DISTANCE);
			break;
		case LEFT_BOTTOM:
			finalX = PathAnimationCreator.getTranslateX(degree, DISTANCE);
			finalY = -PathAnimationCreator.getTranslateY(degree, DISTANCE);
			break;
		case RIGHT_TOP:
			finalX = -PathAnimationCreator.getTranslateX(degree, DISTANCE);
			finalY = PathAnimationCreator.getTranslateY(degree, DISTANCE);
			break;
		case RIGHT_BOTTOM:
			finalX = -PathAnimationCreator.getTranslateX(degree, DISTANCE);
			finalY = -PathAnimationCreator.getTranslateY(degree, DISTANCE);
			break;
		}

		// 设置点击动画
		clickAnimation = PathAnimationCreator.createItemClickAnimation(context);
		// 设置关闭 -> 打开的动画
		outAnimation = PathAnimationCreator.createItemOutAnimation(context, index, EXPAND_DURATION, finalX, finalY);
		// 设置打开 -> 关闭的动画
		inAnimation = PathAnimationCreator.createItemInAnimation(context, maxIndex - 1 - index, EXPAND_DURATION, finalX, finalY);

		// Each call replaces the earlier animations and listeners. Each listener holds both views
		// so it can hand visibility from one to the other.
		outAnimation.setAnimationListener(new ItemMoveAnimationListener(itemImage, cloneItemImage, true));
		inAnimation.setAnimationListener(new ItemMoveAnimationListener(itemImage, cloneItemImage, false));
	}
	
	private class ItemMoveAnimationListener implements AnimationListener{
		private View view;
		private View cloneView;
		private boolean isOutAnimation;
		
		public ItemMoveAnimationListener(View view, View cloneView, boolean isOutAnimation){
			this.view = view;
			this.cloneView = cloneView;
			this.isOutAnimation = isOutAnimation;
		}

		/**
		 * At the start of either animation the moving image shows and the clone hides, so only one
		 * copy is on screen.
		 */
		@Override
		public void onAnimationStart(Animation animation) {
			if(isOutAnimation){
				view.setVisibility(View.VISIBLE);
				cloneView.setVisibility(View.GONE);
			}else{
				view.setVisibility(View.VISIBLE);
				cloneView.setVisibility(View.GONE);
			}
		}

		/**
		 * After opening, the clone takes the moving image's place at the end point and is the
		 * visible view that PathMenu attaches its click handler to. After closing, both views are
		 * hidden.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			if(isOutAnimation){
				view.setVisibility(View.GONE);
				cloneView.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
				cloneView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
	}
}

package slidemenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * An activity whose content view is a SlideMenu. Each setSlideRole call inflates a layout into
 * it: the first as the content, the second as the primary (left) menu, the third as the
 * secondary (right) menu.
 */
public class BaseSlideMenuActivity extends FragmentActivity {

	private SlideMenu mSlideMenu;
	private int mNextRole = SlideMenu.LayoutParams.ROLE_CONTENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlideMenu = new SlideMenu(this);
		// setContentView calls onContentChanged, where subclasses set their slide roles.
		setContentView(mSlideMenu);
	}

	public void setSlideRole(int layoutResId) {
		if (mNextRole > SlideMenu.LayoutParams.ROLE_SECONDARY_MENU) {
			throw new IllegalStateException("content, primary and secondary menu are all set");
		}
		View view = getLayoutInflater().inflate(layoutResId, mSlideMenu, false);
		SlideMenu.LayoutParams lp = (SlideMenu.LayoutParams) view.getLayoutParams();
		lp.role = mNextRole++;
		mSlideMenu.addView(view, lp);
	}

	public SlideMenu getSlideMenu() {
		return mSlideMenu;
	}
}

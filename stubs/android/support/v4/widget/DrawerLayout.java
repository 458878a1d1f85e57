// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose drawer children (the ones with
// layout_gravity start/left or end/right) start hidden and are shown by openDrawer and hidden by closeDrawer.
// No swipe gestures.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public static final int LOCK_MODE_UNLOCKED = 0;

	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawerView(child)) {
			child.setVisibility(View.INVISIBLE);
		}
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) drawer.setVisibility(View.VISIBLE);
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) drawer.setVisibility(View.INVISIBLE);
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	/** Locking closed closes the drawers; there are no gestures to lock here. */
	public void setDrawerLockMode(int lockMode) {
		if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
			for (int i = 0; i < getChildCount(); i++) {
				if (isDrawerView(getChildAt(i))) {
					getChildAt(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private View findDrawer(int gravity) {
		int side = horizontal(gravity);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child) && horizontal(((LayoutParams) child.getLayoutParams()).gravity) == side) {
				return child;
			}
		}
		return null;
	}

	private boolean isDrawerView(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return false;
		int side = horizontal(gravity);
		return side == Gravity.LEFT || side == Gravity.RIGHT;
	}

	private int horizontal(int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}

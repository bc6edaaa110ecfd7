// Stand-in for appcompat-v7's ActionBar (not served here): wraps the framework's action bar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {

	private android.app.ActionBar mbar;

	ActionBar(android.app.ActionBar bar) {
		mbar = bar;
	}

	public void setHomeButtonEnabled(boolean enabled) {
		mbar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		mbar.setDisplayShowCustomEnabled(enabled);
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		mbar.setCustomView(view, layoutParams);
	}

	/**
	 * This stub extends the framework's ActionBar.LayoutParams, whereas appcompat's extends
	 * ViewGroup.MarginLayoutParams.
	 */
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}

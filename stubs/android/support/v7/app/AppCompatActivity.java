// Stand-in for appcompat-v7's AppCompatActivity (not served here): the framework's action bar behind it.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}

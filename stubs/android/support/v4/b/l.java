package android.support.v4.b;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity, under the name the app was compiled
 * against: the framework's Activity, whose fragment manager hosts the app's fragments.
 */
public class l extends Activity {
}

/*
 * Empty abstract base for the app's activities; it adds nothing to Activity.
 */
package com.garsadex.activity;

import android.app.Activity;

public abstract class BaseActivity extends Activity {

}

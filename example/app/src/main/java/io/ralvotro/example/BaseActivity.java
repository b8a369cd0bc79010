/*
 * Activity base class whose onResume only defers to the framework's.
 */
package io.ralvotro.example;

import android.app.Activity;

public class BaseActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
    }
}

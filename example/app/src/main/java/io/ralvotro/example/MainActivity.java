/*
 * Activity whose content is a single button with a ClickListener. It adds an ExampleFragment into
 * the view with id 1. Its onStart only calls the superclass.
 */
package io.ralvotro.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        // The fragment transaction below finds its container by this id.
        button.setId(1);
        button.setOnClickListener(new ClickListener());
        setContentView(button);
        getFragmentManager().beginTransaction().add(1, new ExampleFragment()).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

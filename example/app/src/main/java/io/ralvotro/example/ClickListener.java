/*
 * Click listener that makes each click start a new thread, which sends one NetworkClient request
 * to a local address.
 */
package io.ralvotro.example;

import android.view.View;

public class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        new Thread(new NetworkClient("http://127.0.0.1/")).start();
    }
}

/*
 * Activity with no code of its own, inheriting BaseActivity's onResume.
 */
package io.ralvotro.example;

public class SecondActivity extends BaseActivity {
}

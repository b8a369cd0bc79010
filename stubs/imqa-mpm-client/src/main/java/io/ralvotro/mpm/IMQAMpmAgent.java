/*
 * Stand-in for the IMQA SDK's agent (the maker's io.ralvotro:imqa-mpm-client is not served): only
 * the members that the plugin's rewritten bytecode calls. It times each start/end pair and logs
 * the elapsed time.
 */
package io.ralvotro.mpm;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IMQAMpmAgent {
    private static final String TAG = "IMQAMpmAgent";
    private static final IMQAMpmAgent INSTANCE = new IMQAMpmAgent();

    // Start time of each measurement that has not ended yet, by kind, class and method or state.
    private final Map<String, Long> started = new HashMap<String, Long>();

    public static IMQAMpmAgent getInstance() {
        return INSTANCE;
    }

    public IMQAMpmAgent setActivityContext(Context context) {
        return this;
    }

    public void startRender(Activity activity, String state) {
        start("render " + activity.getClass().getName() + " " + state);
    }

    public void endRender(Activity activity, String state) {
        end("render " + activity.getClass().getName() + " " + state);
    }

    public void startEvent(String className, String methodName) {
        start("event " + className + " " + methodName);
    }

    public void endEvent(String className, String methodName) {
        end("event " + className + " " + methodName);
    }

    public void startFragmentRender(String className, String methodName) {
        start("fragment " + className + " " + methodName);
    }

    public void endFragmentRender(String className, String methodName) {
        end("fragment " + className + " " + methodName);
    }

    private synchronized void start(String key) {
        started.put(key, SystemClock.elapsedRealtime());
    }

    private synchronized void end(String key) {
        Long start = started.remove(key);
        if (start != null) {
            Log.d(TAG, key + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}

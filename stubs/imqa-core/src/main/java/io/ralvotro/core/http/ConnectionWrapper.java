/*
 * Stand-in for the IMQA SDK's connection wrapper (the maker's io.ralvotro:imqa-core is not
 * served): hands the connection back as it is.
 */
package io.ralvotro.core.http;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class ConnectionWrapper {
    public static URLConnection wrap(HttpURLConnection connection) {
        return connection;
    }
}

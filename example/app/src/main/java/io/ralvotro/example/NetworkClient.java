/*
 * Runnable that opens an HTTP connection to the given address, waits for the response code and
 * disconnects. It prints any I/O failure instead of throwing it.
 */
package io.ralvotro.example;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkClient implements Runnable {
    private final String address;

    public NetworkClient(String address) {
        this.address = address;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Sends the request and reads the status line; the code itself is dropped.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

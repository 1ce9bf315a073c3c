/*
 * Sends one form-encoded POST for each client action and stores the reply. send builds the body
 * from the client's parameters plus an optional extra field and posts it to the address that
 * client.buildUrl gives for the action. On a 200 answer it passes the whole response text to
 * client.saveConfig. Any other status is thrown as an IOException before anything is saved.
 */
package com.pelnotec.xinstall.core.net;

import com.pelnotec.xinstall.client.XInstallBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ServerConfig {

    /**
     * 服务器地址；运行与测试时指向本机的服务器
     */
    public static String baseUrl = "https://api.vendor.example";

    /**
     * Posts the client's parameters, with name=value added when name is given, to the action's
     * address, and saves the config that the server answers.
     */
    public static void send(XInstallBase client, String action, String name, String value, long timeoutSeconds)
            throws IOException {
        // Copied into a new map, so adding name=value leaves the client's own parameters
        // unchanged.
        Map<String, String> params = new HashMap<>(client.getParams());
        // With a null name, value is ignored, as the install action does.
        if (name != null) {
            params.put(name, value);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are URL-encoded, and a null value becomes empty; for example uri "a
            // b" is sent as uri=a+b. Pairs follow HashMap order, not insertion order.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(client.buildUrl(action)).openConnection();
        // Both limits are in milliseconds, so 10 seconds becomes 10000.
        connection.setConnectTimeout((int) (timeoutSeconds * 1000));
        connection.setReadTimeout((int) (timeoutSeconds * 1000));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the status.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            client.saveConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Closes the connection after the reply, even when reading or saving it fails.
            connection.disconnect();
        }
    }
}

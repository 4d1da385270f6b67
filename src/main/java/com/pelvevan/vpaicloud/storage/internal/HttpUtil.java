/*
 * Performs a blocking HTTP GET and returns the response body as text, or null when the request
 * could not be read.
 */
package com.pelvevan.vpaicloud.storage.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {

    /**
     * Each line read gets a "\n" appended, so line endings are normalised and the result always
     * ends with a newline when non-empty. A malformed URL, or an error before reading begins
     * (HttpURLConnection throws IOException for error status codes), returns null. An IOException
     * partway through reading returns the part read so far.
     */
    public static String httpGet(String urlStr) {
        URL url = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        StringBuilder resultBuffer = null;
        try {
            url = new URL(urlStr);
            try {
                // HTTPS 连接使用系统默认的证书和主机名校验
                conn = (HttpURLConnection) url.openConnection();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()) );
                resultBuffer= new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    resultBuffer.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing the reader before disconnecting releases the stream first; both run in
            // finally so failures still free the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultBuffer == null ? null : resultBuffer.toString();
    }
}

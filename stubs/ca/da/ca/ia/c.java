package ca.da.ca.ia;

import com.apm.applog.network.INetworkClient;
import com.apm.applog.network.NetworkResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the crash SDK: AppLog's default network client, a JSON POST over HttpURLConnection.
 * An I/O error is thrown to the caller.
 */
public class c implements INetworkClient {
    @Override
    public NetworkResponse post(String url, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    body = stream.readAllBytes();
                }
            }
            return new NetworkResponse(status, body);
        } finally {
            connection.disconnect();
        }
    }
}

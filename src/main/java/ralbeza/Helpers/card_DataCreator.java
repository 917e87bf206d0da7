package ralbeza.Helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import svt.PassPro.helpers.Log;

import ralbeza.Models.Terminal;

/**
 * Sends card form data to a door terminal over HTTP.
 */
public class card_DataCreator {

    // Short, so one unreachable terminal does not hold its sync thread for minutes.
    private static final int TIMEOUT_MS = 3000;

    /**
     * POSTs data to the terminal at t's ip ("host" or "host:port") with its username and password
     * as HTTP Basic credentials. Returns 0 when the terminal accepts the data, 1 when it cannot be
     * reached, otherwise the terminal's HTTP status.
     */
    public static Integer sendCardData(Terminal t, String data) {
        // Stays null when new URL or openConnection throws, which the null check in finally relies
        // on.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + t.getIp() + "/").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String credentials = t.getUsername() + ":" + t.getPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Opening the output stream sends the request headers, so every request property has
            // to be set before this line.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx status counts as accepted and becomes 0; for example, 204 gives 0 and 401 is
            // returned as is. HTTP statuses have three digits, so they never collide with 0 or 1.
            return status / 100 == 2 ? 0 : status;
        } catch (IOException ex) {
            // A malformed address, a refused connection and a timeout all end here and are
            // reported alike as 1.
            Log.logToFile_error("Terminal " + t.getName() + "(" + t.getId() + ") unreachable: " + ex.getMessage());
            return 1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

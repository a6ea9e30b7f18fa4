/*
 * Posts a map of parameters as a JSON body to baseUrl plus a path, and decodes the JSON reply.
 * post() runs postSync on a shared cached thread pool, then delivers the outcome on the main
 * looper. That outcome is onError with the reply's "error" value, onError with CONNECTION_ERROR
 * when the request threw an IOException, or otherwise onResult.
 */
package fm.wars.gomoku;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// JSON over HTTP to the game server: requests run on a background thread, results come back on the main thread.
public class ServerClient {
    public interface Callback {
        void onResult(JsonObject result);
        void onError(String error);
    }

    public static final String CONNECTION_ERROR = "connection";
    /** The game server; MyApplication sets it from the server_url string. */
    public static String baseUrl;
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Gson gson = new Gson();

    public static void post(final String path, final Map<String, Object> params, final Callback cb) {
        // The handler is bound to the main looper, so callbacks run on the main thread whatever
        // thread called post.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject result = null;
                String error;
                try {
                    result = postSync(path, params);
                    // A reply that has an "error" key counts as a failure even when the HTTP
                    // status is a success.
                    error = result.has("error") ? result.get("error").getAsString() : null;
                } catch (IOException e) {
                    error = CONNECTION_ERROR;
                }
                final JsonObject r = result;
                final String err = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback lets a caller send and forget; the request still runs.
                        if (cb == null) return;
                        if (err != null) cb.onError(err);
                        else cb.onResult(r);
                    }
                });
            }
        });
    }

    static JsonObject postSync(String path, Map<String, Object> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // The connect timeout is 5 s and the read timeout 15 s. A timeout throws an IOException,
        // which post reports as CONNECTION_ERROR.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(gson.toJson(params).getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and up, the body is read from the error stream, so the server's JSON
        // error reply is still decoded. When there is no error stream the body is empty.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        conn.disconnect();
        JsonObject result = gson.fromJson(buf.toString("UTF-8"), JsonObject.class);
        // Gson decodes an empty body to null. Turning that into an IOException makes post report
        // CONNECTION_ERROR.
        if (result == null) throw new IOException("empty response");
        return result;
    }
}

package com.valderix.fro.apiUtil;

/*
 * Wire contract (the backend stand-in follows it):
 * - Every call: HTTP POST <baseUrl><api>, e.g. http://127.0.0.1:8090/gettoken. baseUrl is
 *   SharedPreferences "serverSettings" key "baseUrl" if set, else R.string.server_base_url;
 *   a missing trailing "/" is added.
 * - Body: application/x-www-form-urlencoded UTF-8 of the params; with a non-empty file list,
 *   multipart/form-data: one text part per param, then one part per file (name = partName,
 *   filename = the file's name, Content-Type = mimeType, bytes of filePath).
 * - tokenRequired: the stored token (prefs "loginInfo" key "iToken") is sent as field "iToken".
 * - Answer: HTTP 200, JSON object {"iResult": <int>, "iDetailCode": <int, optional>, ...payload}.
 *   iResult 0 -> onSuccess(api, wholeJson).
 *   iResult != 0 -> onError(api, iResult, iDetailCode (iResult when absent), wholeJson);
 *   -333/-666/-888 answers carry "iMsg_zh" (shown in a dialog by ErrorHandler).
 * - Token rejected: the server answers iResult -202 to a call that needs a token (missing or
 *   unknown iToken). With a TokenExpiredListener: onError(api, -1111111, -202, json) (not shown),
 *   then onTokenExpired(); the client is then released and delivers nothing more. Without one:
 *   onError(api, -202, -202, json).
 * - Failures made here (json = {"iResult":code,"iMsg":text}): no network -201, connection
 *   refused/unknown host -1, timeout -2, other I/O (e.g. unreadable file) -8, HTTP status != 200
 *   -100 (detailCode = the status), body not a JSON object with an int iResult -999.
 * - reportErrors false (background preloads): every failure becomes onError(api, -3, -3, json)
 *   (silent).
 * - writeCache(apis) stores the last successful answers of those apis (ResponseDatabase); a later
 *   call with the same api and params that fails with -201/-1/-2/-8 gets that answer via onSuccess.
 * - All callbacks run on the main thread; cancelled calls and a released client deliver nothing.
 */

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's API calls on a small background pool and answers on the main thread.
 */
public class WebUtil {
    private static final String TAG = "WebUtil";
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "WebUtil");
        t.setDaemon(true);
        return t;
    });
    private static final ResultListener NO_LISTENER = new ResultListener() {
        @Override
        public void onSuccess(String api, String json) {}

        @Override
        public void onError(String api, int code, int detailCode, String errorJson) {}
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TokenExpiredListener tokenListener;
    private final List<Call> pending = new ArrayList<>();
    // Last successful answer per cache key, persisted by writeCache.
    private final Map<String, String> lastAnswers = new HashMap<>();
    private volatile boolean released;

    public WebUtil() {
        this(null);
    }

    public WebUtil(TokenExpiredListener listener) {
        tokenListener = listener;
    }

    public void request(String api, Map<String, ?> params, ArrayList<fileDataObject> files, boolean reportErrors, boolean tokenRequired, ResultListener l) {
        sendRequest(api, params, files, reportErrors, tokenRequired, l);
    }

    /**
     * reportErrors false marks a background call whose failures must not be shown: they arrive as
     * -3.
     * Param values are sent as String.valueOf(value).
     */
    public void sendRequest(String api, Map<String, ?> params, ArrayList<fileDataObject> files, boolean reportErrors, boolean tokenRequired, ResultListener l) {
        if (released) return;
        Map<String, String> fields = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                fields.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        if (tokenRequired) {
            // Read now, so a logout right after this call still sends the token it had.
            fields.put("iToken", ExpressApplication.getInstance().getAppContext()
                    .getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("iToken", ""));
        }
        final Call call = new Call(api, fields, files, reportErrors, tokenRequired, l == null ? NO_LISTENER : l);
        synchronized (pending) {
            pending.add(call);
        }
        executor.execute(() -> run(call));
    }

    public void cancelRequests(String... apis) {
        for (String api : apis) cancelRequest(api);
    }

    public void cancelRequest(String api) {
        synchronized (pending) {
            for (Call c : new ArrayList<>(pending)) {
                if (c.api.equals(api)) {
                    c.cancel();
                    pending.remove(c);
                }
            }
        }
    }

    /**
     * Stores the last successful answers of these apis in the response cache, where a later call
     * with the same parameters falls back to them when the network fails.
     */
    public void writeCache(String... apis) {
        synchronized (lastAnswers) {
            for (String api : apis) {
                for (Map.Entry<String, String> e : lastAnswers.entrySet()) {
                    if (e.getKey().equals(api) || e.getKey().startsWith(api + "?")) {
                        ApiCache.write(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    public void clearCache() {
        synchronized (lastAnswers) {
            lastAnswers.clear();
        }
        ApiCache.clear();
    }

    public boolean isClientReleased() {
        return released;
    }

    private void run(Call call) {
        if (call.cancelled) return;
        Context ctx = ExpressApplication.getInstance().getAppContext();
        String body;
        try {
            if (!isNetworkAvailable(ctx)) {
                fail(call, -201, -201, "no network");
                return;
            }
            body = post(ctx, call);
        } catch (HttpStatusException e) {
            fail(call, -100, e.status, e.getMessage());
            return;
        } catch (SocketTimeoutException e) {
            fail(call, -2, -2, e.toString());
            return;
        } catch (ConnectException | UnknownHostException e) {
            fail(call, -1, -1, e.toString());
            return;
        } catch (IOException | RuntimeException e) {
            fail(call, -8, -8, e.toString());
            return;
        }
        int code;
        int detail;
        try {
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            code = json.get("iResult").getAsInt();
            JsonElement d = json.get("iDetailCode");
            detail = d == null || d.isJsonNull() ? code : d.getAsInt();
        } catch (RuntimeException e) {
            fail(call, -999, -999, "bad answer: " + body);
            return;
        }
        if (code == 0) {
            synchronized (lastAnswers) {
                lastAnswers.put(call.cacheKey(), body);
            }
            deliver(call, () -> call.listener.onSuccess(call.api, body));
        } else if (code == -202 && call.tokenRequired && tokenListener != null) {
            deliver(call, () -> {
                released = true;
                synchronized (pending) {
                    for (Call c : pending) c.cancel();
                    pending.clear();
                }
                call.listener.onError(call.api, -1111111, code, body);
                tokenListener.onTokenExpired();
            });
        } else if (!call.reportErrors) {
            deliver(call, () -> call.listener.onError(call.api, -3, -3, body));
        } else {
            deliver(call, () -> call.listener.onError(call.api, code, detail, body));
        }
    }

    private void fail(Call call, int code, int detail, String text) {
        if (code != -100 && code != -999) {
            String cached = ApiCache.read(call.cacheKey());
            if (cached != null) {
                deliver(call, () -> call.listener.onSuccess(call.api, cached));
                return;
            }
        }
        Log.w(TAG, call.api + " failed " + code + ": " + text);
        JsonObject json = new JsonObject();
        json.addProperty("iResult", call.reportErrors ? code : -3);
        json.addProperty("iMsg", text);
        final String s = json.toString();
        if (call.reportErrors) {
            deliver(call, () -> call.listener.onError(call.api, code, detail, s));
        } else {
            deliver(call, () -> call.listener.onError(call.api, -3, -3, s));
        }
    }

    private void deliver(Call call, Runnable r) {
        mainHandler.post(() -> {
            synchronized (pending) {
                pending.remove(call);
            }
            if (call.cancelled || released) return;
            r.run();
        });
    }

    private static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static String baseUrl(Context ctx) {
        String base = ctx.getSharedPreferences("serverSettings", Context.MODE_PRIVATE).getString("baseUrl", null);
        if (base == null || base.isEmpty()) base = ctx.getString(R.string.server_base_url);
        return base.endsWith("/") ? base : base + "/";
    }

    private String post(Context ctx, Call call) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl(ctx) + call.api).openConnection();
        call.conn = conn;
        if (call.cancelled) conn.disconnect();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            byte[] body;
            if (call.files != null && !call.files.isEmpty()) {
                String boundary = "----WebUtil" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipart(call, boundary);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                body = formEncode(call.params).getBytes("UTF-8");
            }
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new HttpStatusException(status);
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), "UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(Call call, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : call.params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (fileDataObject f : call.files) {
            File file = new File(f.filePath);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.partName
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + f.mimeType
                    + "\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file)) {
                out.write(readAll(in));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static class Call {
        final String api;
        final Map<String, String> params;
        final ArrayList<fileDataObject> files;
        final boolean reportErrors;
        final boolean tokenRequired;
        final ResultListener listener;
        volatile boolean cancelled;
        volatile HttpURLConnection conn;

        Call(String api, Map<String, String> params, ArrayList<fileDataObject> files, boolean reportErrors, boolean tokenRequired, ResultListener listener) {
            this.api = api;
            this.params = params;
            this.files = files;
            this.reportErrors = reportErrors;
            this.tokenRequired = tokenRequired;
            this.listener = listener;
        }

        /** The api and its sorted params, without the token. */
        String cacheKey() {
            Map<String, String> sorted = new TreeMap<>(params);
            sorted.remove("iToken");
            return sorted.isEmpty() ? api : api + "?" + sorted;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null) executor.execute(c::disconnect);
        }
    }

    /** One file to upload as a multipart part. */
    public static class fileDataObject implements Parcelable {
        public String partName;
        public String mimeType;
        public String filePath;

        public fileDataObject(String partName, String mimeType, String filePath) {
            this.partName = partName;
            this.mimeType = mimeType;
            this.filePath = filePath;
        }

        protected fileDataObject(Parcel in) {
            this(in.readString(), in.readString(), in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(partName);
            dest.writeString(mimeType);
            dest.writeString(filePath);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<fileDataObject> CREATOR = new Creator<fileDataObject>() {
            @Override
            public fileDataObject createFromParcel(Parcel in) {
                return new fileDataObject(in);
            }

            @Override
            public fileDataObject[] newArray(int size) {
                return new fileDataObject[size];
            }
        };
    }

    public interface ResultListener {
        void onSuccess(String api, String json);

        void onError(String api, int code, int detailCode, String errorJson);
    }

    /** Same callbacks as ResultListener; some screens implement this name. */
    public interface ResponseListener extends ResultListener {
    }

    public interface TokenExpiredListener {
        void onTokenExpired();
    }
}

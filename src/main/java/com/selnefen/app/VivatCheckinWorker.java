/*
 * Runs background jobs through WorkManager for three kinds of work, chosen by the "kind" input
 * value: posting a queued geofence check-in, posting an acknowledgement, and running recovery. A
 * check-in payload is first stored as JSON in a private preferences file keyed by event id, and
 * only the id travels in the work input. doCheckin reads the payload back, posts it, and removes
 * the entry once the event is handled, dropped or out of attempts. Check-in and ack posts both go
 * through post, which marks 5xx and 429 replies as transient so the caller can retry within its
 * attempt limit. Server codes that end the service stop auto check-in and notify the user.
 */
package com.selnefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VivatCheckinWorker extends Worker {

    /**
     * Preferences file holding pending check-in payloads, one JSON string per event id, shared by
     * the enqueue side and the worker.
     */
    private static final String QUEUE_PREFS = "vivat_ackn_queue";
    /**
     * Total runs allowed for one check-in job. retryOrDrop compares against this minus one because
     * getRunAttemptCount starts at 0, so runs 0 through 5 make six attempts.
     */
    private static final int MAX_ATTEMPTS_CHECKIN = 6;
    /**
     * Same scheme for ack jobs: runs 0 and 1 may retry, and the third run (count 2) ends as
     * success whatever happens.
     */
    private static final int MAX_ATTEMPTS_ACK = 3;
    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000. Events older than this are discarded
     * without posting.
     */
    private static final long EVENT_TTL_MS = 30L * 60L * 1000L;

    /**
     * Result of post: transientFailure is true for 5xx or 429 and then body is empty; otherwise
     * body holds the response text, including the body of an error status.
     */
    private static final class HttpResult {
        final boolean transientFailure;
        final String body;
        HttpResult(boolean transientFailure, String body) {
            this.transientFailure = transientFailure;
            this.body = body;
        }
    }

    public VivatCheckinWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static SharedPreferences queue(Context ctx) {
        return ctx.getSharedPreferences(QUEUE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The payload is written before the work is enqueued, so the entry is already there when the
     * worker reads it; apply writes to disk asynchronously, but the value is visible in memory to
     * later reads in the same process. Any exception is swallowed, so a failure here loses the
     * event without notice.
     */
    public static void enqueueCheckin(Context context, String eventId, JSONObject payload) {
        try {
            queue(context).edit().putString(eventId, payload.toString()).apply();
            Data data = new Data.Builder()
                .putString("kind", "checkin")
                .putString("event_id", eventId)
                .build();
            // The job waits for a network connection and backs off exponentially from 30 seconds.
            // The unique name is built from the event id with KEEP, so enqueueing the same id
            // twice leaves the first job in place.
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VivatCheckinWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
            // um worker por evento de transição
            WorkManager.getInstance(context).enqueueUniqueWork(
                "vivat_ckn_" + eventId, ExistingWorkPolicy.KEEP, req);
        } catch (Exception ignored) {}
    }

    /**
     * Ack jobs carry every field in the work input rather than in the queue file; a null errCode
     * or state becomes an empty string so doAck can URL-encode it. They have no unique name, so
     * each call adds a separate job, with a 60-second backoff base.
     */
    public static void enqueueAck(Context context, String ackType, int generation,
                                  int count, String errCode, String state) {
        try {
            Data data = new Data.Builder()
                .putString("kind", "ack")
                .putString("ack_type", ackType)
                .putInt("generation", generation)
                .putInt("count", count)
                .putString("error_code", errCode != null ? errCode : "")
                .putString("state", state != null ? state : "")
                .build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VivatCheckinWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build();
            WorkManager.getInstance(context).enqueue(req);
        } catch (Exception ignored) {}
    }

    /**
     * Recovery uses one fixed unique name with REPLACE, so a newer request cancels a pending one
     * and only the latest cause is used. It has no network constraint.
     */
    public static void enqueueRecover(Context context, String reason) {
        try {
            Data data = new Data.Builder()
                .putString("kind", "recover")
                .putString("cause", reason)
                .build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VivatCheckinWorker.class)
                .setInputData(data)
                .build();
            WorkManager.getInstance(context).enqueueUniqueWork(
                "vivat_ckn_recover", ExistingWorkPolicy.REPLACE, req);
        } catch (Exception ignored) {}
    }

    @NonNull
    @Override
    public Result doWork() {
        String kind = getInputData().getString("kind");
        if ("checkin".equals(kind)) return doCheckin();
        if ("ack".equals(kind)) return doAck();
        if ("recover".equals(kind)) {
            VivatAutoCheckin.runRecoverBlocking(getApplicationContext(),
                getInputData().getString("cause"));
            return Result.success();
        }
        return Result.success();
    }

    private Result doCheckin() {
        Context context = getApplicationContext();
        String eventId = getInputData().getString("event_id");
        // A missing id, or a missing queue entry below, means the event was already handled or
        // dropped, so the job ends without posting.
        if (eventId == null || eventId.isEmpty()) return Result.success();

        SharedPreferences prefs = queue(context);
        String raw = prefs.getString(eventId, "");
        if (raw.isEmpty()) return Result.success();

        JSONObject event;
        try {
            event = new JSONObject(raw);
        } catch (Exception e) {
            // An unparsable payload is removed so it does not stay queued under its key.
            queue(context).edit().remove(eventId).apply();
            return Result.success();
        }

        // evento sem horário ou velho demais é descartado
        long age = System.currentTimeMillis() - event.optLong("received_at_native", 0L);
        // A missing timestamp reads as 0 and is dropped. Example: received 31 minutes ago gives an
        // age of 1,860,000 ms, above 1,800,000, so it is dropped.
        if (event.optLong("received_at_native", 0L) <= 0 || age > EVENT_TTL_MS) {
            queue(context).edit().remove(eventId).apply();
            return Result.success();
        }

        String token = VivatAutoCheckin.getToken(context);
        String apiBase = VivatAutoCheckin.getApiBase(context);
        // Without a token or an allowed API base the event can never be sent, so it is removed
        // instead of retried.
        if (token.isEmpty() || apiBase.isEmpty() || !VivatAutoCheckin.isApiBaseAllowed(apiBase)) {
            queue(context).edit().remove(eventId).apply();
            return Result.success();
        }

        try {
            // Form-encoded body: mission_id and is_mock are written as plain digits, the rest
            // URL-encoded as UTF-8. Missing payload fields fall back to 0, 0.0, false or an empty
            // string.
            String body = "action=vivat_mission_checkin"
                + "&mission_id=" + event.optInt("mission_id", 0)
                + "&lat=" + URLEncoder.encode(String.valueOf(event.optDouble("lat", 0.0)), "UTF-8")
                + "&lon=" + URLEncoder.encode(String.valueOf(event.optDouble("lon", 0.0)), "UTF-8")
                + "&is_mock=" + (event.optBoolean("is_mock", false) ? "1" : "0")
                + "&auto_checkin=1"
                + "&event_id=" + URLEncoder.encode(eventId, "UTF-8")
                + "&transition=" + URLEncoder.encode(event.optString("transition", ""), "UTF-8")
                + "&autocheckin_token=" + URLEncoder.encode(token, "UTF-8");

            HttpResult res = post(apiBase, body);
            if (res.transientFailure) {
                return retryOrDrop(context, eventId);
            }
            JSONObject json = new JSONObject(res.body);
            boolean success = json.optBoolean("success", false);
            JSONObject data = json.optJSONObject("data");
            String code = data != null ? data.optString("code", "") : "";

            // These two server codes are handled like a transient network failure: retry while
            // attempts remain.
            if (!success && ("in_flight".equals(code) || "server_busy".equals(code))) {
                return retryOrDrop(context, eventId);
            }
            // These codes mean no later check-in can succeed: the event is removed, auto check-in
            // is stopped synchronously, and one of three notices is shown under the same
            // notification id, so a newer notice replaces an older one.
            if (!success && ("effect_expired".equals(code) || "token_invalid".equals(code)
                    || "service_disabled".equals(code))) {
                queue(context).edit().remove(eventId).apply();
                VivatAutoCheckin.runStopBlocking(context);
                if ("effect_expired".equals(code)) {
                    VivatGeofenceReceiver.notifyUser(context, 47999,
                        "Check-in automático expirado",
                        "Seu período acabou. Renove na Loja de Ferramentas para reativar.");
                } else if ("token_invalid".equals(code)) {
                    VivatGeofenceReceiver.notifyUser(context, 47999,
                        "Check-in automático desativado",
                        "Ative novamente no app para voltar a monitorar.");
                } else {
                    VivatGeofenceReceiver.notifyUser(context, 47999,
                        "Check-in automático indisponível",
                        "O serviço está temporariamente desativado.");
                }
                return Result.success();
            }
            // Any other reply, success or a failure not listed above, goes to
            // handleCheckinResponse for user feedback, and the event is then removed, so such
            // failures are not retried.
            VivatGeofenceReceiver.handleCheckinResponse(context, event.optInt("mission_id", 0), res.body);
            queue(context).edit().remove(eventId).apply();
            return Result.success();
        } catch (Exception e) {
            // I/O errors, timeouts and a body that is not JSON all land here and count as an
            // attempt.
            return retryOrDrop(context, eventId);
        }
    }

    /**
     * Retries while attempts remain; on the last allowed run it removes the queued payload and
     * returns failure so WorkManager stops. Example: count 4 gives retry; count 5 meets 5 >= 5 and
     * fails.
     */
    private Result retryOrDrop(Context context, String eventId) {
        if (getRunAttemptCount() >= MAX_ATTEMPTS_CHECKIN - 1) {
            queue(context).edit().remove(eventId).apply();
            return Result.failure();
        }
        return Result.retry();
    }

    /**
     * Ack is best effort: missing config ends as success without posting, and once retries are
     * spent a failed post still reports success. The response body is never read for its content.
     */
    private Result doAck() {
        Context context = getApplicationContext();
        String token = VivatAutoCheckin.getToken(context);
        String apiBase = VivatAutoCheckin.getApiBase(context);
        if (token.isEmpty() || apiBase.isEmpty() || !VivatAutoCheckin.isApiBaseAllowed(apiBase)) {
            return Result.success();
        }
        try {
            // Unlike check-ins, acks also send the device id.
            String body = "action=vivat_shop_autocheckin_ack"
                + "&ack_type=" + URLEncoder.encode(getInputData().getString("ack_type"), "UTF-8")
                + "&generation=" + getInputData().getInt("generation", 0)
                + "&count=" + getInputData().getInt("count", 0)
                + "&error_code=" + URLEncoder.encode(getInputData().getString("error_code"), "UTF-8")
                + "&state=" + URLEncoder.encode(getInputData().getString("state"), "UTF-8")
                + "&device_id=" + URLEncoder.encode(VivatAutoCheckin.getDeviceId(context), "UTF-8")
                + "&autocheckin_token=" + URLEncoder.encode(token, "UTF-8");
            HttpResult res = post(apiBase, body);
            // Retries only on runs 0 and 1; a non-transient reply of any status counts as done.
            if (res.transientFailure && getRunAttemptCount() < MAX_ATTEMPTS_ACK - 1) {
                return Result.retry();
            }
        } catch (Exception e) {
            if (getRunAttemptCount() < MAX_ATTEMPTS_ACK - 1) return Result.retry();
        }
        return Result.success();
    }

    private static HttpResult post(String apiBase, String body) throws Exception {
        // Removes one trailing slash so the appended path does not start with a double slash.
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        URL url = new URL(base + "/wp-admin/admin-ajax.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Não segue redirects: o token só vai ao destino validado.
        conn.setInstanceFollowRedirects(false);
        // 15-second connect and 20-second read limits; a timeout throws, which both callers treat
        // as retryable.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        // Server errors and rate limiting return as transient without reading the body.
        if (code >= 500 || code == 429) {
            conn.disconnect();
            return new HttpResult(true, "");
        }
        StringBuilder sb = new StringBuilder();
        // 2xx and 3xx bodies come from the input stream, since redirects are not followed; other
        // statuses such as 4xx are read from the error stream so a JSON error body can still be
        // parsed. Lines are joined without newlines.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
            code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        conn.disconnect();
        return new HttpResult(false, sb.toString());
    }
}

package com.callalia.companion;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.LongBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-device text model: one ONNX Runtime session for the whole app, serving every page.
 *   llm/model.onnx   input_ids int64 [1,T] to logits float [1,T,V]
 *
 * The page tokenizes; this class only turns ids into more ids. All work runs on this class's
 * own single-thread executor, and each call is answered through the bridge it came from.
 */
final class LocalLlm {

    private static final String MODEL = "llm/model.onnx";

    private static final ExecutorService thread =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "riko-llm"));

    private static volatile boolean ready = false, loading = false;
    private static volatile String error = null;
    private static OrtEnvironment env;
    private static OrtSession session;

    private LocalLlm() {}

    static void handle(Context ctx, RikoBridge bridge, String callId, String method, JSONObject a) {
        switch (method) {
            case "local.status":
                bridge.resolve(callId, status());
                break;
            case "local.load":
                thread.execute(() -> {
                    try { bridge.resolve(callId, load(ctx)); }
                    catch (Throwable e) { bridge.resolveError(callId, RikoBridge.err(e)); }
                });
                break;
            case "local.generate":
                thread.execute(() -> {
                    try { bridge.resolve(callId, generate(ctx, a)); }
                    catch (Throwable e) {
                        Log.e("Riko", "local.generate", e);
                        bridge.resolveError(callId, RikoBridge.err(e));
                    }
                });
                break;
            default:
                bridge.resolveError(callId, "unknown method " + method);
        }
    }

    private static JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("ready", ready);
            o.put("loading", loading);
            o.put("error", error == null ? JSONObject.NULL : error);
        } catch (Exception ignored) {}
        return o;
    }

    /** Unpacks the model into the app's files (kept while its length matches) and opens it. */
    private static JSONObject load(Context ctx) throws Exception {
        long t0 = System.currentTimeMillis();
        if (!ready) {
            loading = true; error = null;
            try {
                File f = new File(ctx.getFilesDir(), MODEL);
                f.getParentFile().mkdirs();
                VoiceEngine.unpack(ctx, MODEL, f);
                env = OrtEnvironment.getEnvironment();
                try (OrtSession.SessionOptions o = new OrtSession.SessionOptions()) {
                    session = env.createSession(f.getAbsolutePath(), o);
                }
                ready = true;
                Log.i("Riko", "the local model is ready in " + (System.currentTimeMillis() - t0) + " ms");
            } catch (Throwable e) {
                error = RikoBridge.err(e);
                throw e;
            } finally {
                loading = false;
            }
        }
        return new JSONObject().put("ready", true).put("ms", System.currentTimeMillis() - t0);
    }

    /** Runs the model on the growing sequence until a stop id or max new ids. */
    private static JSONObject generate(Context ctx, JSONObject a) throws Exception {
        if (!ready) load(ctx);
        JSONArray in = a.getJSONArray("ids");
        int max = a.optInt("max", 64);
        double temperature = a.optDouble("temperature", 0);
        Random rng = new Random(a.has("seed") && !a.isNull("seed") ? a.getLong("seed") : System.nanoTime());
        Set<Long> stop = new HashSet<>();
        JSONArray st = a.optJSONArray("stop");
        for (int i = 0; st != null && i < st.length(); i++) stop.add(st.getLong(i));

        long[] seq = new long[in.length() + max];
        int n = 0;
        for (int i = 0; i < in.length(); i++) seq[n++] = in.getLong(i);
        JSONArray out = new JSONArray();
        String why = "length";
        while (out.length() < max) {
            float[] last;
            try (OnnxTensor t = OnnxTensor.createTensor(env, LongBuffer.wrap(seq, 0, n), new long[]{1, n});
                 OrtSession.Result r = session.run(Collections.singletonMap("input_ids", t))) {
                float[][][] logits = (float[][][]) r.get(0).getValue();
                last = logits[0][n - 1];
            }
            long next = pick(last, temperature, rng);
            // A stop id ends the answer and is not part of it.
            if (stop.contains(next)) { why = "eos"; break; }
            out.put(next);
            seq[n++] = next;
        }
        return new JSONObject().put("ids", out).put("stop", why);
    }

    /** The largest logit at temperature 0, else a draw from softmax(logits / temperature). */
    private static int pick(float[] logits, double temperature, Random rng) {
        int best = 0;
        for (int i = 1; i < logits.length; i++) if (logits[i] > logits[best]) best = i;
        if (temperature <= 0) return best;
        double[] p = new double[logits.length];
        double sum = 0;
        for (int i = 0; i < p.length; i++) {
            p[i] = Math.exp((logits[i] - logits[best]) / temperature);
            sum += p[i];
        }
        double u = rng.nextDouble() * sum;
        for (int i = 0; i < p.length; i++) {
            if ((u -= p[i]) < 0) return i;
        }
        return p.length - 1;
    }
}

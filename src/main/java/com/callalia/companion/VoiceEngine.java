/*
 * Turns phoneme ids into a WAV clip in four ONNX passes: an encoder over the profile's prompt
 * phones plus the request, an embedding of the profile's prompt audio tokens, a token-by-token GPT
 * loop over a preallocated key/value cache, and a VITS decoder that renders the generated codes to
 * samples. load must succeed before any session is used; synth calls it itself when not ready.
 * Voice profiles are JSON assets holding the prompt, speaker features and sampling settings, and
 * pickProfile chooses one per request. The session fields are shared state, set by load and
 * cleared by closeModels, and close queues that clearing on the voice thread.
 */
package com.callalia.companion;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speech synthesis with four ONNX Runtime sessions:
 *   t2s_encoder.onnx     phones and bert to hidden h
 *   t2s_audio_embed.onnx audio tokens to embeddings
 *   t2s_chunk_int8.onnx  one GPT step over a KV cache
 *   vits.onnx            generated codes to a waveform
 *
 * All work runs on this class's own single-thread executor.
 */
final class VoiceEngine {

    /**
     * Asset names under voice/ and file names in the unpack directory; load opens the sessions by
     * index, so the order here must stay encoder, audio embed, chunk, vits.
     */
    private static final String[] MODELS = {
            "t2s_encoder.onnx", "t2s_audio_embed.onnx",
            "t2s_chunk_int8.onnx", "vits.onnx"
    };

    /**
     * Cache geometry: each layer holds NUM_HEADS heads of HEAD_DIM floats per slot, and the same
     * constants size the past_k/past_v tensors and the copies in writeCache.
     */
    private static final int HEAD_DIM = 32;
    private static final int NUM_HEADS = 16;

    private final Context ctx;
    private final File outDir;
    /**
     * With a single worker, every submitted task, and the close-time session release, runs one at
     * a time in queue order.
     */
    private final ExecutorService thread =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "riko-voice");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            });

    /**
     * Volatile so that status, called from any thread, sees values set on the voice thread.
     */
    private volatile boolean ready = false, loading = false;
    private volatile String error = null;
    /**
     * Keyed by normalized voice id; a concurrent map because status lists its keys while load may
     * be refilling it.
     */
    private final Map<String, VoiceProfile> profiles = new ConcurrentHashMap<>();
    private volatile String defaultVoiceId = null;
    /**
     * Counts failed load attempts and is never reset; it is read and written only inside the
     * synchronized load.
     */
    private int loadFailures = 0;

    private OrtEnvironment env;
    private OrtSession encoderSession, audioEmbedSession, chunk, vits;
    private int threads;

    VoiceEngine(Context ctx, File outDir) {
        this.ctx = ctx;
        this.outDir = outDir;
    }

    /** Runs work on the voice thread. */
    void submit(Runnable r) { thread.execute(r); }

    /**
     * Snapshot for callers: threads stays 0 until a load reaches the session setup, and a failure
     * building the JSON yields whatever was put so far.
     */
    JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("ready", ready);
            o.put("loading", loading);
            o.put("error", error == null ? JSONObject.NULL : error);
            o.put("threads", threads);
            o.put("voices", new JSONArray(profiles.keySet()));
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Lower-cases, trims and keeps only a-z, 0-9, underscore and dash, so " My Voice! " becomes
     * "myvoice"; null gives the empty string.
     */
    private static String normalizeVoice(String voice) {
        if (voice == null) return "";
        return voice.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Falls back in order: the requested id, then defaultVoiceId, then any loaded profile; it
     * throws only when the map is empty.
     */
    private VoiceProfile pickProfile(String requested) {
        String voice = normalizeVoice(requested);
        if (!voice.isEmpty()) {
            VoiceProfile p = profiles.get(voice);
            if (p != null) return p;
        }
        if (defaultVoiceId != null) {
            VoiceProfile p = profiles.get(defaultVoiceId);
            if (p != null) return p;
        }
        // Returns whichever profile the map iterates first, which is not necessarily the first
        // file in sorted order.
        for (VoiceProfile p : profiles.values()) return p;
        throw new IllegalStateException("no ONNX voice profile loaded");
    }

    // Unpack the models, build all four sessions, switch on.
    // Already-ready returns at once. After two failed attempts
    // it stops trying and reports the last error.
    synchronized JSONObject load() throws Exception {
        // A ready engine skips all unpacking and session creation and reports 0 ms.
        if (ready) {
            JSONObject o = new JSONObject();
            o.put("ready", true); o.put("ms", 0);
            o.put("voices", new JSONArray(profiles.keySet()));
            return o;
        }
        // After two failed attempts every call, including the one synth makes, fails at once with
        // the error text kept from the last attempt.
        if (loadFailures >= 2)
            throw new IllegalStateException("her voice could not load: " + error);
        // error is cleared for the new attempt; the finally block resets loading whatever the
        // outcome.
        loading = true; error = null;
        long t0 = System.currentTimeMillis();
        try {
            File dir = new File(ctx.getFilesDir(), "voice");
            dir.mkdirs();

            // The stamp holds the package's lastUpdateTime; when it
            // differs, the models are deleted and unpacked again.
            File stamp = new File(dir, "stamp");
            String build = String.valueOf(ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime);
            // A missing or unreadable stamp leaves fresh false, which forces a full re-unpack of
            // all four models.
            boolean fresh = false;
            try {
                fresh = build.equals(new String(
                        Files.readAllBytes(stamp.toPath()),
                        StandardCharsets.UTF_8).trim());
            } catch (Exception ignored) {}
            // When not fresh the old file is deleted first, so unpack cannot keep a stale copy
            // just because its size matches.
            for (String m : MODELS) {
                File f = new File(dir, m);
                if (!fresh && f.isFile()) f.delete();
                unpack(ctx, "voice/" + m, f);
            }
            // The stamp is written only after all four models unpacked; a failure before that
            // leaves the old stamp, so the next attempt deletes and unpacks again.
            if (!fresh)
                try (FileOutputStream o = new FileOutputStream(stamp)) {
                    o.write(build.getBytes(StandardCharsets.UTF_8));
                }

            // Profiles are rebuilt on every attempt, so a retry does not mix in entries from a
            // failed one.
            profiles.clear();
            defaultVoiceId = null;
            // voice/voice.json is the default profile, stored as "riko".
            try {
                VoiceProfile legacy =
                        new VoiceProfile(new JSONObject(readAsset("voice/voice.json")));
                profiles.put("riko", legacy);
                defaultVoiceId = "riko";
            } catch (Exception ignored) {}
            // Files are read in sorted name order and a later file replaces an earlier one with
            // the same normalized id, including the "riko" entry from voice.json. One unreadable
            // or malformed file ends the loop, and the profiles loaded before it are kept.
            try {
                String[] profFiles = ctx.getAssets().list("voice/voices");
                if (profFiles != null) {
                    Arrays.sort(profFiles);
                    for (String fn : profFiles) {
                        if (!fn.endsWith(".json")) continue;
                        String voice = normalizeVoice(fn.substring(0, fn.length() - 5));
                        if (voice.isEmpty()) continue;
                        profiles.put(voice, new VoiceProfile(new JSONObject(readAsset("voice/voices/" + fn))));
                    }
                }
            } catch (Exception e) {
                Log.w("Riko", "reading voice/voices", e);
            }
            // The "first" profile here is the first in the concurrent map's key iteration, not in
            // file order.
            if (defaultVoiceId == null) {
                // prefer "ao", else whichever profile comes first
                defaultVoiceId = profiles.containsKey("ao")
                        ? "ao" : (profiles.isEmpty() ? null : profiles.keySet().iterator().next());
            }
            // Checked before any session is built, so a build with no profiles fails without
            // loading models.
            if (profiles.isEmpty())
                throw new IllegalStateException("no voice profiles found in assets/voice");

            env = OrtEnvironment.getEnvironment();
            // two to four threads, leaving two cores free
            threads = Math.max(2, Math.min(4,
                    Runtime.getRuntime().availableProcessors() - 2));
            // 8 cores give 4 threads, 5 give 3, and 4 or fewer give 2.
            // The options are closed once the four sessions are built, or when one fails.
            try (OrtSession.SessionOptions o = new OrtSession.SessionOptions()) {
                // Intra-op threads follow the core count while inter-op stays at one, so the
                // graphs run their operators in sequence.
                o.setOptimizationLevel(
                        OrtSession.SessionOptions.OptLevel.ALL_OPT);
                o.setIntraOpNumThreads(threads);
                o.setInterOpNumThreads(1);
                encoderSession = env.createSession(
                        new File(dir, MODELS[0]).getAbsolutePath(), o);
                audioEmbedSession = env.createSession(
                        new File(dir, MODELS[1]).getAbsolutePath(), o);
                chunk = env.createSession(
                        new File(dir, MODELS[2]).getAbsolutePath(), o);
                vits = env.createSession(
                        new File(dir, MODELS[3]).getAbsolutePath(), o);
            }

            // ready is set only after all four sessions exist, so a concurrent status never
            // reports ready with a null session.
            ready = true;
            JSONObject r = new JSONObject();
            r.put("ready", true);
            r.put("ms", System.currentTimeMillis() - t0);
            r.put("threads", threads);
            r.put("voices", new JSONArray(profiles.keySet()));
            Log.i("Riko", "her voice is ready in "
                    + (System.currentTimeMillis() - t0)
                    + " ms, " + threads + " threads, profiles=" + profiles.keySet());
            return r;
        } catch (Throwable e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e("Riko", "voice load", e);
            closeModels();
            loadFailures++;
            throw e;
        } finally {
            loading = false;
        }
    }

    /** phones are phoneme ids; seed fixes the sampling. Returns the
     * URL of the finished clip (riko_*.wav), its duration, the token
     * count and timings. */
    JSONObject synth(int[] phones, long seed) throws Exception {
        return synth(phones, seed, "");
    }

    JSONObject synth(int[] phones, long seed, String voiceId) throws Exception {
        // load is synchronized, so a synth arriving while another thread loads waits and then sees
        // ready.
        if (!ready) load();
        VoiceProfile profile = pickProfile(voiceId);
        long t0 = System.currentTimeMillis();
        int npr = phones.length;
        if (npr == 0) throw new IllegalArgumentException("no phones");
        Random rng = new Random(seed);

        // The profile's prompt phones come first, so for 12 prompt phones and 20 requested ones
        // textLen is 32 and promptLen adds the prompt token count.
        final int textLen = profile.promptPhones.length + npr;
        final int promptT2sLen = profile.promptTokens.length;
        final int promptLen = promptT2sLen + textLen;

        // At most 1500 generated tokens.
        int seqMax = Math.min(1500, 5 * npr + 60);
        // seqMax is 5 tokens per phone plus 60, capped: 20 phones give 160, 300 phones give 1500.
        // The cache holds the text, the prompt tokens and this budget.
        int cacheLen = textLen + promptT2sLen + seqMax;

        // 1) encoder: text_phones and bert to h.
        long[] textPhones = new long[textLen];
        // Phones are widened from int to long because the encoder input is a 64-bit tensor.
        System.arraycopy(profile.promptPhones, 0, textPhones, 0, profile.promptPhones.length);
        for (int i = 0; i < npr; i++) textPhones[profile.promptPhones.length + i] = phones[i];
        float[] h, audio;
        try (OnnxTensor p = OnnxTensor.createTensor(env,
                     LongBuffer.wrap(textPhones),
                     new long[]{1, textLen})) {
            // the bert features are all zeros
            try (OnnxTensor bert = OnnxTensor.createTensor(env,
                         FloatBuffer.allocate(textLen * 1024),
                         new long[]{1, 1024, textLen})) {
                try (OrtSession.Result r =
                             encoderSession.run(map("phones", p, "bert", bert))) {
                    // h is expected to hold textLen rows of 512 floats; step 4 copies it straight
                    // into the prefill input.
                    h = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
                }
            }
        }

        // 2) embeddings of the profile's prompt tokens, from position 0.
        try (OnnxTensor pt = OnnxTensor.createTensor(env,
                     LongBuffer.wrap(profile.promptTokens),
                     new long[]{1, promptT2sLen});
             OnnxTensor st = OnnxTensor.createTensor(env,
                     LongBuffer.wrap(new long[]{0}),
                     new long[]{1})) {
            try (OrtSession.Result r =
                         audioEmbedSession.run(
                                 map("tokens", pt, "start", st))) {
                // audio is expected to hold promptT2sLen rows of 512; together with h it must fill
                // promptLen*512 floats or the put calls in step 4 overflow.
                audio = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
            }
        }

        // 3) the KV cache, layers x 16 heads x cacheLen x 32, zeroed.
        FloatBuffer kBuf = direct(profile.layers * NUM_HEADS * cacheLen * HEAD_DIM);
        FloatBuffer vBuf = direct(profile.layers * NUM_HEADS * cacheLen * HEAD_DIM);
        try (OnnxTensor pastKT = OnnxTensor.createTensor(env, kBuf,
                     new long[]{profile.layers, NUM_HEADS, cacheLen, HEAD_DIM});
             OnnxTensor pastVT = OnnxTensor.createTensor(env, vBuf,
                     new long[]{profile.layers, NUM_HEADS, cacheLen, HEAD_DIM})) {

            // 4) prefill with h followed by the prompt audio. Every
            //    row sees the whole text; the audio rows also see the
            //    audio positions up to their own, causally.
            FloatBuffer hBuf = direct(promptLen * 512);
            // Prefill input order is text rows then prompt-audio rows, matching the mask rows
            // below.
            hBuf.put(h);
            hBuf.put(audio);
            hBuf.rewind();
            // The first cacheLen columns address cache slots and stay closed, since the cache is
            // still empty; the last promptLen columns address the rows of this call.
            int maskCols = cacheLen + promptLen;
            FloatBuffer maskBuf = direct(promptLen * maskCols);
            // With textLen 3 and two prompt tokens, rows 0-2 open columns cacheLen+0..2, row 3
            // opens cacheLen+0..3 and row 4 opens cacheLen+0..4.
            for (int row = 0; row < promptLen; row++) {
                int base = row * maskCols;
                for (int c = 0; c < maskCols; c++)
                    maskBuf.put(base + c, Float.NEGATIVE_INFINITY);
                for (int c = 0; c < textLen; c++)
                    maskBuf.put(base + cacheLen + c, 0f);
                if (row >= textLen)
                    for (int c = textLen; c <= row; c++)
                        maskBuf.put(base + cacheLen + c, 0f);
            }
            try (OnnxTensor hT = OnnxTensor.createTensor(env,
                         hBuf,
                         new long[]{1, promptLen, 512});
                 OnnxTensor mT = OnnxTensor.createTensor(env,
                         maskBuf,
                         new long[]{promptLen, cacheLen + promptLen})) {
                float[] nlogit;
                try (OrtSession.Result r = chunk.run(map(
                        "h", hT, "mask", mT,
                        "past_k", pastKT, "past_v", pastVT))) {
                    // Only the logits of the last position are taken to drive the first sampling
                    // step; outputs 1 and 2 are the new key and value rows.
                    nlogit = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
                    // copy the fresh rows into the cache from slot 0
                    writeCache(kBuf, ((OnnxTensor) r.get(1)).getFloatBuffer(),
                            cacheLen, 0, promptLen, profile.layers);
                    writeCache(vBuf, ((OnnxTensor) r.get(2)).getFloatBuffer(),
                            cacheLen, 0, promptLen, profile.layers);
                }
                long firstMs = System.currentTimeMillis() - t0;

                // 5) autoregression. Each step embeds the sampled
                //    token at position promptT2sLen + i and runs one
                //    chunk call whose mask row opens the filled cache
                //    slots and the new one.
                int[] out = new int[cacheLen + promptT2sLen];
                // out starts with the prompt tokens so that the repetition penalty also counts
                // tokens already present in the prompt.
                int outN = 0;
                for (long v : profile.promptTokens) out[outN++] = (int) v;
                // start the generated-only list at index 0
                int genN = 0;
                // gen holds only generated codes, which are all that is passed to vits.
                int[] gen = new int[cacheLen];
                // One mask row is reused for each step: cacheLen slot columns plus one column for
                // the new token.
                FloatBuffer rowBuf = direct(cacheLen + 1);
                long t1 = System.currentTimeMillis();
                // start is the cache slot the next token's key and value go to, right after the
                // prefilled rows.
                int start = promptLen;
                // cacheLen - promptLen equals seqMax, so the loop makes at most seqMax - 1 steps
                // and start never passes cacheLen - 1.
                for (int i = 0; i < cacheLen - promptLen - 1; i++) {
                    // EOS can be sampled only from min_tokens on
                    int tok = sample(nlogit, out, outN,
                            i >= profile.minTokens, rng, profile);
                    // A sampled EOS ends generation and is not stored. When EOS is merely the
                    // highest logit, the drawn token is also dropped; both stops apply only from
                    // minTokens on.
                    if (tok == profile.eos) break;
                    // also stop once EOS is the most likely token
                    if (i >= profile.minTokens && argmax(nlogit, nlogit.length) == profile.eos) break;
                    // The token goes into both lists before its embedding step, so the next sample
                    // penalizes it.
                    gen[genN++] = tok; out[outN++] = tok;

                    // embed the new token, then one chunk step
                    float[] emb;
                    // The embedding position continues after the prompt tokens, so the first
                    // generated token sits at position promptT2sLen.
                    try (OnnxTensor tn = OnnxTensor.createTensor(env,
                                 LongBuffer.wrap(new long[]{tok}),
                                 new long[]{1, 1});
                         OnnxTensor sp = OnnxTensor.createTensor(env,
                                 LongBuffer.wrap(new long[]{promptT2sLen + i}),
                                 new long[]{1})) {
                        try (OrtSession.Result r =
                                     audioEmbedSession.run(
                                             map("tokens", tn, "start", sp))) {
                            emb = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
                        }
                    }
                    // With start 7 and cacheLen 10, columns 0-6 open, 7-9 stay closed as unfilled
                    // slots, and column 10, the token itself, opens.
                    for (int x = 0; x <= cacheLen; x++)
                        rowBuf.put(x, x >= start
                                && x != cacheLen
                                ? Float.NEGATIVE_INFINITY : 0f);
                    // The embedding is expected to be exactly 512 floats; a longer one overflows
                    // this buffer.
                    FloatBuffer embBuf = direct(512);
                    embBuf.put(emb);
                    embBuf.rewind();
                    try (OnnxTensor hT2 = OnnxTensor.createTensor(env,
                                 embBuf,
                                 new long[]{1, 1, 512});
                         OnnxTensor mT2 = OnnxTensor.createTensor(env,
                                 rowBuf, new long[]{1, cacheLen + 1})) {
                        try (OrtSession.Result r = chunk.run(map(
                                "h", hT2, "mask", mT2,
                                "past_k", pastKT, "past_v", pastVT))) {
                            nlogit = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
                            // Each step adds one row per layer and head at slot start, extending
                            // the context the next call sees.
                            writeCache(kBuf, ((OnnxTensor) r.get(1)).getFloatBuffer(),
                                    cacheLen, start, 1, profile.layers);
                            writeCache(vBuf, ((OnnxTensor) r.get(2)).getFloatBuffer(),
                                    cacheLen, start, 1, profile.layers);
                        }
                    }
                    // Advances in step with i, so the next token's cache row and embedding
                    // position stay aligned.
                    start++;
                }
                long gptMs = System.currentTimeMillis() - t1;
                // An EOS stop on the very first step leaves nothing to decode, which is reported
                // as an error rather than an empty clip.
                if (genN == 0) throw new IllegalStateException("she made no sound");

                // 6) decode the generated codes with vits in one pass.
                long[] finalCodes = new long[genN];
                // vits takes 64-bit codes shaped [1, 1, genN], without the prompt tokens.
                for (int i = 0; i < genN; i++) finalCodes[i] = gen[i];
                // The text input is the requested phones only, without the profile's prompt phones
                // used by the encoder.
                long[] phoneCodes = new long[npr]; for (int i = 0; i < npr; i++) phoneCodes[i] = phones[i];
                final long tVits = System.currentTimeMillis();
                try (OnnxTensor cT = OnnxTensor.createTensor(env,
                            LongBuffer.wrap(finalCodes),
                            new long[]{1, 1, genN});
                     OnnxTensor xT = OnnxTensor.createTensor(env,
                            LongBuffer.wrap(phoneCodes),
                            new long[]{1, npr});
                     OnnxTensor gT = OnnxTensor.createTensor(env,
                            FloatBuffer.wrap(profile.ge), profile.geShape);
                     OnnxTensor g5T = OnnxTensor.createTensor(env,
                            FloatBuffer.wrap(profile.ge512),
                            new long[]{1, 512, 1});
                     OnnxTensor nT = OnnxTensor.createTensor(env,
                            FloatBuffer.wrap(new float[]{(float) profile.noiseScale}),
                            new long[]{1})) {
                    float[] wave;
                    // ge is shaped by the profile's own geShape, while ge512 is always fed as [1,
                    // 512, 1].
                    try (OrtSession.Result r =
                                 vits.run(map("codes", cT, "text", xT,
                                         "ge", gT, "ge512", g5T,
                                         "noise_scale", nT))) {
                        wave = toArray(((OnnxTensor) r.get(0)).getFloatBuffer());
                    }
                    long vitsMs = System.currentTimeMillis() - tVits;
                    // Only a peak above 1 scales the clip down: a peak of 2.0 gives gain 0.5, and
                    // quieter clips keep gain 1.
                    float peak = 0;
                    for (float s : wave) peak = Math.max(peak, Math.abs(s));
                    float gain = peak > 1f ? 1f / peak : 1f;

                    // 0.25 s of trailing silence
                    int pad = (int) (profile.sampleRate * 0.25);
                    // Eight hex characters of a random UUID make the name; prune relies on the
                    // riko_ prefix and .wav suffix.
                    File wav = new File(outDir, "riko_"
                            + UUID.randomUUID().toString()
                            .substring(0, 8) + ".wav");
                    writeWav(wav, wave, gain, pad, profile.sampleRate);
                    // Pruning after writing counts the new clip among the kept ones.
                    prune();

                    JSONObject ret = new JSONObject();
                    ret.put("url", "https://appassets.androidplatform.net/cache/"
                            + wav.getName());
                    // Duration includes the trailing pad: 64000 samples plus 8000 at 32000 Hz
                    // report 2.25 s.
                    ret.put("duration", (wave.length + pad) / (double) profile.sampleRate);
                    ret.put("tokens", genN);
                    ret.put("ms", System.currentTimeMillis() - t0);
                    ret.put("ms_first", firstMs);
                    ret.put("ms_gpt", gptMs);
                    ret.put("ms_vits", vitsMs);
                    Log.i("Riko", "voice(" + normalizeVoice(voiceId) + "): " + genN + " tokens, "
                            + String.format("%.2f", (wave.length + pad)
                            / (double) profile.sampleRate) + " s in "
                            + (System.currentTimeMillis() - t0) + " ms (first "
                            + firstMs + ", gpt " + gptMs
                            + ", vits " + vitsMs + ")");
                    return ret;
                }
            }
        }
    }

    /**
     * Returns an index into the first n logits, with out-of-range or repeated ids in generated
     * simply skipped by the penalty.
     */
    private int sample(float[] logits, int[] generated, int genN, boolean enableStopCheck,
                       Random rng, VoiceProfile pr) {
        // Until the stop check is enabled the last logit is left out.
    final int n = enableStopCheck ? logits.length : logits.length - 1;
    // Copying to double keeps the scaling and exponentials below from changing the caller's
    // logits.
    final double[] logit = new double[n];
    for (int i = 0; i < n; i++) logit[i] = logits[i];
 
    // Each distinct token is penalized once however often it appears: with penalty 1.25, a logit
    // of 2.0 becomes 1.6 and -2.0 becomes -2.5, so both move away from selection.
    if (pr.repetition != 1.0) {
        final boolean[] seen = new boolean[n];
        for (int i = 0; i < genN; i++) {
            int tk = generated[i];
            if (tk < 0 || tk >= n || seen[tk]) continue;
            seen[tk] = true;
            logit[tk] = logit[tk] < 0 ? logit[tk] * pr.repetition
                                      : logit[tk] / pr.repetition;
        }
    }
 
    // The floor avoids dividing by zero when temperature is 0, which makes sampling nearly greedy.
    final double temp = Math.max(pr.temperature, 1e-5);
    for (int i = 0; i < n; i++) logit[i] /= temp;
 
    // sorted ascends, so sorted[n - keep] is the keep-th largest value; with values 5, 3, 3, 1 and
    // top_k 2 the cutoff is 3 and three entries survive, because ties at the cutoff are kept.
    int keep = Math.min(pr.topK, n);
    double[] sorted = logit.clone(); Arrays.sort(sorted);
    double cutoff = sorted[n - keep];
 
    // best is the largest surviving logit; subtracting it before exp keeps every weight in (0, 1]
    // and avoids overflow.
    double best = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < n; i++) {
        if (logit[i] < cutoff) logit[i] = Double.NEGATIVE_INFINITY;
        else if (logit[i] > best) best = logit[i];
    }
    double sum = 0;
    for (int i = 0; i < n; i++) {
        double p = logit[i] == Double.NEGATIVE_INFINITY ? 0 : Math.exp(logit[i] - best);
        logit[i] = p; sum += p;
    }
 
    // Exponential race: the largest p / Exp(1) picks index i with probability p.
    double bestKey = -1; int win = 0;
    // One random draw is consumed per nonzero weight, so the same seed and logits always pick the
    // same token.
    for (int i = 0; i < n; i++) {
        if (logit[i] <= 0) continue;
        double u = rng.nextDouble();
        // u is in [0, 1), so 1 - u is never 0 and e is finite; the max in the next line only
        // guards an e of exactly 0.
        double e = -Math.log(1 - u);   // Exp(1) draw
        double key = (logit[i] / sum) / Math.max(e, 1e-300);
        if (key > bestKey) { bestKey = key; win = i; }
    }
    // win stays 0 only if no entry had positive weight.
    return win;
}

/**
 * Ties keep the lowest index, since only a strictly greater value replaces best.
 */
private static int argmax(float[] v, int n) {
    int best = 0;
    for(int i = 1; i < n; ++i) {
            if (v[i] > v[best]) best = i;
    }
    return best;
    }

    // Copies `seq` fresh rows per layer and head from a chunk output
    // into the cache, starting at cache slot `slot`.
    private void writeCache(FloatBuffer kv, FloatBuffer out, int cacheLen,
                            int slot, int seq, int layers) {
        // The whole output is copied to a heap array once, then sliced per layer and head.
        float[] s = toArray(out);
        for (int l = 0; l < layers; l++) {
            for (int h = 0; h < NUM_HEADS; h++) {
                // With cacheLen 100, slot 5 and seq 1, block 3 lands at 3*100*32 + 5*32 = 9760 and
                // takes 32 floats from source offset 96.
                int i = l * NUM_HEADS + h;
                // The cache layout is [layer][head][slot][dim]. The chunk output holds seq rows
                // per layer and head back to back, so block i starts at i*seq*32 there and at
                // i*cacheLen*32 + slot*32 here. The output must hold layers*16*seq*32 floats in
                // that order.
                kv.position(i * cacheLen * HEAD_DIM + slot * HEAD_DIM);
                kv.put(s, i * seq * HEAD_DIM, seq * HEAD_DIM);
            }
        }
        // The rewind leaves the buffer at position 0, so the tensor that wraps it still sees the
        // whole cache.
        kv.rewind();
    }

    /**
     * Arguments alternate input name and tensor.
     */
    private static Map<String, OnnxTensor> map(Object... kv) {
        Map<String, OnnxTensor> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], (OnnxTensor) kv[i + 1]);
        return m;
    }

    /**
     * Direct, native-order buffers for ONNX Runtime tensors; count is in floats, so four bytes
     * each.
     */
    private static FloatBuffer direct(int count) {
        return ByteBuffer.allocateDirect(count * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Rewinds first so the copy covers the whole buffer whatever its position.
     */
    private static float[] toArray(FloatBuffer b) {
        b.rewind();
        float[] a = new float[b.remaining()];
        b.get(a); return a;
    }

    /**
     * One speaker: prompt semantic tokens and phones, speaker features for vits, and sampling
     * settings. Every key except noise_scale is required, and a missing one throws from the
     * constructor.
     */
    private static final class VoiceProfile {
        final long[] promptTokens, promptPhones;
        final float[] ge, ge512;
        final long[] geShape;
        final int eos, layers, sampleRate, topK, minTokens;
        final double noiseScale, temperature, repetition;

        VoiceProfile(JSONObject j) throws Exception {
            promptTokens = longs(j.getJSONArray("prompt_semantic"));
            promptPhones = longs(j.getJSONArray("prompt_phones"));
            ge = floats(j.getJSONArray("ge"));
            geShape = longs(j.getJSONArray("ge_shape"));
            ge512 = floats(j.getJSONArray("ge512"));
            eos = j.getInt("eos");
            layers = j.getInt("layers");
            sampleRate = j.getInt("sample_rate");
            noiseScale = j.optDouble("noise_scale", 0.5);
            JSONObject s = j.getJSONObject("sampling");
            topK = s.getInt("top_k");
            temperature = s.getDouble("temperature");
            repetition = s.getDouble("repetition_penalty");
            minTokens = s.getInt("min_tokens");
        }
    }

    /**
     * Each element must be numeric, otherwise getLong throws and the profile fails.
     */
    private static long[] longs(JSONArray a) throws Exception {
        long[] r = new long[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.getLong(i);
        return r;
    }

    /**
     * Values are read as double and narrowed to float.
     */
    private static float[] floats(JSONArray a) throws Exception {
        float[] r = new float[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = (float) a.getDouble(i);
        return r;
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String readAsset(String path) throws Exception {
        try (InputStream in = ctx.getAssets().open(path);
             ByteArrayOutputStream out =
                     new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Also reached statically from load; it copies one asset out so ONNX Runtime can open it by
     * path.
     */
    static void unpack(Context ctx, String asset, File dest) throws Exception {
        long want = -1;
        // openFd works only on uncompressed assets; otherwise the
        // size stays unknown and an existing file is kept.
        try (AssetFileDescriptor d =
                     ctx.getAssets().openFd(asset)) {
            want = d.getLength();
        } catch (Exception ignored) {}
        // A known size must match exactly, so a truncated earlier copy is replaced; an unknown
        // size keeps any existing file.
        if (dest.isFile() && (want < 0 || dest.length() == want)) return;
        // Writing to a .part file and renaming it keeps a partial copy from ever appearing under
        // the final name.
        File part = new File(dest.getPath() + ".part");
        try (InputStream in = ctx.getAssets().open(asset);
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[1 << 20]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // A failed rename leaves the .part file behind; the next attempt overwrites it.
        if (!part.renameTo(dest))
            throw new IllegalStateException("could not unpack " + asset);
    }

    // 16-bit mono PCM WAV, followed by `pad` samples of silence.
    private static void writeWav(File f, float[] wave, float gain,
                                 int pad, int sampleRate) throws Exception {
        // Two bytes per sample; the RIFF size field is this plus the 36 header bytes that follow
        // it.
        int dataBytes = (wave.length + pad) * 2;
        ByteBuffer hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        hdr.put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36 + dataBytes)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // Format chunk: size 16, PCM, one channel, the sample rate, byte rate rate*2, block align
        // 2, 16 bits.
        hdr.put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16);
        hdr.put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(dataBytes);

        // The whole body is built in memory before anything is written.
        ByteBuffer body = ByteBuffer.allocate(dataBytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (float s : wave) {
            // Samples are clamped to [-1, 1] after gain and rounded, so 0.5 becomes 16384 and 1.0
            // becomes 32767.
            float v = Math.max(-1f, Math.min(1f, s * gain));
            body.putShort((short) Math.round(v * 32767f));
        }
        for (int i = 0; i < pad; i++) body.putShort((short) 0);

        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(hdr.array());
            o.write(body.array());
        }
    }

    // Keep only the newest 40 clips.
    private void prune() {
        // Only files with the riko_ prefix and .wav suffix count; others in the directory are
        // untouched.
        File[] fs = outDir.listFiles((d, n) ->
                n.startsWith("riko_") && n.endsWith(".wav"));
        if (fs == null || fs.length <= 40) return;
        // Oldest first by modification time, so with 43 clips the first three are deleted.
        Arrays.sort(fs, (a, b) ->
                Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < fs.length - 40; i++) fs[i].delete();
    }

    void close() {
        // Queued behind any pending synth so that sessions are not closed under a running job; the
        // catch covers an executor that is already shut down.
        try { thread.execute(this::closeModels); }
        catch (Exception ignored) {}
        thread.shutdown();
    }

    /**
     * Also called from load's failure path, so each field may still be null.
     */
    private void closeModels() {
        try {
            if (encoderSession != null) encoderSession.close();
            if (audioEmbedSession != null) audioEmbedSession.close();
            if (chunk != null) chunk.close();
            if (vits != null) vits.close();
        } catch (OrtException ignored) {}
        // Fields are cleared so that a later load attempt builds new sessions.
        encoderSession = null;
        audioEmbedSession = null;
        chunk = null;
        vits = null;
    }
}

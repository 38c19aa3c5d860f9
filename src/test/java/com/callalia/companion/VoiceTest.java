/*
 * Calls voice.load and voice.synth through d and fetches each returned url through the activity's
 * WebView client, as the page would. It then checks the WAV header against the answer's duration.
 * The tests compare clip bytes: the same ids and seed give identical clips, and a changed id or
 * seed changes them. An empty id list is an error, an unknown voice matches the clip made with no
 * voice, and another voice differs.
 */
package com.callalia.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/** Her voice: phoneme ids to a WAV the page fetches from /cache/. */
public class VoiceTest extends LaunchedApp {

  /** The clip the answer names, fetched as the page fetches it. */
  private byte[] synth(String args) throws Exception {
    JSONObject a = d.call("voice.synth", args);
    MainActivity act = d.activity();
    byte[] wav = shadowOf(act.web).getWebViewClient().shouldInterceptRequest(act.web,
        PageShadow.request(a.getString("url"), new HashMap<>())).getData().readAllBytes();
    ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4));
    // Offsets 24 and 40 hold the sample rate and data chunk size of the 44-byte PCM header, and
    // the next check requires the data to fill the rest.
    int rate = h.getInt(24), data = h.getInt(40);
    assertEquals(wav.length - 44, data);
    // Two bytes per sample on one channel, so 44100 data bytes at 22050 Hz give 1.0 s.
    assertEquals(a.getDouble("duration"), data / 2.0 / rate, 1e-9);
    assertTrue(a.getInt("tokens") > 0);
    return wav;
  }

  @Test public void synthMakesAWavThatDependsOnThePhonesAndTheSeed() throws Exception {
    JSONObject loaded = d.call("voice.load", null);
    assertTrue(loaded.getBoolean("ready"));
    assertTrue(loaded.getJSONArray("voices").toString().contains("\"riko\""));
    byte[] a = synth("{\"ids\":[5,9,12,7,3],\"seed\":7}");
    assertArrayEquals(a, synth("{\"ids\":[5,9,12,7,3],\"seed\":7}"));
    assertFalse(Arrays.equals(a, synth("{\"ids\":[5,9,12,7,4],\"seed\":7}")));
    assertFalse(Arrays.equals(a, synth("{\"ids\":[5,9,12,7,3],\"seed\":8}")));
    // An empty id list comes back as an error string in the answer, not as a thrown exception.
    assertEquals("IllegalArgumentException: no phones", d.call("voice.synth", "{\"ids\":[]}").getString("error"));
  }

  @Test public void anUnknownVoiceFallsBackToTheDefault() throws Exception {
    byte[] riko = synth("{\"ids\":[5,9,12],\"seed\":3}");
    assertArrayEquals(riko, synth("{\"ids\":[5,9,12],\"seed\":3,\"voice\":\"Nobody\"}"));
    assertFalse(Arrays.equals(riko, synth("{\"ids\":[5,9,12],\"seed\":3,\"voice\":\" Mika \"}")));
  }
}

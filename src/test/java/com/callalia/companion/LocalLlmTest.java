package com.callalia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The on-device text model. */
public class LocalLlmTest extends LaunchedApp {

  private JSONObject generate(boolean brain, String args) {
    return d.call(brain, "local.generate", args);
  }

  @Test public void generatesFromEitherPage() throws Exception {
    JSONObject a = generate(false, "{\"ids\":[1,2,3],\"max\":5}");
    assertEquals(5, a.getJSONArray("ids").length());
    assertEquals("length", a.getString("stop"));
    assertEquals(a.toString(), generate(false, "{\"ids\":[1,2,3],\"max\":5}").toString());
    assertNotEquals(a.toString(), generate(false, "{\"ids\":[4,5,6],\"max\":5}").toString());
    assertTrue(d.call("local.status", null).getBoolean("ready"));
    String warm = "{\"ids\":[1,2,3],\"max\":8,\"temperature\":0.8,\"seed\":3}";
    assertEquals(generate(false, warm).toString(), generate(false, warm).toString());
    assertNotEquals(generate(false, warm).toString(), generate(false, warm.replace("3}", "4}")).toString());

    d.call("pet.show", "{\"ids\":[\"riko\"]}");
    d.waitFor(() -> d.bridge(true) != null);
    assertEquals(a.toString(), generate(true, "{\"ids\":[1,2,3],\"max\":5}").toString());
  }

  private static List<Long> ids(JSONObject a) throws Exception {
    List<Long> out = new java.util.ArrayList<>();
    for (int i = 0; i < a.getJSONArray("ids").length(); i++) out.add(a.getJSONArray("ids").getLong(i));
    return out;
  }

  @Test public void aStopIdEndsTheAnswerAndIsLeftOut() throws Exception {
    List<Long> ids = ids(generate(false, "{\"ids\":[1,2,3],\"max\":5}"));
    long stop = ids.get(2);
    JSONObject s = generate(false, "{\"ids\":[1,2,3],\"max\":5,\"stop\":[" + stop + "]}");
    assertEquals("eos", s.getString("stop"));
    assertEquals(ids.subList(0, ids.indexOf(stop)), ids(s));
    assertEquals("unknown method local.nosuch", d.call("local.nosuch", null).getString("error"));
  }

  @Test public void aMissingModelIsAnError() throws Exception {
    ReflectionHelpers.setStaticField(LocalLlm.class, "ready", false);
    File empty = new File(d.app.getCacheDir(), "no-model");
    Context none = new ContextWrapper(d.app) {
      @Override public AssetManager getAssets() { return ReflectionHelpers.callConstructor(AssetManager.class); }
      @Override public File getFilesDir() { return empty; }
    };
    LocalLlm.handle(none, d.bridge(false), "missing", "local.load", new JSONObject());
    d.waitFor(() -> PageShadow.answered("missing"));
    assertEquals("FileNotFoundException: llm/model.onnx", PageShadow.answer("missing").getString("error"));
    assertEquals("FileNotFoundException: llm/model.onnx", d.call("local.status", null).getString("error"));
  }
}

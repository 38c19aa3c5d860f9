package com.callalia.companion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays its page from standard input.
 *   method {json}         RikoNative.call on the app page's bridge
 *   brain method {json}   the same through her hidden brain page's bridge
 *   wait MS               lets MS of app time pass
 *   shot FILE             writes a PNG of what the app shows
 *   home                  the user goes to the home screen
 *   turn land|port        the user turns the phone
 * Run through Start (the README's start command), not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {

  @Test
  public void run() throws Exception {
    Device d = new Device(System.out::println);
    d.launch(null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] w = line.split("\\s+", 2);
      try {
        if ("wait".equals(w[0])) {
          // App time keeps pace with real time, so work on other threads gets its share.
          for (long t = Long.parseLong(w[1]); t > 0; t -= 16) { d.run(16); Thread.sleep(16); }
          continue;
        }
        if ("shot".equals(w[0])) { d.run(100); d.shot(new File(w[1])); continue; }
        if ("home".equals(w[0])) { d.home(); continue; }
        if ("turn".equals(w[0])) { d.turn(w[1]); continue; }
        boolean brain = "brain".equals(w[0]);
        if (brain) w = w.length > 1 ? w[1].split("\\s+", 2) : new String[]{""};
        if (d.bridge(brain) == null) { System.out.println("no " + (brain ? "brain" : "app") + " page"); continue; }
        if (d.call(brain, w[0], w.length > 1 ? w[1] : "{}") == null) System.out.println("(no answer yet)");
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
    d.close();
  }
}

package com.callalia.companion;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start: runs Session under Robolectric, with standard input as the page's script. */
public final class Start {
  private Start() {}

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Session.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}

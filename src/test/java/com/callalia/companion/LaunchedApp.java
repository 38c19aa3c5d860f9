package com.callalia.companion;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts from the app launched as the start launches it, and stops it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
  final List<String> log = new ArrayList<>();
  Device d;
  MainActivity act;

  @Before public void launch() {
    d = new Device(log::add);
    act = d.launch(null);
  }

  @After public void close() { d.close(); }
}

package org.midavan.profiler.agent;

/** Stand-in for the profiler agent's event sink: prints each event as one line on stdout. */
public final class Profiler {

  private Profiler() {
  }

  public static void event(Object value, String name) {
    System.out.println("event " + name + ": " + String.valueOf(value).replace("\n", "\\n"));
  }
}

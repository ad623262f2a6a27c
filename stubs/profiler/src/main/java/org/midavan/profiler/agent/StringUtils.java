package org.midavan.profiler.agent;

/** Stand-in for the profiler agent's string helper. */
public final class StringUtils {

  private StringUtils() {
  }

  /** True for null, empty, or only whitespace. */
  public static boolean isBlank(CharSequence text) {
    return text == null || text.toString().isBlank();
  }
}

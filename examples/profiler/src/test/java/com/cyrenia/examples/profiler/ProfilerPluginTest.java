/*
 * Enhances CqlRequestHandler once for all cases and checks, by capturing standard output, exactly
 * what the enhanced sendRequest$profiler prints for each kind of statement.
 */
package com.cyrenia.examples.profiler;

import static com.cyrenia.examples.profiler.ProfilerExample.bound;
import static com.cyrenia.examples.profiler.ProfilerExample.column;
import static com.cyrenia.examples.profiler.ProfilerExample.simple;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.oss.driver.api.core.cql.Statement;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each case goes through CqlRequestHandler as the plug-in's enhancer writes it, verifier on. */
class ProfilerPluginTest {

  private static Method sendRequest;
  private static Object handler;

  @BeforeAll
  static void enhance() throws Exception {
    sendRequest = ProfilerExample.enhancedSendRequest();
    handler = sendRequest.getDeclaringClass().getConstructor().newInstance();
  }

  /**
   * Swaps System.out for a buffer around one call and restores it in finally, so a failing call
   * cannot leave output redirected and the buffer holds only that call's output.
   */
  private static String events(Statement statement) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      sendRequest.invoke(handler, statement);
    } finally {
      System.setOut(out);
    }
    return captured.toString();
  }

  @Test
  void simpleStatementReportsItsQuery() throws Exception {
    assertEquals("event sql: SELECT 1\n", events(simple("SELECT 1")));
  }

  @Test
  void boundStatementReportsPreparedQueryAndOneLinePerVariable() throws Exception {
    Statement statement = bound("UPDATE t SET v = ? WHERE k = ?",
        List.of(column("text", "v"), column("int", "k")), Arrays.asList(null, 7));
    // The binds event holds one "type: name: value" entry per variable, each ending in a literal
    // backslash-n, so the whole event stays on one output line.
    assertEquals("event sql: UPDATE t SET v = ? WHERE k = ?\n"
        + "event binds: text: v: null\\nint: k: 7\\n\n", events(statement));
  }

  @Test
  void boundStatementWithoutVariablesReportsNoBinds() throws Exception {
    // With no variable definitions, only the sql event is expected.
    assertEquals("event sql: SELECT now() FROM t\n",
        events(bound("SELECT now() FROM t", List.of(), List.of())));
  }

  @Test
  void batchReportsTheTextNull() throws Exception {
    assertEquals("event sql: null\n", events(new ProfilerExample.Batch()));
  }

  @Test
  void otherStatementsAndBlankQueriesReportNothing() throws Exception {
    assertEquals("", events(new Statement() {}));
    // A query made only of spaces counts as blank and produces no event.
    assertEquals("", events(simple("  ")));
  }
}

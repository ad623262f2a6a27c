/*
 * Rewrites the driver's CqlRequestHandler bytecode with the enhancer from the profiler plug-in's
 * map and defines the result in a new class loader. It then calls the added sendRequest$profiler
 * on a fresh instance for a simple, a bound and a batch statement. The small Statement,
 * PreparedStatement, ColumnDefinition, DataType and CqlIdentifier subclasses below supply the
 * query text, variable definitions and bound values the enhanced method reads. Their toString
 * gives the plain type or column name. ProfilerPluginTest reuses enhancedSendRequest and the
 * factory methods.
 */
package com.cyrenia.examples.profiler;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.internal.core.cql.CqlRequestHandler;
import com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement;
import com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement;
import com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.midavan.profiler.instrument.enhancement.ClassEnhancer;
import org.midavan.profiler.instrument.enhancement.EnhancerPlugin_cassandra4Enhancers;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Does the profiler's part: applies the plug-in's enhancer to CqlRequestHandler, loads the result
 * with the JVM's verifier on, and sends statements through the added sendRequest$profiler.
 */
public class ProfilerExample {

  public static void main(String[] args) throws Exception {
    Method sendRequest = enhancedSendRequest();
    // The enhanced class is only reachable reflectively, so it is built through its public
    // no-argument constructor.
    Object handler = sendRequest.getDeclaringClass().getConstructor().newInstance();
    sendRequest.invoke(handler, simple("SELECT * FROM users WHERE id = 1"));
    // Two variables, id of type int bound to 1 and name of type text bound to "alice", matched to
    // their definitions by position.
    sendRequest.invoke(handler, bound("SELECT * FROM users WHERE id = ? AND name = ?",
        List.of(column("int", "id"), column("text", "name")), List.of(1, "alice")));
    sendRequest.invoke(handler, new Batch());
  }

  /** sendRequest$profiler of CqlRequestHandler as the plug-in's enhancer writes it. */
  public static Method enhancedSendRequest() throws Exception {
    String name = CqlRequestHandler.class.getName();
    Map<String, ClassEnhancer> plugin = new EnhancerPlugin_cassandra4Enhancers();
    // The plug-in map is keyed by JVM internal class names, so the handler's name is looked up
    // with slashes in place of dots.
    ClassEnhancer enhancer = plugin.get(name.replace('.', '/'));
    byte[] original;
    // The resource name is resolved relative to the class's package, so this reads the bytes of
    // the CqlRequestHandler already on the class path.
    try (InputStream in = CqlRequestHandler.class.getResourceAsStream("CqlRequestHandler.class")) {
      original = in.readAllBytes();
    }
    // The enhancer gives its own frames and maxs, so the writer computes neither.
    ClassWriter writer = new ClassWriter(0);
    // Calling the enhancer from visitEnd lets every original member pass through first, so the
    // added methods are written just before the class is closed.
    new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public void visitEnd() {
        enhancer.enhance(cv);
        super.visitEnd();
      }
    }, 0);
    byte[] enhanced = writer.toByteArray();
    // A new child loader defines the class under the same name, making the enhanced copy a
    // separate class from the one the parent already loaded. Statement and other referenced types
    // still resolve through the parent.
    Class<?> handlerClass = new ClassLoader(ProfilerExample.class.getClassLoader()) {
      Class<?> define() {
        return defineClass(name, enhanced, 0, enhanced.length);
      }
    }.define();
    // getMethod finds only public methods, so the enhancer must add sendRequest$profiler as public
    // with a Statement parameter.
    return handlerClass.getMethod("sendRequest$profiler", Statement.class);
  }

  public static Statement simple(String query) {
    return new Simple(query);
  }

  public static Statement bound(String query, List<ColumnDefinition> definitions, List<?> values) {
    return new Bound(new Prepared(query, definitions), values);
  }

  public static ColumnDefinition column(String type, String name) {
    return new Column(new Text(type), new Name(name));
  }

  static class Simple extends DefaultSimpleStatement implements Statement {
    private final String query;

    Simple(String query) {
      this.query = query;
    }

    @Override
    public String getQuery() {
      return query;
    }
  }

  static class Bound extends DefaultBoundStatement implements Statement {
    private final PreparedStatement prepared;
    private final List<?> values;

    Bound(PreparedStatement prepared, List<?> values) {
      this.prepared = prepared;
      this.values = values;
    }

    @Override
    public PreparedStatement getPreparedStatement() {
      return prepared;
    }

    @Override
    public Object getObject(int i) {
      return values.get(i);
    }
  }

  public static class Batch extends DefaultBatchStatement implements Statement {
  }

  record Prepared(String query, List<ColumnDefinition> definitions) implements PreparedStatement {
    @Override
    public String getQuery() {
      return query;
    }

    @Override
    public ColumnDefinitions getVariableDefinitions() {
      // Each call builds a new view over the definitions list that answers only size and get.
      return new ColumnDefinitions() {
        @Override
        public int size() {
          return definitions.size();
        }

        @Override
        public ColumnDefinition get(int index) {
          return definitions.get(index);
        }
      };
    }
  }

  record Column(DataType type, CqlIdentifier name) implements ColumnDefinition {
    @Override
    public CqlIdentifier getName() {
      return name;
    }

    @Override
    public DataType getType() {
      return type;
    }
  }

  static class Text extends DataType {
    private final String text;

    Text(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      // Returns the type text as given, for example "int", which is how the type appears in the
      // reported binds.
      return text;
    }
  }

  static class Name extends CqlIdentifier {
    private final String text;

    Name(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      // Returns the name exactly as given, for example "id", with no quoting.
      return text;
    }
  }
}

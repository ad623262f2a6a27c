/*
 * Registers a bytecode enhancer for the driver's CqlRequestHandler class and writes it with ASM.
 * The map's one entry pairs the handler's internal name with a ReflectedEnhancerBridge that names
 * enhanceCqlRequestHandler on this class. That method adds two methods to the visited class.
 * sendRequest$profiler picks query text and bind text from the statement's concrete type and
 * reports each non-blank one through Profiler.event. The private parseBinds$profiler turns a bound
 * statement's variables into one line per value. Stack map frames and max sizes are written by
 * hand, so any edit to an instruction sequence needs its visitFrame and visitMaxs calls kept in
 * step.
 */
package org.midavan.profiler.instrument.enhancement;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static org.objectweb.asm.Opcodes.*;

/**
 * Keys are JVM internal class names with slashes, not dots, and each value is the enhancer
 * registered for that class.
 */
public class EnhancerPlugin_cassandra4Enhancers extends HashMap<String, ClassEnhancer> {
    /**
     * Fills the map on construction, so the single entry exists as soon as an instance is created.
     */
    public EnhancerPlugin_cassandra4Enhancers() {
        // The string names the static method below on this class, so renaming one means renaming
        // the other.
        put("com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", new ReflectedEnhancerBridge(EnhancerPlugin_cassandra4Enhancers.class, "enhanceCqlRequestHandler"));
    }

    // Adds sendRequest$profiler, which reports the statement's query and bind values as profiler events,
    // and its helper parseBinds$profiler.
    public static void enhanceCqlRequestHandler(ClassVisitor classWriter) {
        {
            // Declares a public void method taking a Statement. Its local slots are 0 this, 1
            // statement, 2 query, 3 binds and 4 the cast bound statement, which is why visitMaxs
            // below reserves five locals.
            MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "sendRequest$profiler", "(Lcom/datastax/oss/driver/api/core/cql/Statement;)V", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(16, l0);
            // Both query and binds start as null before any branch. The frames at the later merge
            // points declare slots 2 and 3 as String, and the verifier needs them assigned on
            // every path that reaches there.
            methodVisitor.visitInsn(ACONST_NULL);
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLineNumber(17, l1);
            methodVisitor.visitInsn(ACONST_NULL);
            methodVisitor.visitVarInsn(ASTORE, 3);
            Label l2 = new Label();
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(19, l2);
            // Branch one: if the statement is not a DefaultSimpleStatement, IFEQ jumps to the
            // batch check at l3. Otherwise its query text goes to slot 2 and binds stays null.
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitTypeInsn(INSTANCEOF, "com/datastax/oss/driver/internal/core/cql/DefaultSimpleStatement");
            Label l3 = new Label();
            methodVisitor.visitJumpInsn(IFEQ, l3);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            methodVisitor.visitLineNumber(20, l4);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitTypeInsn(CHECKCAST, "com/datastax/oss/driver/internal/core/cql/DefaultSimpleStatement");
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/oss/driver/internal/core/cql/DefaultSimpleStatement", "getQuery", "()Ljava/lang/String;", false);
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l5 = new Label();
            // Jumps to the reporting code at l5 so that the later type checks are skipped once a
            // branch has matched.
            methodVisitor.visitJumpInsn(GOTO, l5);
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(21, l3);
            // Full frame for the jump target. The four locals match what every path into l3 holds,
            // and slot 4 is left out because no path has set it yet.
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/api/core/cql/Statement", "java/lang/String", "java/lang/String"}, 0, new Object[]{});
            methodVisitor.visitVarInsn(ALOAD, 1);
            // Branch two: for a DefaultBatchStatement, slot 2 receives the four-character text
            // "null", not a null reference, so the isBlank check below is given a real string.
            methodVisitor.visitTypeInsn(INSTANCEOF, "com/datastax/oss/driver/internal/core/cql/DefaultBatchStatement");
            Label l6 = new Label();
            methodVisitor.visitJumpInsn(IFEQ, l6);
            Label l7 = new Label();
            methodVisitor.visitLabel(l7);
            methodVisitor.visitLineNumber(23, l7);
            methodVisitor.visitLdcInsn("null");
            methodVisitor.visitVarInsn(ASTORE, 2);
            methodVisitor.visitJumpInsn(GOTO, l5);
            methodVisitor.visitLabel(l6);
            methodVisitor.visitLineNumber(24, l6);
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/api/core/cql/Statement", "java/lang/String", "java/lang/String"}, 0, new Object[]{});
            methodVisitor.visitVarInsn(ALOAD, 1);
            // Branch three: anything that is not a DefaultBoundStatement jumps straight to l5 with
            // query and binds still null, so both checks below receive null.
            methodVisitor.visitTypeInsn(INSTANCEOF, "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement");
            methodVisitor.visitJumpInsn(IFEQ, l5);
            Label l8 = new Label();
            methodVisitor.visitLabel(l8);
            methodVisitor.visitLineNumber(25, l8);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitTypeInsn(CHECKCAST, "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement");
            // The cast result is kept in slot 4 so it serves both the query lookup and the
            // parseBinds$profiler call without a second cast. Its debug range ends at l5.
            methodVisitor.visitVarInsn(ASTORE, 4);
            Label l9 = new Label();
            methodVisitor.visitLabel(l9);
            methodVisitor.visitLineNumber(26, l9);
            methodVisitor.visitVarInsn(ALOAD, 4);
            // The bound statement's text comes from its PreparedStatement, while its values come
            // separately from parseBinds$profiler.
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement", "getPreparedStatement", "()Lcom/datastax/oss/driver/api/core/cql/PreparedStatement;", false);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/PreparedStatement", "getQuery", "()Ljava/lang/String;", true);
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l10 = new Label();
            methodVisitor.visitLabel(l10);
            methodVisitor.visitLineNumber(27, l10);
            // Loads this and the bound statement for the private helper. INVOKESPECIAL is used
            // because the helper is a private instance method on the same class.
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 4);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "parseBinds$profiler", "(Lcom/datastax/oss/driver/internal/core/cql/DefaultBoundStatement;)Ljava/lang/String;", false);
            methodVisitor.visitVarInsn(ASTORE, 3);
            methodVisitor.visitLabel(l5);
            methodVisitor.visitLineNumber(30, l5);
            // Merge point of all three branches. The frame lists only four locals, because slot 4
            // is set on the bound path alone and must not be read past here.
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/api/core/cql/Statement", "java/lang/String", "java/lang/String"}, 0, new Object[]{});
            // isBlank leaves its boolean as an int, and IFNE skips the event when that int is
            // nonzero. So Profiler.event receives the query followed by the label "sql" only when
            // isBlank returned false.
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/StringUtils", "isBlank", "(Ljava/lang/CharSequence;)Z", false);
            Label l11 = new Label();
            methodVisitor.visitJumpInsn(IFNE, l11);
            Label l12 = new Label();
            methodVisitor.visitLabel(l12);
            methodVisitor.visitLineNumber(31, l12);
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitLdcInsn("sql");
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "event", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
            methodVisitor.visitLabel(l11);
            methodVisitor.visitLineNumber(33, l11);
            // The binds report repeats the same pattern with slot 3 and the label "binds". For
            // simple, batch and unmatched statements, slot 3 is still null here.
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/api/core/cql/Statement", "java/lang/String", "java/lang/String"}, 0, new Object[]{});
            methodVisitor.visitVarInsn(ALOAD, 3);
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/StringUtils", "isBlank", "(Ljava/lang/CharSequence;)Z", false);
            Label l13 = new Label();
            methodVisitor.visitJumpInsn(IFNE, l13);
            Label l14 = new Label();
            methodVisitor.visitLabel(l14);
            methodVisitor.visitLineNumber(34, l14);
            methodVisitor.visitVarInsn(ALOAD, 3);
            methodVisitor.visitLdcInsn("binds");
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "event", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
            methodVisitor.visitLabel(l13);
            methodVisitor.visitLineNumber(36, l13);
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/api/core/cql/Statement", "java/lang/String", "java/lang/String"}, 0, new Object[]{});
            methodVisitor.visitInsn(RETURN);
            Label l15 = new Label();
            methodVisitor.visitLabel(l15);
            // Local variable table entries are debug information only. Each range runs between two
            // of the labels above and does not change behaviour.
            methodVisitor.visitLocalVariable("defaultBoundStatement", "Lcom/datastax/oss/driver/internal/core/cql/DefaultBoundStatement;", null, l9, l5, 4);
            methodVisitor.visitLocalVariable("this", "Lcom/datastax/oss/driver/internal/core/cql/CqlRequestHandler;", null, l0, l15, 0);
            methodVisitor.visitLocalVariable("statement", "Lcom/datastax/oss/driver/api/core/cql/Statement;", null, l0, l15, 1);
            methodVisitor.visitLocalVariable("query", "Ljava/lang/String;", null, l1, l15, 2);
            methodVisitor.visitLocalVariable("binds", "Ljava/lang/String;", null, l2, l15, 3);
            // Max stack is 2, reached when a value and its label string are both pushed for
            // Profiler.event. Five locals cover slots 0 to 4.
            methodVisitor.visitMaxs(2, 5);
            methodVisitor.visitEnd();
        }
        {
            // Declares the private helper that returns a String. Its slots are 0 this, 1 bound, 2
            // the variable definitions, 3 the builder, 4 the index i, and 5 to 8 each variable's
            // definition, type, identifier and value.
            MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PRIVATE, "parseBinds$profiler", "(Lcom/datastax/oss/driver/internal/core/cql/DefaultBoundStatement;)Ljava/lang/String;", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(39, l0);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement", "getPreparedStatement", "()Lcom/datastax/oss/driver/api/core/cql/PreparedStatement;", false);
            // Reads the variable definitions once into slot 2. The loop later calls size on this
            // same object on every pass.
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/PreparedStatement", "getVariableDefinitions", "()Lcom/datastax/oss/driver/api/core/cql/ColumnDefinitions;", true);
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l6 = new Label();
            methodVisitor.visitLabel(l6);
            methodVisitor.visitLineNumber(40, l6);
            // NEW allocates the builder and DUP keeps a second reference: the constructor call
            // consumes one, and the other must remain to be stored in slot 3.
            methodVisitor.visitTypeInsn(NEW, "java/lang/StringBuilder");
            methodVisitor.visitInsn(DUP);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "()V", false);
            methodVisitor.visitVarInsn(ASTORE, 3);
            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLineNumber(41, l1);
            methodVisitor.visitVarInsn(ALOAD, 2);
            // With size 0 or less, IFLE jumps to l2 and the method returns the empty builder's
            // text. This path skips setting i, which is why the frame at l2 declares only four
            // locals.
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/ColumnDefinitions", "size", "()I", true);
            Label l2 = new Label();
            methodVisitor.visitJumpInsn(IFLE, l2);
            Label l3 = new Label();
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(42, l3);
            methodVisitor.visitInsn(ICONST_0);
            methodVisitor.visitVarInsn(ISTORE, 4);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            // Loop head frame with five locals and slot 4 as int. It matches both the first entry
            // after i = 0 and the jump back after each increment.
            methodVisitor.visitFrame(Opcodes.F_FULL, 5, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement", "com/datastax/oss/driver/api/core/cql/ColumnDefinitions", "java/lang/StringBuilder", Opcodes.INTEGER}, 0, new Object[]{});
            // Exits when i >= size. With size 2, the body runs for i = 0 and i = 1, and the check
            // on i = 2 jumps to l2.
            methodVisitor.visitVarInsn(ILOAD, 4);
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/ColumnDefinitions", "size", "()I", true);
            methodVisitor.visitJumpInsn(IF_ICMPGE, l2);
            Label l7 = new Label();
            methodVisitor.visitLabel(l7);
            methodVisitor.visitLineNumber(43, l7);
            // Index i selects both the variable's definition and, through getObject, its value, so
            // definitions and values are paired by position.
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitVarInsn(ILOAD, 4);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/ColumnDefinitions", "get", "(I)Lcom/datastax/oss/driver/api/core/cql/ColumnDefinition;", true);
            methodVisitor.visitVarInsn(ASTORE, 5);
            Label l8 = new Label();
            methodVisitor.visitLabel(l8);
            methodVisitor.visitLineNumber(44, l8);
            methodVisitor.visitVarInsn(ALOAD, 5);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/ColumnDefinition", "getType", "()Lcom/datastax/oss/driver/api/core/type/DataType;", true);
            methodVisitor.visitVarInsn(ASTORE, 6);
            Label l9 = new Label();
            methodVisitor.visitLabel(l9);
            methodVisitor.visitLineNumber(45, l9);
            methodVisitor.visitVarInsn(ALOAD, 5);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/ColumnDefinition", "getName", "()Lcom/datastax/oss/driver/api/core/CqlIdentifier;", true);
            methodVisitor.visitVarInsn(ASTORE, 7);
            Label l10 = new Label();
            methodVisitor.visitLabel(l10);
            methodVisitor.visitLineNumber(46, l10);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitVarInsn(ILOAD, 4);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement", "getObject", "(I)Ljava/lang/Object;", false);
            methodVisitor.visitVarInsn(ASTORE, 8);
            Label l11 = new Label();
            methodVisitor.visitLabel(l11);
            methodVisitor.visitLineNumber(47, l11);
            // Appends one line per variable: type, ": ", identifier, ": ", value and a newline.
            // append(Object) goes through String.valueOf, so a null value is written as the text
            // null.
            methodVisitor.visitVarInsn(ALOAD, 3);
            methodVisitor.visitVarInsn(ALOAD, 6);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", false);
            methodVisitor.visitLdcInsn(": ");
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false);
            methodVisitor.visitVarInsn(ALOAD, 7);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", false);
            methodVisitor.visitLdcInsn(": ");
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false);
            methodVisitor.visitVarInsn(ALOAD, 8);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", false);
            methodVisitor.visitLdcInsn("\n");
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false);
            // Drops the builder returned by the last append. Slot 3 already holds it, and the loop
            // head frame declares an empty stack for the jump back.
            methodVisitor.visitInsn(POP);
            Label l12 = new Label();
            methodVisitor.visitLabel(l12);
            methodVisitor.visitLineNumber(42, l12);
            // Adds 1 to the int in slot 4 in place, then returns to the loop head to test it
            // against size again.
            methodVisitor.visitIincInsn(4, 1);
            methodVisitor.visitJumpInsn(GOTO, l4);
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(50, l2);
            // Target for both the loop exit and the empty case. Only four locals are declared,
            // because on the IFLE path slot 4 was never written.
            methodVisitor.visitFrame(Opcodes.F_FULL, 4, new Object[]{"com/datastax/oss/driver/internal/core/cql/CqlRequestHandler", "com/datastax/oss/driver/internal/core/cql/DefaultBoundStatement", "com/datastax/oss/driver/api/core/cql/ColumnDefinitions", "java/lang/StringBuilder"}, 0, new Object[]{});
            // Returns the builder's text. Two variables give two newline-terminated lines, and no
            // variables give an empty string.
            methodVisitor.visitVarInsn(ALOAD, 3);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
            methodVisitor.visitInsn(ARETURN);
            Label l13 = new Label();
            methodVisitor.visitLabel(l13);
            // Debug ranges: the per-variable locals are live from l8 to l12 within one pass, and i
            // is live from l4 to l2.
            methodVisitor.visitLocalVariable("definition", "Lcom/datastax/oss/driver/api/core/cql/ColumnDefinition;", null, l8, l12, 5);
            methodVisitor.visitLocalVariable("type", "Lcom/datastax/oss/driver/api/core/type/DataType;", null, l9, l12, 6);
            methodVisitor.visitLocalVariable("identifier", "Lcom/datastax/oss/driver/api/core/CqlIdentifier;", null, l10, l12, 7);
            methodVisitor.visitLocalVariable("value", "Ljava/lang/Object;", null, l11, l12, 8);
            methodVisitor.visitLocalVariable("i", "I", null, l4, l2, 4);
            methodVisitor.visitLocalVariable("this", "Lcom/datastax/oss/driver/internal/core/cql/CqlRequestHandler;", null, l0, l13, 0);
            methodVisitor.visitLocalVariable("bound", "Lcom/datastax/oss/driver/internal/core/cql/DefaultBoundStatement;", null, l0, l13, 1);
            methodVisitor.visitLocalVariable("columnDefinition", "Lcom/datastax/oss/driver/api/core/cql/ColumnDefinitions;", null, l6, l13, 2);
            methodVisitor.visitLocalVariable("bindsBuilder", "Ljava/lang/StringBuilder;", null, l1, l13, 3);
            // Max stack is 2, as with NEW and DUP or with a builder and one append argument. Nine
            // locals cover slots 0 to 8.
            methodVisitor.visitMaxs(2, 9);
            methodVisitor.visitEnd();
        }
    }

}

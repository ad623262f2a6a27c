package org.midavan.profiler.instrument.enhancement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassVisitor;

/**
 * Stand-in for the profiler host's bridge: a ClassEnhancer that calls the named public static
 * method of a class with the ClassVisitor.
 */
public class ReflectedEnhancerBridge implements ClassEnhancer {

  private final Method method;

  public ReflectedEnhancerBridge(Class<?> owner, String methodName) {
    try {
      this.method = owner.getMethod(methodName, ClassVisitor.class);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(owner.getName() + " has no static " + methodName + "(ClassVisitor)", e);
    }
  }

  @Override
  public void enhance(ClassVisitor classVisitor) {
    try {
      method.invoke(null, classVisitor);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }
}

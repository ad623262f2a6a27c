package org.midavan.profiler.instrument.enhancement;

import org.objectweb.asm.ClassVisitor;

/**
 * Stand-in for the profiler host's enhancer type: writes extra members into a class that is being
 * copied, before that class's visitEnd.
 */
public interface ClassEnhancer {

  void enhance(ClassVisitor classVisitor);
}

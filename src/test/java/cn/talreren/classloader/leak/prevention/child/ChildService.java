package cn.talreren.classloader.leak.prevention.child;

/**
 * An interface with an annotated method, defined by ChildClassLoader in the tests.
 */
public interface ChildService {

    @Deprecated
    String getName();
}

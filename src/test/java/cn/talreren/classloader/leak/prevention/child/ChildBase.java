package cn.talreren.classloader.leak.prevention.child;

/**
 * A generic superclass, so that a subclass's view of setValue has a resolved parameter type.
 */
public class ChildBase<T> {

    public void setValue(T value) {
    }
}

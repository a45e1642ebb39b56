package cn.talreren.classloader.leak.prevention.child;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory defined by ChildClassLoader in the tests.
 */
public class ChildThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}

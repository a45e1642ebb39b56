package cn.talreren.classloader.leak.prevention.child;

/**
 * An MXBean interface whose attribute has a type of the child loader.
 */
public interface ChildMXBean {

    ChildBean getBean();
}

package cn.talreren.classloader.leak.prevention.child;

import java.io.Serializable;

/**
 * A bean defined by ChildClassLoader in the tests.
 */
public class ChildBean extends ChildBase<String> implements ChildService, Serializable {

    private String name;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

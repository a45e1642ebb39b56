package cn.talreren.classloader.leak.prevention.child;

import java.security.Provider;

/**
 * A security provider whose AES cipher class does not exist.
 */
public class ChildProvider extends Provider {

    public ChildProvider() {
        super("Child", 1.0, "Child provider");
        put("Cipher.AES", "cn.talreren.classloader.leak.prevention.child.Absent");
    }
}

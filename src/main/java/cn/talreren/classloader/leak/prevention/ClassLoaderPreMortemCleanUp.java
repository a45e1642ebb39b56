package cn.talreren.classloader.leak.prevention;

/**
 * 类加载器移除前清除方法
 */
public interface ClassLoaderPreMortemCleanUp {
    /**
     * A method to clean up before a ClassLoader is removed.
     *
     * @param clpr ClassLoaderLeakPreventor
     */
    void cleanUp(ClassLoaderLeakPreventor clpr);
}

/*
 * Output sink behind LogUtils; any implementation can be installed through LogUtils.setLogger.
 */
package cn.talreren.classloader.leak.prevention;

public interface Logger {

    void debug(String s);

    void info(String s);
    void warn(String s);
    void warn(Throwable t);
    void error(String s);

    void error(Throwable t);

}

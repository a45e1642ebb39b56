package cn.talreren.classloader.leak.prevention;

/**
 * The default Logger of LogUtils: debug and info go to System.out, warn and error to System.err.
 */
public class StdLogger implements Logger {

    @Override
    public void debug(String s) {
        System.out.println(s);
    }

    @Override
    public void info(String s) {
        System.out.println(s);
    }

    @Override
    public void warn(String s) {
        System.err.println(s);
    }

    @Override
    public void warn(Throwable t) {
        t.printStackTrace(System.err);
    }

    @Override
    public void error(String s) {
        System.err.println(s);
    }

    @Override
    public void error(Throwable t) {
        t.printStackTrace(System.err);
    }

}

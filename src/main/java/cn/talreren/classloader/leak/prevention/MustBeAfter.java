package cn.talreren.classloader.leak.prevention;

/**
 * 该类需要在特定类之后执行
 *
 * @param <I> 接口
 */
public interface MustBeAfter<I> {

    /**
     * Lists the implementations that must run before this one.
     */
    Class<? extends I>[] mustBeBeforeMe();

}

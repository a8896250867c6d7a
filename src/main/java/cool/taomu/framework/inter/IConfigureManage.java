/*
 * Contract for loading a configuration object of type T.
 */
package cool.taomu.framework.inter;

public interface IConfigureManage<T> {
    T loadConfig();
}

/*
 * Names a service when placed on a class and requests injection when placed on a field. svc
 * overrides the field type for the lookup, and singleton caches the instance by name.
 */
package cool.taomu.framework.spi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个 SPI 服务的名称；放在字段上时由 SpiLoader 注入对应的服务
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Spi {
    String value();

    Class<?> svc() default Object.class;

    boolean singleton() default false;
}

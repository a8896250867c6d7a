/*
 * load picks the first ServiceLoader provider of the given service whose class-level @Spi value
 * equals the name, then instantiates it. It then fills the instance's @Spi fields, through all its
 * superclasses, by calling load again. loadAll does the same for every provider, with no name
 * filter and no caching.
 */
package cool.taomu.framework.spi;

import cool.taomu.framework.spi.annotation.Spi;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过 META-INF/services 加载服务，按 @Spi 名称选择实现，并注入其 @Spi 字段
 */
public class SpiLoader {
    private static final Logger LOG = LoggerFactory.getLogger(SpiLoader.class);

    /**
     * Keyed by name alone, not by service type, so once a name is cached every singleton request
     * for that name returns that one instance.
     */
    private static final Map<String, Object> singletons = new HashMap<>();

    public static synchronized <T> T load(final Class<T> svc, final String name, final boolean singleton) {
        if (singleton && singletons.containsKey(name)) {
            return svc.cast(singletons.get(name));
        }
        ServiceLoader.Provider<T> provider = ServiceLoader.load(svc).stream().filter(it -> {
            Spi spi = it.type().getAnnotation(Spi.class);
            return spi != null && spi.value().equals(name);
        }).findFirst().orElseThrow(() -> new IllegalArgumentException(
                String.format("no provider of service %s named %s", svc.getName(), name)));
        LOG.debug("load service {} named {}", svc.getName(), name);
        T instance = provider.get();
        if (singleton) {
            // Cached before injection, so a field that asks for this same singleton name during
            // inject gets this instance instead of starting a second load.
            singletons.put(name, instance);
        }
        return inject(instance);
    }

    public static <T> List<T> loadAll(final Class<T> svc) {
        return ServiceLoader.load(svc).stream().map(it -> inject(it.get())).collect(Collectors.toList());
    }

    private static <T> T inject(final T instance) {
        try {
            for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Spi spi = field.getAnnotation(Spi.class);
                    if (spi != null) {
                        Class<?> type = spi.svc() == Object.class ? field.getType() : spi.svc();
                        field.setAccessible(true);
                        // This recursive call re-enters the synchronized load on the same thread,
                        // which Java's reentrant monitors allow.
                        field.set(instance, load(type, spi.value(), spi.singleton()));
                    }
                }
            }
            return instance;
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }
}

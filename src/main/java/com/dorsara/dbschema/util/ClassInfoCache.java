package com.dorsara.dbschema.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance of each class for the whole process, built with its no-argument constructor
 * on the first request.
 */
public class ClassInfoCache {

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    private ClassInfoCache() {

    }

    /**
     * A constructor may ask for other singletons, so the instance is built under a reentrant lock
     * rather than inside the map's own update.
     */
    public static <T> T getSingleton(Class<T> clazz) {
        Object singleton = SINGLETONS.get(clazz);
        if (singleton == null) {
            synchronized (SINGLETONS) {
                singleton = SINGLETONS.get(clazz);
                if (singleton == null) {
                    try {
                        singleton = clazz.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("can not create " + clazz.getName(), e);
                    }
                    SINGLETONS.put(clazz, singleton);
                }
            }
        }
        return clazz.cast(singleton);
    }
}

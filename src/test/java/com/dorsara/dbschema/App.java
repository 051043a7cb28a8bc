package com.dorsara.dbschema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The library as a new process of an application has it: its classes loaded anew, so its statics
 * start empty and the settings are read again, with the given ones as -D system properties.
 */
final class App {

    private final Map<String, String> settings;

    private final ClassLoader loader;

    App(Map<String, String> settings, URL... more) {
        this.settings = settings;
        URL[] urls = Stream.concat(Stream.of(DbSchema.class, App.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()), Stream.of(more))
                .toArray(URL[]::new);
        loader = new URLClassLoader(urls, App.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.dorsara.dbschema.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
    }

    /**
     * Calls a static method of com.dorsara.dbschema.{className}, chosen by its arguments, and
     * throws what it throws.
     */
    Object call(String className, String method, Object... args) throws Throwable {
        settings.forEach(System::setProperty);
        try {
            for (Method m : loader.loadClass("com.dorsara.dbschema." + className).getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals(method) && types.length == args.length
                        && Stream.iterate(0, i -> i + 1).limit(args.length)
                        .allMatch(i -> types[i].isPrimitive() || types[i].isInstance(args[i]))) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            settings.keySet().forEach(System::clearProperty);
        }
    }
}

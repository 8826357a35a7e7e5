package com.ibm.xylem;

import com.ibm.xylem.utils.XylemError;

/**
 * Creates objects by class name, such as the Module subclass named in a compiled module file.
 */
public final class ObjectFactory {
    private ObjectFactory() {
    }

    /** The context class loader of the thread, else the loader of this class. */
    public static ClassLoader findClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ObjectFactory.class.getClassLoader();
    }

    /** A new instance by the no-argument constructor; with doFallback the own loader is tried too. */
    public static Object newInstance(String className, ClassLoader loader, boolean doFallback) {
        try {
            Class c;
            try {
                c = Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                if (!doFallback) {
                    throw e;
                }
                c = Class.forName(className);
            }
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new XylemError("ERR_SYSTEM", "cannot create " + className + ": " + e);
        }
    }
}

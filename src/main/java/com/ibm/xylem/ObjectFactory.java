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

    /**
     * A new instance, for reading into: by the no-argument constructor, else by a constructor given
     * nulls. With doFallback the own class loader is tried too.
     */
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
            java.lang.reflect.Constructor[] constructors = c.getConstructors();
            for (int i = 0; i < constructors.length; i++) {
                if (constructors[i].getParameterCount() == 0) {
                    return constructors[i].newInstance();
                }
            }
            // A class whose only constructor takes its parts (Program takes its signature) gets
            // nulls; the caller's read fills the object in.
            java.lang.reflect.Constructor k = constructors[0];
            return k.newInstance(new Object[k.getParameterCount()]);
        } catch (Exception e) {
            throw new XylemError("ERR_SYSTEM", "cannot create " + className + ": " + e);
        }
    }
}

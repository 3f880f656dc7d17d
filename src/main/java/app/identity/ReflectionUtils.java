/*
 * Helpers for reaching optional classes by name. loadClass and newInstanceOf return null instead
 * of throwing, and the invoke methods find a public method by name and parameter types and call
 * it. The instance variant turns every failure into null, while the static variant rethrows
 * exceptions raised by the target.
 */
package app.identity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = "TenjinReflection";

    /**
     * Catches Throwable, so a linkage error from a class that is present but cannot load also
     * yields null.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(Throwable t) {
            return null;
        }
    }

    public static Object newInstanceOf(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null means either a null return from the method or any failure, including an exception
     * inside the target, so callers cannot tell the two apart.
     */
    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] params, Object... arguments) throws Exception {
        if (instance == null || methodName == null) {
            return null;
        }

        try {
            Class clazz = instance.getClass();
            if (clazz == null) {
                return null;
            }

            return invokeMethod(clazz, methodName, instance, params, arguments);
        } catch(InvocationTargetException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            return null;
        } catch(Exception e)   {
            return null;
        }
    }

    /**
     * getMethod sees public methods, including inherited ones, and throws NoSuchMethodException
     * when none match. Null params means no parameters, and a null instance suits static methods.
     */
    private static Object invokeMethod(Class clazz, String methodName, Object instance, Class[] params, Object... arguments) throws Exception {
        if (clazz == null || methodName == null) {
            return null;
        }

        Method method = clazz.getMethod(methodName, params);
        if(method == null) {
            return null;
        }
        return method.invoke(instance, arguments);
    }

    /**
     * An exception thrown by the target itself reaches the caller as InvocationTargetException;
     * other reflection errors are returned as null.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] params, Object... arguments) throws Exception {
        try {
            Class clazz = Class.forName(className);
            if (clazz == null) {
                return null;
            }
            return invokeMethod(clazz, methodName, null, params, arguments);
        } catch(InvocationTargetException e) {
            throw e;
        } catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            return null;
        } catch(Exception e)   {
            return null;
        }
    }
}

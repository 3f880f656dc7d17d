/*
 * Reads values from objects whose type isn't known at compile time by calling a named no-argument
 * getter through reflection, for subclasses that turn the results into JSON. readValue does the
 * call and turns any exception into null; the number readers unbox its result and fall back to 0
 * on null, while readString passes null through.
 */
package app.mediation.json;

import app.identity.ReflectionUtils;

public abstract class AdDataReader {
    /**
     * These static fields belong to this class, so every subclass's static block writes the same
     * two fields.
     */
    protected static String LOG_TAG;
    protected static String NETWORK_NAME;

    protected static double readDouble(Object object, String methodName, String dataName) {
        double result = 0;
        Object value = readValue(object, methodName, dataName);

        if (value != null) {
            // A non-null result must be a Double; this cast sits outside readValue's catch.
            result = (Double) value;
        }

        return result;
    }

    protected static int readInt(Object object, String methodName, String dataName) {
        int result = 0;
        Object value = readValue(object, methodName, dataName);

        if (value != null) {
            // Same rule as readDouble: null gives 0, and any other non-Integer fails the cast.
            result = (Integer) value;
        }

        return result;
    }

    /**
     * A boolean getter gives 1 or 0, an int getter its value, and anything else 0.
     */
    protected static int readFlag(Object object, String methodName, String dataName) {
        Object value = readValue(object, methodName, dataName);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value instanceof Integer ? (Integer) value : 0;
    }

    protected static long readLong(Object object, String methodName, String dataName) {
        long result = 0;
        Object value = readValue(object, methodName, dataName);

        if (value != null) {
            result = (Long) value;
        }

        return result;
    }

    protected static Object readValue(Object object, String methodName, String dataName) {
        Object value = null;

        try {
            value = ReflectionUtils.invokeInstanceMethod(object, methodName, null);
        } catch (Exception e) {
        }

        return value;
    }

    protected static String readString(Object object, String methodName, String dataName) {
        return (String) readValue(object, methodName, dataName);
    }
}

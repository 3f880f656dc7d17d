/*
 * Gets the oaid from an optional library's callback API through reflection. fetchOaid loads the
 * listener interface, builds a dynamic proxy whose handler is this object, and passes it to the
 * library's static init. It then waits on a one-slot queue that invoke fills when the library
 * calls OnSupport. An empty string means no id is available and null means the wait timed out.
 */
package app.identity;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MsaOaidClient implements InvocationHandler {
    private static final String TAG = "MsaOaid";
    private Context context;
    BlockingQueue<String> oaidQueue = null;

    public MsaOaidClient(Context context) {
        // Stores the application context, which initSdk later hands to the library; a null context
        // throws here.
        this.context = context.getApplicationContext();
    }

    private Class loadHelperClass() {
        String helperClassName = "com.bun.miitmdid.core.MdidSdkHelper";
        return ReflectionUtils.loadClass(helperClassName);
    }

    /**
     * Calls on the returned proxy are routed to invoke; null comes back if the class is rejected,
     * for example when it is not an interface.
     */
    private Object createProxy(Class listenerClass) {
        Object proxy = null;

        try {
            proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    this);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return proxy;
    }

    private Class loadListenerClass() {
        String listenerClassName = "com.bun.miitmdid.interfaces.IIdentifierListener";

        return ReflectionUtils.loadClass(listenerClassName);
    }

    /**
     * Invokes the static init with the context, true and the proxy, returning its status object
     * for handleResponse, or null if either input is null or the call throws.
     */
    private Object initSdk(Class listenerClass, Object proxy) {
        if (listenerClass == null || proxy == null) {
            return null;
        }

        try {
            Object value = ReflectionUtils.invokeStaticMethod("com.bun.miitmdid.core.MdidSdkHelper",
                "InitSdk", new Class[] {
                    Context.class,
                    boolean.class,
                    listenerClass
                }, context, true, proxy);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            // No callback follows a failed init, so fetchOaid returns at once instead of timing out.
            oaidQueue.offer("");
        }

        return null;
    }

    private void handleResponse(Object response) {
        if (response == null) {
            return;
        }

        int statusCode = (int)response;
        switch(statusCode) {
            case ErrorCodes.RESULT_1008611:
            case ErrorCodes.RESULT_1008612:
            case ErrorCodes.RESULT_1008613:
            case ErrorCodes.RESULT_1008614:
            case ErrorCodes.RESULT_1008615:
            default:
                String msg = "MSA Response: " + statusCode;
        }
    }

    public String fetchOaid(long timeoutMillis) throws InterruptedException {
        // A fresh one-slot queue per call: the first value offered is the one returned, and later
        // offers are dropped because offer fails on a full queue.
        oaidQueue = new LinkedBlockingQueue<>(1);

        Class listenerClass = loadListenerClass();
        if (listenerClass == null) {
            // MSA sdk not included in build
            return "";
        }

        Object proxy = createProxy(listenerClass);
        if (proxy == null) {
            // can't create interface/listener
            return "";
        }

        // listener loaded, init sdk now
        Object response = initSdk(listenerClass, proxy);
        handleResponse(response);

        // wait for onSupport response, if none and we exceed timeout return null
        return oaidQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }


    /**
     * Handles every method called on the proxy and always returns null; only OnSupport has an
     * effect. Its first argument must be a Boolean and its second is the id holder, whose getOAID
     * result is offered to the queue.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method == null) {
            return null;
        }
        String methodName = method.getName();
        if (methodName == null) {
            return null;
        }
        if (args == null) {
            args = new Object[0];
        }

        if (methodName.equals("OnSupport")) {
            if (!(args[0] instanceof Boolean)) {
                // not a YES or NO
                return null;
            }
            Object idInstance = args[1];

            // Null params make getMethod look for the no-argument getOAID.
            Object oaid = ReflectionUtils.invokeInstanceMethod(idInstance, "getOAID", null);
            if (oaid == null) {
                // Offering an empty string lets fetchOaid return at once instead of waiting out
                // the timeout.
                oaidQueue.offer("");
                return null;
            }

            oaidQueue.offer((String)oaid);
        }

        return null;
    }

    public class ErrorCodes {
        public static final int RESULT_1008610 = 1008610;
        public static final int RESULT_1008611 = 1008611;
        public static final int RESULT_1008612 = 1008612;
        public static final int RESULT_1008613 = 1008613;
        public static final int RESULT_1008614 = 1008614;
        public static final int RESULT_1008615 = 1008615;
    }
}

/** Stand-in for the kd.bos platform's DispatchServiceHelper: calls an app's micro-service through its ServiceFactory. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import com.google.common.primitives.Primitives;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Gets the service from kd.&lt;cloudId&gt;.&lt;appId&gt;.mservice.ServiceFactory.getService(serviceName)
     * and calls its public method methodName that takes these arguments (null fits any object
     * parameter; among several fitting overloads the one with most exact class matches wins, then
     * the most specific one).
     * An exception thrown by the method is rethrown (a checked one wrapped in a RuntimeException).
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String factoryName = "kd." + cloudId + "." + appId + ".mservice.ServiceFactory";
        Object service;
        try {
            Method getService = Class.forName(factoryName).getMethod("getService", String.class);
            service = invoke(getService, null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new IllegalArgumentException("No service factory " + factoryName + ": " + e.getMessage(), e);
        }
        if (service == null) {
            throw new IllegalArgumentException(factoryName + " has no service " + serviceName);
        }
        Method[] methods = service.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
        Method best = null;
        int bestScore = -1;
        for (Method method : methods) {
            if (!method.getName().equals(methodName) || method.isBridge() || Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.length) {
                continue;
            }
            int score = score(method.getParameterTypes(), args);
            if (score > bestScore || (score == bestScore && score >= 0 && moreSpecific(method, best))) {
                best = method;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(serviceName + " has no method " + methodName + " taking " + args.length + " such arguments");
        }
        return invoke(best, service, args);
    }

    /**
     * True when every parameter of a fits the same parameter of b, and they differ.
     */
    private static boolean moreSpecific(Method a, Method b) {
        Class<?>[] pa = a.getParameterTypes();
        Class<?>[] pb = b.getParameterTypes();
        for (int i = 0; i < pa.length; i++) {
            if (!pb[i].isAssignableFrom(pa[i])) {
                return false;
            }
        }
        return !Arrays.equals(pa, pb);
    }

    /**
     * -1 when an argument does not fit, else the number of exact class matches.
     */
    private static int score(Class<?>[] types, Object[] args) {
        int exact = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = Primitives.wrap(types[i]);
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return -1;
                }
            } else if (!type.isInstance(args[i])) {
                return -1;
            } else if (args[i].getClass() == type) {
                exact++;
            }
        }
        return exact;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause.getMessage(), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + method + ": " + e.getMessage(), e);
        }
    }
}

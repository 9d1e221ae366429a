/** Stand-in for the kd.bos platform's DispatchServiceHelper: calls an app's micro-service through its ServiceFactory. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Finds the service in this JVM by reflection and calls the first public method in getMethods()
 * order whose name and argument count match, ignoring argument types; a missing factory, service
 * or method throws IllegalArgumentException.
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Gets the service from kd.&lt;cloudId&gt;.&lt;appId&gt;.mservice.ServiceFactory.getService(serviceName)
     * and calls its public method methodName that takes that many arguments.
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
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && !method.isBridge() && method.getParameterCount() == args.length) {
                return invoke(method, service, args);
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName + " taking " + args.length + " arguments");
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

package com.belbelio.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils
{
    private ReflectionUtils()
    {
    }

    /**
     * Makes an implementation of an interface that hands each call to the delegate's public
     * method of the same name and parameter types. A call the delegate has no method for (or any
     * call, when the delegate is null) throws UnsupportedOperationException.
     *
     * @return a proxy implementing the interface
     */
    public static Object stubImplementation(final Class<?> iface, final Object delegate)
    {
        final InvocationHandler handler = new InvocationHandler()
        {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
            {
                if (method.getDeclaringClass() == Object.class)
                {
                    return invokeObjectMethod(proxy, method, args);
                }
                final Method target;
                try
                {
                    if (delegate == null)
                    {
                        throw new NoSuchMethodException(method.getName());
                    }
                    target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
                    target.setAccessible(true);
                }
                catch (NoSuchMethodException e)
                {
                    throw new UnsupportedOperationException(iface.getSimpleName() + "." + method.getName());
                }
                try
                {
                    return target.invoke(delegate, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        };
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
    }

    private static Object invokeObjectMethod(final Object proxy, final Method method, final Object[] args)
    {
        switch (method.getName())
        {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "stub " + proxy.getClass().getInterfaces()[0].getName();
        }
    }
}

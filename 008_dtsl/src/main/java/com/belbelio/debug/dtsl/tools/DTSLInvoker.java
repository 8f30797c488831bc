package com.belbelio.debug.dtsl.tools;

import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Allows java code to call methods on the Python instance behind a DTSL
 * configuration.
 */
public class DTSLInvoker {

    /**
     * Invoke a method with one or more parameters and discard any return value
     * @param conn DTSL connection
     * @param method The method to invoke
     * @param args The method parameters
     * @throws Exception if invocation fails, or the target throws
     */
    public static void invoke(IConnection conn, String method, Object... args) throws Exception {
        // Connection overloads only fetch the configuration and forward, so all paths share one
        // lookup and conversion route.
        invoke(conn.getConfiguration(), method, args);
    }

    /**
     * Invoke a method with one or more parameters and discard any return value
     * @param conn DTSL connection
     * @param method The method to invoke
     * @param args The method parameters
     * @param keywordArgs Mapping of parameter name to value 
     * @throws Exception if invocation fails, or the target throws
     */
    public static void invokeWithKeywords(IConnection conn, String method,
            Object[] args, Map<String, Object> keywordArgs) throws Exception {
        invokeWithKeywords(conn.getConfiguration(), method, args, keywordArgs);
    }
    
    /**
     * Invoke a method with one or more parameters and discard any return value
     * @param config DTSL configuration
     * @param method The method to invoke
     * @param args The method parameters
     * @throws Exception if invocation fails, or the target throws
     */
    public static void invoke(IConfiguration config, String method, Object... args) throws Exception
    {
        doInvoke(config, method, args);
    }

    /**
     * Invoke a method with one or more parameters and discard any return value
     * @param config DTSL configuration
     * @param method The method to invoke
     * @param args The method parameters
     * @param keywordArgs Mapping of parameter name to value 
     * @throws Exception if invocation fails, or the target throws
     */
    public static void invokeWithKeywords(IConfiguration config, String method, Object[] args,
            Map<String, Object> keywordArgs) throws Exception
    {
        doInvoke(config, method, args, keywordArgs);
    }
    
    /**
     * Invoke a method with one or more parameters
     * @param type Class of return value
     * @param conn DTSL connection
     * @param method The method to invoke
     * @param args The method parameters
     * @return The methods return value, converted to the given class
     * @throws Exception if invocation fails, or the target throws
     */
    public static <T> T invoke(Class<T> type, IConnection conn, String method, Object... args) throws Exception {
        return invoke(type, conn.getConfiguration(), method, args);
    }

    /**
     * Invoke a method with one or more parameters
     * @param type Class of return value
     * @param conn DTSL connection
     * @param method The method to invoke
     * @param args The method parameters
     * @param keywordArgs Mapping of parameter name to value 
     * @return The methods return value, converted to the given class
     * @throws Exception if invocation fails, or the target throws
     */
    public static <T> T invokeWithKeywords(Class<T> type, IConnection conn, String method,
            Object[] args, Map<String, Object> keywordArgs) throws Exception {
        return invokeWithKeywords(type, conn.getConfiguration(), method, args, keywordArgs);
    }
    
    /**
     * Invoke a method with one or more parameters
     * @param type Class of return value
     * @param config DTSL configuration
     * @param method The method to invoke
     * @param args The method parameters
     * @return The methods return value, converted to the given class
     * @throws Exception if invocation fails, or the target throws
     */
    public static <T> T invoke(Class<T> type, IConfiguration config, String method, Object... args) throws Exception
    {
        PyObject res = doInvoke(config, method, args);
        // The conversion to type is left entirely to Py.tojava.
        return Py.tojava(res, type);
    }

    /**
     * Invoke a method with one or more parameters
     * @param type Class of return value
     * @param config DTSL configuration
     * @param method The method to invoke
     * @param args The method parameters
     * @param keywordArgs Mapping of parameter name to value 
     * @return The methods return value, converted to the given class
     * @throws Exception if invocation fails, or the target throws
     */
    public static <T> T invokeWithKeywords(Class<T> type, IConfiguration config, String method,
            Object[] args, Map<String, Object> keywordArgs) throws Exception
    {
        PyObject res = doInvoke(config, method, args, keywordArgs);
        return Py.tojava(res, type);
    }

    private static PyObject doInvoke(IConfiguration config, String method, Object[] args) throws Exception
    {
        PyObject inst = getPyInstance(config, method);
        // Positional arguments are converted to Python objects one by one, in order.
        PyObject[] pyArgs = Py.javas2pys(args);
        return inst.invoke(method, pyArgs);
    }

    private static PyObject doInvoke(IConfiguration config, String method,
            Object[] args, Map<String, Object> keywordArgs) throws Exception
    {
        PyObject inst = getPyInstance(config, method);

        // Jython takes keyword values as the last entries of the argument array, with names
        // matching those trailing entries. Example: args [a], keywords {x=1, y=2} gives pyArgs [a,
        // 1, 2] and names [x, y]. Neither args nor keywordArgs may be null; an empty map makes
        // this a plain positional call.
        PyObject[] pyArgs = new PyObject[args.length + keywordArgs.size()];
        String[] kwArgNames = new String[keywordArgs.size()];

        // Non-KW args
        System.arraycopy(Py.javas2pys(args), 0, pyArgs, 0, args.length);

        // KW args
        int argIndex = args.length;
        int kwIndex = 0;
        // Map iteration order sets the keyword order, which does not matter because Python binds
        // keywords by name; value and name are written in the same pass so they stay aligned.
        for (Map.Entry<String,Object> e : keywordArgs.entrySet()) {
            pyArgs[argIndex++] = Py.java2py(e.getValue());
            kwArgNames[kwIndex++] = e.getKey();
        }
        
        return inst.invoke(method, pyArgs, kwArgNames);
    }

    /**
     * The Python instance comes from a public no-argument _getPyInstance on the configuration's
     * runtime class; a configuration without it fails with NoSuchMethodException, and an exception
     * inside it arrives wrapped in InvocationTargetException.
     */
    private static PyObject getPyInstance(IConfiguration config, String member) throws SecurityException,
                                                                               NoSuchMethodException,
                                                                               IllegalArgumentException,
                                                                               IllegalAccessException,
                                                                               InvocationTargetException
    {
    	Method getPyInstance = config.getClass().getMethod("_getPyInstance");
    	// A return value that is not a PyObject fails here with ClassCastException.
    	PyObject pyInst = (PyObject)getPyInstance.invoke(config);
        return pyInst;
    }
}

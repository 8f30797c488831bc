package com.belbelio.debug.flashprogrammer;

import com.belbelio.jython.JythonInterpreterFactory;

import java.io.File;

import org.python.core.Py;
import org.python.core.PyBaseException;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySyntaxError;
import org.python.core.PyTraceback;
import org.python.core.PyTuple;
import org.python.core.PyType;
import org.python.util.PythonInterpreter;

/**
 * Utility class for invoking Jython
 */
public class JythonRunner {
    
    private PythonInterpreter mInterpreter;
    private File mScript;
    
    
    /**
     * Scripts loaded by execfile stay in this interpreter, so later invoke calls see their
     * functions.
     */
    public JythonRunner() {
        mInterpreter = JythonInterpreterFactory.getInterpreter();
    }


    /**
     * Load a script into the interpreter
     * 
     * @param scriptPath
     *          the full path to the script to load
     * @throws FlashProgrammerException if the script could not be loaded.
     */
    public JythonRunner(String scriptPath) throws FlashProgrammerException {
        this();
        execfile(scriptPath);
    }

    
    /**
     * Load a script into the interpreter
     * @param script the script to load
     * @throws FlashProgrammerException if the script could not be loaded.
     */
    public JythonRunner(File script) throws FlashProgrammerException {
        this();
        execfile(script);
    }

    
    /**
     * Load a script into the interpreter
     * @param scriptPath the full path to the script to load
     * @throws FlashProgrammerException if the script could not be loaded.
     */
    public void execfile(String scriptPath) throws FlashProgrammerException {
        execfile(new File(scriptPath));
    }
    
    
    /**
     * Load a script into the interpreter
     * @param script the script to load
     * @throws FlashProgrammerException if the script could not be loaded.
     */
    public void execfile(File script) throws FlashProgrammerException {

        // Recorded before the checks, so even a failed load changes the path used in later invoke
        // error messages; invoke needs a prior execfile because its error paths read this field.
        mScript = script;
        
        // simple checks on the file before we run it
        if (!mScript.isFile()) {
            throw new FlashProgrammerException(Messages.SCRIPT_NOT_FILE.format(mScript.getAbsolutePath()));
        }
        else if (!mScript.canRead()) {
            throw new FlashProgrammerException(Messages.SCRIPT_NOT_READABLE.format(mScript.getAbsolutePath()));
        } 
        else {
            // Made absolute so __file__ is a full path and a bare name such as "a.py" still has a
            // parent directory.
            if (!mScript.isAbsolute()) {
                mScript = mScript.getAbsoluteFile();
            }
            String scriptPath = mScript.getAbsolutePath();
        
            try {
                File scriptDir = mScript.getParentFile(); 
                if (scriptDir != null) {
                    // Lets the script import modules beside it. Each load appends again, so
                    // loading from one directory twice leaves a duplicate path entry.
                    addPath(scriptDir);
                }
                
                if (scriptDir != null) {
                    // Relative file opens inside the script resolve against its directory; the
                    // change persists for every later call on this interpreter.
                    mInterpreter.getSystemState().setCurrentWorkingDir(scriptDir.getAbsolutePath());
                }
            
                // Set before execution so the script can locate itself.
                mInterpreter.set("__file__", scriptPath); //$NON-NLS-1$
                mInterpreter.execfile(scriptPath);
            } 
            catch (PySyntaxError e) 
            {
                // Must stay ahead of the PyException catch, its superclass; a syntax error carries
                // a tuple that needs its own decoding.
                throw wrapPythonSyntaxError(e, scriptPath);
            }
            catch (PyException e) 
            {
                throw wrapPythonException(e, scriptPath);
            }
        }
    }
    
    
    /**
     * Add a new path to the jython interpreter's environment
     * @param path the path to add
     */
    public void addPath(File path) {
        addPath(path.getAbsolutePath());
    }
    
    
    /**
     * Add a new path to the jython interpreter's environment
     * @param path the path to add
     */
    public void addPath(String path) {
        mInterpreter.getSystemState().path.append(new PyString(path));
    }
    
    
    /**
     * Call a function that takes no arguments and return its result
     * @param method the name of the function
     * @throws FlashProgrammerException 
     */
    public PyObject invoke(String method) throws FlashProgrammerException {
        try {
            // An unknown name yields null rather than an exception; only existence is checked, not
            // whether the object is callable.
            PyObject function = mInterpreter.get(method);
            if (function == null) {
                throw new FlashProgrammerException(Messages.NO_SUCH_METHOD.format(mScript.getAbsolutePath(), method));
            } else {
                return function.__call__();
            }
        }
        catch (PyException e) {
            throw wrapPythonException(e, mScript.getAbsolutePath());
        }
    }

    
    /**
     * Call a function with the specified arguments and return its result
     * @param method the name of the function
     * @param args the arguments to pass to the function
     * @throws FlashProgrammerException 
     */
    public PyObject invoke(String method, Object... args) throws FlashProgrammerException {
        try {
            // Arguments go through Py.javas2pys, so Java values arrive as Python objects.
            PyObject[] pyArgs = Py.javas2pys(args);
            PyObject function = mInterpreter.get(method);
            if (function == null) {
                throw new FlashProgrammerException(Messages.NO_SUCH_METHOD.format(mScript.getAbsolutePath(), method));
            } else {
                return function.__call__(pyArgs);
            }
        }
        catch (PyException e) {
            throw wrapPythonException(e, mScript.getAbsolutePath());
        }
    }
    
    
    /**
     * Call a function with the specified arguments and expect a return value
     * @param type the type of value to return
     * @param method the name of the function
     * @param args the arguments to pass to the function
     * @throws FlashProgrammerException 
     */
    public <T> T invoke(Class<T> type, String method, Object...args) throws FlashProgrammerException {
            
        try {
            // The inner invoke wraps its own Python errors; this catch covers Py.tojava failing to
            // convert the result to the requested type.
            PyObject pyRes = invoke(method, args);

            return Py.tojava(pyRes, type);
        }
        catch (PyException e) {
            throw wrapPythonException(e, mScript.getAbsolutePath());
        }
    }
    
    
    private static FlashProgrammerException wrapPythonSyntaxError(PySyntaxError e, String scriptPath) {
        
        // A syntax error comes with a tuple of values instead of the normal string
        String msg = "";
        // Fallbacks when the tuple lacks parts: the script path, line 0 and an empty message. The
        // expected value shape is (msg, (filename, lineno, ...)).
        String file = scriptPath;
        int line = 0;
        
        if (e.value instanceof PyTuple) 
        {
            PyTuple val = (PyTuple)e.value;
            if (val.get(0) instanceof String) 
            {
                msg = (String)val.get(0);
            }
            
            if (val.get(1) instanceof PyTuple) 
            {
                PyTuple info = (PyTuple)val.get(1);
                if (info.get(0) instanceof String) 
                {
                    file = (String)info.get(0);
                }
                
                if (info.get(1) instanceof Integer) 
                {
                    line = (Integer)info.get(1);
                }
            }
        }
        
        return new FlashProgrammerException(Messages.SCRIPT_SYNTAX_ERROR.format(file, line, msg), e);
    }
    
    
    /**
     * Wraps a PyException in a FlashProgrammerException indicating the class of the exception
     * that was thrown and the file and line number of the event.
     * @param e the jython exception to be wrapped
     * @return a FlashProgrammerException wrapping the provided jython exception
     */
    public static FlashProgrammerException wrapPythonException(PyException e) {
        return wrapPythonException(e, null);
    }
    
    
    /**
     * Wraps a PyException in a FlashProgrammerException indicating the class of the exception
     * that was thrown and the file and line number of the event.
     * @param e the jython exception to be wrapped
     * @param scriptPath the (optional) path to the script that should be used if no traceback was available
     * @return a FlashProgrammerException wrapping the provided jython exception
     */
    public static FlashProgrammerException wrapPythonException(PyException e, String scriptPath) {
        StringBuilder message = new StringBuilder();
        String originalClass = null;
        
        // extracts two pieces of information from the exception
        // - message that describes the problem
        // - the original class of the PyException (not the wrapper)
        if (PyException.isExceptionClass(e.type))
        {
            PyType exceptionType = (PyType)e.type;
            originalClass = exceptionType.getName();

            // Simple case when a python exception message is available
            if (e.value instanceof PyBaseException)
            {
                PyBaseException exceptionVal = (PyBaseException)e.value;
                message.append(exceptionVal.getMessage().toString());
            }
            else
            {
                // Anything else requires string parsing from the value
                String msg = getMessage(e.value.toString());
                if (msg != null) {
                    message.append(msg);
                }
                
                if (originalClass == null) {
                    originalClass = getClass(e.value.toString());
                }
            }
        }
        else
        {
            // A non-class exception type is reported by its text alone, and originalClass stays
            // null.
            message.append(e.type.toString());
        }
        
        // extract the last script file and line number
        String file = scriptPath; 
        Object lineNo = "<Unknown>";
        // Walks to the last traceback entry, the innermost frame where the error was raised; with
        // no traceback the file stays scriptPath and the line "<Unknown>".
        for (PyTraceback tb = e.traceback; tb != null; tb = (PyTraceback) tb.tb_next)
        {
            lineNo = tb.tb_lineno;
            file = tb.tb_frame.f_code.co_filename;
        }
        
        // the wrapped message is used to describe the location of this message  
        return new FlashProgrammerException(Messages.GENERIC_EXCEPTION.format(message.toString()),
                                     new FlashProgrammerException(Messages.SCRIPT_RUNTIME_ERROR.format(file, lineNo, originalClass), e));
    }
    
    
    /**
     * Extracts a message from Jython in a possibly safe manner
     * Response should be in form:
     * &lt;java_class_name&gt;: message
     * 
     * @param msg the original message
     * @return the message portion
     */
    private static String getMessage(String msg) {
        return splitMessage(msg)[1];
    }
    
    
    /**
     * Extracts the class from the message returned by Jython in a possibly safe manner.
     * Response should be of the form:
     * &lt;java_class_name&gt;: message
     * 
     * @param msg the original message
     * @return the class_name portion of the message, or NULL if not present.
     */
    private static String getClass(String msg) {
        return splitMessage(msg)[0];
    }
    
        
    /**
     * Splits a string message by ':' character into a prefix and suffix.
     * Response of original expected in form:
     * &lt;java_class_name&gt;: message
     * 
     * @param original the original message
     * @return the prefix and suffix of the message; the prefix is NULL if not present.
     */
    private static String[] splitMessage(String original) {
        
        int cIdx = -1;
        if (original != null) {
            cIdx = original.indexOf(':');
        }
        
        String prefix = null;
        String suffix = null;
        
        // At least two characters must precede the colon, so a drive letter is not taken as a
        // class: "C:\x" stays whole, while "java.io.IOException: bad: x" splits into
        // "java.io.IOException" and "bad: x".
        if (cIdx > 1)
        {
            prefix = original.split(":")[0].trim(); // let Java split on the first occurrence of ':' chars (even if part of the message) //$NON-NLS-1$
            if (original.length() > cIdx) {
                suffix = original.substring(cIdx + 1).trim();
            }
        } else {
            // No usable colon: the whole text is the message and the prefix is null; null input
            // gives a null message, which wrapPythonException skips.
            suffix = original;
        }
        return new String[] { prefix, suffix };
    }
    
}

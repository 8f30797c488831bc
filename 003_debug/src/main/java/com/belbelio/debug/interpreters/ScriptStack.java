package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.logging.Context;
import com.belbelio.debug.logging.ILogContext;

import java.io.File;
import java.util.Stack;

/**
 * Represents a stack of scripts being managed by the interpreter.
 */
public class ScriptStack implements IScriptStack
{
    /**
     * Structure to represent a script on the stack.
     */
    public static class ScriptEntry
    {
        /** Reference to the script. */
        private final IScript script;
        /** The current line of the script. */
        private int lineNumber;
        
        /**
         * Constructor.
         * @param script the script
         * @param lineNumber the initial line number
         */
        ScriptEntry(final IScript script, final int lineNumber)
        {
            this.script = script;
            this.lineNumber = lineNumber;
        }
        
        /**
         * @return script
         */
        public IScript getScript()
        {
            return script;
        }

		/**
		 * @param lineNumber the lineNumber to set
		 */
		public void setLineNumber(int lineNumber)
		{
			this.lineNumber = lineNumber;
		}
		
        /**
         * @return lineNumber
         */
        public int getLineNumber()
        {
            return lineNumber;
        }        
    }

    /** The actual stack. */
    private Stack<ScriptEntry> stack = new Stack<ScriptEntry>();
    /** The environment used for symbols when no script is bound. */
    private IScriptEnvironment baseEnv = new ScriptEnvironment();
    /** The current script. */    
    private ScriptEntry currentScript = null;
    
    public ScriptStack()
    {
    }
    
    /**
     * Push a script onto the stack.
     * @param script the script to push.
     */
    public void push(final IScript script)
    {
    	// Entries start at line 1, matching the 1-based numbering of Script.getLine.
    	currentScript = new ScriptEntry(script, 1);
        stack.push(currentScript);           
    }  
    
    /**
     * Pop the current script from the stack.
     * @exception DebugException if the current script cannot be popped
     */
    public void pop() throws DebugException
    {
    	// Stack.pop throws the unchecked EmptyStackException on an empty stack, not
    	// DebugException.
    	final ScriptEntry oldScript = stack.pop();
    	
		if (oldScript != null)
		{
			// Erases the popped script's variables before the calling script becomes current
			// again.
			oldScript.getScript().getEnivronment().tearDown();
		}
		
    	if (stack.isEmpty())
    	{    		
    		currentScript = null;
    	}
    	else
    	{
    		// The calling script resumes at the line number it had when the nested script was
    		// pushed.
    		currentScript = stack.peek();
    	}
    }
    
    /**
     * Increment the line counter for the current script.
     */
    @Override
    public void incrementLine()
    {
        // With no current script there is nothing to count, so the call does nothing.
        if (currentScript != null)
        {
            currentScript.setLineNumber(currentScript.getLineNumber() + 1);
        }
    }
    
    @Override
    public ILogContext getContext()
    {
        Context context = null;
        
        if (!stack.isEmpty())
        {
        	// Stack iterates from the bottom, so the first location is the outermost script and
        	// later ones are nested scripts.
        	for (final ScriptEntry script : stack)
        	{
	        	String line;
				
				try
				{
					// A line number one past the last line (end of file) throws. It is reported
					// with no line text.
					line = script.script.getLine(script.lineNumber);
				}
				catch (IndexOutOfBoundsException e)
				{
					// can occur when we hit EOF
					line = null;
				}
	            
	            final File file = script.script.getFile();
	            
	            // Scripts built from a list of lines have no file and are left out. The result is
	            // null if no script on the stack has a file.
	            if (file != null)
	            {
		            if (context == null)
		            {
		                context = new Context(file, script.lineNumber, line);
		            }
		            else
		            {
		                context.addLocation(file, script.lineNumber, line);
		            }
	            }
        	}
        }
        
        return context;
    }

    @Override
    public boolean isEmpty()
    {
        return stack.isEmpty();
    }

    /**
     * Check whether a script for the given file is on the stack.
     * @param file the script file
     * @return true if a script for the file is on the stack
     */
    public boolean hasScript(final File file)
    {
    	if (file == null)
    	{
    		return false;
    	}
    	
    	for (final ScriptEntry script : stack)
    	{
    		// File.equals compares path names as given, so two different paths to the same file do
    		// not match.
    		if (file.equals(script.script.getFile()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * @return the currentScript
     */
    public IScript getCurrentScript()
    {    	
    	if (currentScript == null)
    	{
    		return null;
    	}
    	
        return currentScript.getScript(); 
    }
    
    @Override
    public IScriptEnvironment getCurrentEnvironment()
    {
    	if (currentScript == null)
    	{
    	    // Symbols created with no script bound live here. This environment is never torn down
    	    // by pop.
    	    return baseEnv;
    	}
    	
    	return currentScript.getScript().getEnivronment();
    }
}

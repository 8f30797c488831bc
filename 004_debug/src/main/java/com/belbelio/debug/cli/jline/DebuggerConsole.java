package com.belbelio.debug.cli.jline;

import com.belbelio.debug.cli.ProgressObserver;
import com.belbelio.debug.core.cli.NullOutputStream;

import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import jline.console.ConsoleReader;
import jline.internal.Log;

/**
 * <h1>Console</h1>
 * <p>
 * Debug Console class that handles all input and output from user.
 * Implemented as a singleton.
 * <p>
 */
public class DebuggerConsole
{
    // singleton
    private static volatile DebuggerConsole me = null;

    /**
     * Kept so destroyConsole can restore the streams replaced by System.setOut and System.setErr.
     */
    private static PrintStream stdOut = System.out;

    public static final PrintStream stdErr = System.err;

    private final Reader in;

    private final PrintStream out;

    /**
     * Null when the JLine reader could not be created; the constructor then falls back to plain
     * streams.
     */
    private final ConsoleReader console = getJLineConsole();

    private final ConsoleOutputStream consoleOutput;

    private final boolean hasReadlineSupport;

    private final ProgressObserver.IProgressIndicator progressIndicator;

    @SuppressWarnings("unused")
    private boolean hasError;

    private static ConsoleReader getJLineConsole()
    {
        ConsoleReader result = null;
        try
        {
            FileInputStream reader = new FileInputStream(FileDescriptor.in);
            result = new ConsoleReader(reader, System.out);
            // Turn off all echoing
            result.setEchoCharacter(new Character('\0'));
            result.setBellEnabled(false);
        }
        catch (IOException e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Creates the console.
     */
    public DebuggerConsole()
    {
        // Line editing is used only with an interactive console, a created JLine reader and a
        // terminal JLine supports.
        hasReadlineSupport = System.console() != null && console != null && console.getTerminal().isSupported();

        if (hasReadlineSupport)
        {
            // This instance is the shared lock, so console output, progress output and the
            // synchronized methods here use one monitor.
            consoleOutput = new ConsoleOutputStream(console, this);
            // Autoflush makes every println flush, which redraws the prompt line.
            out = new PrintStream(consoleOutput, true);
            in = new Reader()
            {
                @Override
                public String readLine() throws IOException
                {
                    return console.readLine();
                }
            };

            // Both standard streams go through the console stream so any output keeps the prompt
            // and typed text intact.
            System.setOut(out);
            System.setErr(out);
            // Discard JLine's own log messages so they do not mix with console output.
            Log.setOutput(new PrintStream(new NullOutputStream()));

            progressIndicator = new JLineProgressIndicator(console, this);
        }
        else
        {
            consoleOutput = null;
            out = System.out;
            in = new Reader()
            {
                BufferedReader bufferedReader = new BufferedReader(new java.io.InputStreamReader(System.in));

                @Override
                public String readLine()
                                throws IOException
                {
                    return bufferedReader.readLine();
                }
            };

            progressIndicator = new BasicProgressIndicator(out, this);
        }
    }

    /**
     * Init the console on first use.
     * @return the instance of this class
     */
    public static DebuggerConsole initConsole()
    {
        // Double-checked locking; this relies on me being volatile.
        if (me == null)
        {
            synchronized (DebuggerConsole.class)
            {
                if (me == null)
                {
                    me = new DebuggerConsole();
                }
            }
        }
        return me;
    }

    /**
     * Return the console object, initialising it if needed.
     *
     * @return the instance of this class.
     */
    public static DebuggerConsole getConsole()
    {
        return initConsole();
    }

    /**
     * Destroy the console.
     */
    public static void destroyConsole()
    {
        // The next getConsole call builds a new instance.
        me = null;
        System.setOut(stdOut);
        System.setErr(stdErr);
    }

    /**
     * Sets the user identifier prompt.
     * @param prompt the value to use as the prompt.
     */
    private synchronized void setPrompt(String prompt)
    {
        if (prompt != null)
        {
            if (hasReadlineSupport)
                try
                {
                    console.print(prompt);
                }
                catch (IOException e)
                {
                }
            else
                System.out.print(prompt);
        }
        // Null without line editing. Passing null also stops the prompt being redrawn after
        // output.
        if (consoleOutput != null)
            consoleOutput.setPrompt(prompt);
    }

    /**
     * Check if an error has been reported. Non-blocking.
     *
     * @return the stored error state combined with the output stream's error state
     */
    public synchronized boolean checkError()
    {
        return hasError | out.checkError();
    }

    /**
     * Prints a string to this console, followed by a platform-specific
     * line-ending.
     *
     * @param line the String to be printed on the console.
     */
    public void println(String line)
    {
        out.println(line);
    }

    /**
     * Prints a platform-specific line-ending to this console.
     */
    public void println()
    {
        out.println();
    }

    /**
     * Reading a line from the console with a prompt. Waits until user has input a line.
     * @param prompt the prompt to be displayed
     * @return a String of input.
     */
    public String readLine(String prompt)
                    throws IOException
    {
        // The prompt is cleared after the read so output arriving between reads does not redraw a
        // stale prompt.
        setPrompt(prompt);
        String line = in.readLine();
        setPrompt(null);
        // Null marks end of input; end the prompt line.
        if (line == null)
            println();
        return line;
    }

    /**
     * Adds a new action triggered by a key on the console.
     *
     * @param keys The key to trigger the action
     * @param action the action to be triggered
     */
    public void addConsoleTriggeredAction(char keys, ActionListener action)
    {
        console.addTriggeredAction(keys, action);
    }

    /**
     * Enables/disables commands history.
     * @param state true to enable, false disables
     */
    public void setConsoleHistoryEnabled(boolean state)
    {
        console.setHistoryEnabled(state);
    }

    /**
     * Gets the progress indicator for use in this console context.
     *
     * @return the progress indicator.
     */
    public ProgressObserver.IProgressIndicator getProgressIndicator()
    {
        return progressIndicator;
    }

    /**
     * Hides whether input comes from JLine or from a buffered System.in.
     */
    private interface Reader
    {
        /**
         * Reads a line from the input.
         *
         * @return the String of user's input without the end-of-line sequence.
         * @throws IOException if some IO error occurs
         */
        String readLine() throws IOException;
    }
}

package com.belbelio.debug.cli.jline;

import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.OutputStream;

import jline.console.ConsoleReader;

/**
 * OutputStream for console output.
 */
public class ConsoleOutputStream extends OutputStream
{
    private final StringBuilder buffer = new StringBuilder();

    private final ConsoleReader console;

    private final Object lock;

    private String prompt;

    private boolean bufferRequiresFlushing;

    private boolean appendToPreviousLine;

    private boolean seenLineSeparator = true;

    /**
     * Creates a new console stream.
     *
     * @param console the console into which to output data
     * @param lock the object to use as a lock
     */
    public ConsoleOutputStream(ConsoleReader console, Object lock)
    {
        super();
        this.console = console;
        this.lock = lock;
    }

    /**
     * Sets the prompt that is redrawn after output has been written.
     * @param prompt the value to use as the prompt.
     */
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    @Override
    public void flush() throws IOException
    {
        synchronized (lock)
        {
            if (!bufferRequiresFlushing)
            {
                return;
            }

            bufferRequiresFlushing = false;
            // The previous flush already ended the partial line with a separator, so a lone
            // separator arriving next is dropped instead of producing a blank line.
            if (!seenLineSeparator && bufferOnlyContainsLineSeparator())
            {
                buffer.delete(0, buffer.length());
                seenLineSeparator = true;
                return;
            }

            // Save the typed text and cursor position so the prompt line can be redrawn after the
            // output.
            String typed = console.getCursorBuffer().toString();
            int pos = console.getCursorBuffer().cursor; // save position
            int width = console.getTerminal().getWidth();
            // clears the buffer - erases typed and 'makes space' for the buffer to be emptied
            console.getCursorBuffer().clear();

            StringBuilder toPrint = new StringBuilder(buffer);
            int lsPos = toPrint.indexOf(Platform.LS);

            if (!Platform.LS.equals("\n") && lsPos < 0) // platform separator is not \n but output may use \n
            {
                // output may have been written with \n rather than the platform
                // line separator, so look for \n if the platform one isn't found.
                lsPos = toPrint.indexOf("\n");
            }

            int promptLength = prompt != null ? prompt.length() : 0;
            int insertion = lsPos >= 0 ? lsPos : toPrint.length();
            int lastLineLength = lsPos >= 0 ? lsPos : (insertion % width);
            // Pad with spaces so the output covers the old prompt and typed text. For example,
            // prompt "> ", typed "ab" and buffer "hi\n" give 2 + 2 - 2 = 2 spaces before the
            // newline. A negative count adds nothing.
            int toErase = lsPos < 0 && lastLineLength <= 0 ? 0 : promptLength + typed.length() - lastLineLength;
            for (int i = 0; i < toErase; i++)
            {
                toPrint.insert(insertion, ' ');
            }
            // move up a line
            if (appendToPreviousLine)
            {
                // Pop up to previous line to continue the partial output written there.
                console.print("\u001b[A"); // ANSI: cursor up one line
                appendToPreviousLine = false;
            }
            // erase current line
            console.print("\r");
            // print logging output

            console.print(toPrint);

            // End the partial line unless it exactly fills whole terminal rows.
            if (lsPos < 0 && ((toPrint.length() % width) != 0))
            {
                console.print(Platform.LS);
            }

            // redraw the prompt line
            if (prompt != null)
                console.print(prompt);
            console.putString(typed);
            console.setCursorPosition(pos);
            console.flush();

            if (lsPos < 0)
            {
                // Keep only the last unfinished row. For example, width 80 and 170 buffered chars
                // leave 10, which the next flush reprints one row up along with the new text.
                while (buffer.length() >= width)
                    buffer.delete(0, width);
                if (buffer.length() > 0)
                    appendToPreviousLine = true;
                seenLineSeparator = false;
            }
            else
            {
                buffer.delete(0, buffer.length());
                seenLineSeparator = true;
            }
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        synchronized (lock)
        {
            char c = (char) b;
            buffer.append(c);
            bufferRequiresFlushing = true;

            if (c == '\n')
            {
                flush();
            }
        }
    }

    private boolean bufferOnlyContainsLineSeparator()
    {
        if (buffer.length() <= Platform.LS.length() && (buffer.toString().equals(Platform.LS) || buffer.toString().equals("\n")))
        {
            return true;
        }

        return false;
    }
}

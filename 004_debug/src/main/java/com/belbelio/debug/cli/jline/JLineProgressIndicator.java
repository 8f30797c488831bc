/*
 * Draws progress bars inside the JLine cursor buffer, so they sit on the input line and stay in
 * step with what the console holds. Each task owns one terminal-width row, starting at its offset
 * in that buffer. start pads any existing buffer text out to the next row boundary and writes the
 * title and bar there. update overwrites from the end of the shown title, trading title and
 * message characters for width. finish deletes the row and shifts later tasks' offsets up one row.
 * Every method holds the shared lock, and the Task fields carry state between calls.
 */
package com.belbelio.debug.cli.jline;

import com.belbelio.debug.cli.ProgressObserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.CursorBuffer;

/**
 * The JLine implementation of {@link ProgressObserver.IProgressIndicator}.
 *
 */
public class JLineProgressIndicator implements ProgressObserver.IProgressIndicator
{
    private final ConsoleReader console;

    private final Object lock;

    /**
     * Task state keyed by the id from nextId; start adds entries and finish removes them.
     */
    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();

    private int nextId;

    /**
     * Constructor.
     *
     * @param console Debugger console.
     * @param lock the object to use as a lock
     */
    public JLineProgressIndicator(ConsoleReader console, Object lock)
    {
        this.console = console;
        this.lock = lock;
    }

    @Override
    public int start(String title, boolean indeterminate)
    {
        synchronized (lock)
        {
            int id = nextId++;
            Task task = new Task(title);
            tasks.put(id, task);
            int width = console.getTerminal().getWidth();

            try
            {
                StringBuilder buffer = new StringBuilder();
                int length = console.getCursorBuffer().length();
                if (length > 0)
                {
                    // Pads the current buffer to a row boundary so the bar starts on its own row,
                    // e.g. width 80 and length 30 give fill 50 and offset 80; length 100 gives
                    // fill 60 and offset 160.
                    int fill = width - (length % width);
                    for (int i = 0; i < fill; ++i)
                    {
                        buffer.append(' ');
                    }

                    task.offset = length + fill;
                }

                task.indeterminate = indeterminate;
                String bar = indeterminate ? createIndeterminateProgress(task) : createProgressBar(0);
                // Two columns are kept back beside the bar; at width 80 a 0% bar is 16 characters,
                // leaving 62 for the title, which is cut to fit.
                int space = width - (bar.length() + 2);
                task.title_len = space > title.length() ? title.length() : space;
                buffer.append(title, 0, task.title_len);
                buffer.append(' ');
                buffer.append(bar);

                // Writes at the end of the existing buffer text, so the padding plus title and bar
                // are appended to what the console holds.
                console.setCursorPosition(length);
                console.putString(buffer.toString());
            }
            catch (IOException ex)
            {
                // ignore, progress not essential.
            }

            return id;
        }
    }

    @Override
    public void update(int id, int percentage, String message)
    {
        synchronized (lock)
        {

            Task task = tasks.get(id);
            // Determinate tasks redraw only when the percentage rises; indeterminate ones redraw
            // on every call so the animation advances.
            if (!task.indeterminate && (percentage <= task.previousPercentage))
            {
                return;
            }

            int width = console.getTerminal().getWidth();

            // set extra as message that includes separator if there is one.
            String extra = ((message != null) && !message.isEmpty()) ? (new StringBuilder(" ").append(message)).toString() : "";

            String bar;
            if (task.indeterminate)
            {
                bar = createIndeterminateProgress(task);
            }
            else
            {
                bar = createProgressBar(percentage);
            }

            String title = "";

            // Columns for the shown title, the message with its leading space, the bar and two
            // more, compared against the terminal width.
            int needed = task.title_len + extra.length() + bar.length() + 2;
            if (needed > width)
            {
                // Not enough space, so remove title characters or message if necessary.
                int available = width - (bar.length() + 2);
                // Over width, the space beside the bar is split evenly, e.g. width 80 with a
                // 16-character bar gives available 62, 31 for the title and 31 for the message.
                int titleAvailable = available / 2;
                int messageAvailable = available - titleAvailable;

                if (task.title_len <= titleAvailable)
                {
                    // already within space so can just remove from message
                    extra = extra.substring(0, available - task.title_len);
                }
                else
                {
                    // trim to space available
                    if (extra.length() <= messageAvailable)
                    {
                        // Shrinking title_len moves the write start back, since the cursor is
                        // placed at offset plus title_len, so the bar then overwrites the title's
                        // tail.
                        task.title_len = available - extra.length();
                    }
                    else
                    {
                        task.title_len = titleAvailable;
                        extra = extra.substring(0, messageAvailable);
                    }
                }
            }
            else
            {
                // We have more space to include more of the task title.
                int extraSpace = width - needed;
                // Spare width is used to show more of a title that start cut short; the extra
                // characters are written before the bar.
                if ((extraSpace > 0) && (task.title_len < task.title.length()))
                {
                    int end = task.title_len + extraSpace;
                    if (end > task.title.length())
                    {
                        end = task.title.length();
                    }

                    title = task.title.substring(task.title_len, end);
                }
            }

            String update = String.format("%s %s%s", title, bar, extra);

            int offset = task.offset;
            CursorBuffer buffer = console.getCursorBuffer();

            try
            {
                // Moves the cursor to offset plus title_len, just past the shown title, where the
                // new text begins.
                console.moveCursor(-(console.getCursorBuffer().cursor - task.title_len) + offset);
                // The cursor buffer is edited to match what is printed, so the console's record of
                // the line agrees with the screen.
                buffer.buffer.replace(buffer.cursor, buffer.cursor + update.length(), update);
                buffer.cursor += update.length();

                print(update);

                // If the new message is shorter than the previous one, its leftover characters
                // must be removed from both buffer and screen.
                int clear = task.previousMessage.length() - (message == null ? 0 : message.length());
                if (clear > 0)
                {
                    // When the leftover reaches the buffer end it is deleted; otherwise it is
                    // overwritten with spaces so text after it keeps its position.
                    if (clear + buffer.cursor >= buffer.length())
                    {

                        // end of line so just delete
                        buffer.buffer.delete(buffer.cursor, buffer.cursor + clear);
                    }
                    else // more to output so just clear
                    {
                        char[] fill = new char[clear];
                        Arrays.fill(fill, ' ');
                        buffer.buffer.replace(buffer.cursor, buffer.cursor + fill.length, new String(fill));
                    }

                    // Clears the stale message tail on screen.
                    console.print("\u001b[K"); // ANSI: erase to the end of the line
                }
            }
            catch (IOException ex)
            {
                // ignore, progress not essential.
            }

            task.previousPercentage = percentage;
            task.previousMessage = (message == null) ? "" : message;
            // Title characters added in this call are now drawn, so the next call writes after
            // them.
            task.title_len += title.length();
        }
    }

    @Override
    public void finish(int id)
    {
        synchronized (lock)
        {
            Task progress = tasks.remove(id);
            try
            {
                // Moves to the start of this task's row and wipes the screen from there down
                // before redrawing.
                console.setCursorPosition(progress.offset);
                console.print("\u001b[J"); // ANSI: erase to the end of the screen

                int width = console.getTerminal().getWidth();
                CursorBuffer buffer = console.getCursorBuffer();

                // remove the progress line from the buffer
                buffer.buffer.delete(progress.offset, progress.offset + width);
                buffer.cursor = console.getCursorBuffer().length();
                if (buffer.cursor == width)
                {
                    // With exactly one row left, walks back over trailing spaces (such as the
                    // padding start added) and truncates the buffer there.
                    while (buffer.current() == ' ')
                    {
                        buffer.cursor--;
                    }
                    buffer.buffer.setLength(console.getCursorBuffer().cursor);
                }

                // Anything that followed the removed row is reprinted so it moves up into the
                // freed space.
                if (buffer.buffer.length() > 0 && progress.offset < buffer.buffer.length())
                {
                    print(buffer.buffer.subSequence(progress.offset, buffer.buffer.length()));
                }
            }
            catch (IOException ex)
            {
                // ignore, progress not essential.
            }

            // shift the remaining tasks that were below the removed line
            for (Task task : tasks.values())
            {
                // One row was removed, so tasks starting after it now begin one width earlier.
                task.offset = task.offset > progress.offset ? task.offset - console.getTerminal().getWidth() : task.offset;
            }
        }
    }

    /**
     * Flushes after each print so partial lines show at once.
     */
    private void print(CharSequence s) throws IOException
    {
        console.print(s);
        console.flush();
    }

    private String createProgressBar(int percentage)
    {
        int width = console.getTerminal().getWidth();
        final String bar;
        // At 45 columns or less the bar is only the bracketed percentage.
        if (width <= 45)
        {
            bar = "";
        }
        else
        {
            final int size;
            if ((width > 45) && (width < 80))
            {
                size = 20;
            }
            else if ((width >= 80) && (width < 110))
            {
                size = 10;
            }
            else
            {
                size = 5;
            }

            StringBuilder barb = new StringBuilder();

            // Body length is always 100/size: num '=' cells, a '>' below 100%, then spaces; e.g.
            // size 10 at 37% gives "===>" and 6 spaces, and at 100% ten '='.
            int num = percentage / size;
            for (int i = 0; i < num; ++i)
            {
                barb.append('=');
            }

            if (percentage < 100)
            {
                barb.append('>');
            }

            num = ((100 / size) - num);
            for (int i = 1; i < num; ++i)
            {
                barb.append(' ');
            }

            bar = barb.toString();
        }
        return String.format("[%s%3d%%]", bar, percentage); //$NON-NLS-1$
    }


    /**
     * Returns one of 18 frames in which the '=' bounces right and back, then advances nextPos so
     * successive calls animate.
     */
    private String createIndeterminateProgress(Task task)
    {
        String bar = "";
        switch (task.nextPos)
        {
            case 0:
                bar = "[=         ]"; //$NON-NLS-1$
                break;
            case 1:
                bar = "[ =        ]"; //$NON-NLS-1$
                break;
            case 2:
                bar = "[  =       ]"; //$NON-NLS-1$
                break;
            case 3:
                bar = "[   =      ]"; //$NON-NLS-1$
                break;
            case 4:
                bar = "[    =     ]"; //$NON-NLS-1$
                break;
            case 5:
                bar = "[     =    ]"; //$NON-NLS-1$
                break;
            case 6:
                bar = "[      =   ]"; //$NON-NLS-1$
                break;
            case 7:
                bar = "[       =  ]"; //$NON-NLS-1$
                break;
            case 8:
                bar = "[        = ]"; //$NON-NLS-1$
                break;
            case 9:
                bar = "[         =]"; //$NON-NLS-1$
                break;
            case 10:
                bar = "[        = ]"; //$NON-NLS-1$
                break;
            case 11:
                bar = "[       =  ]"; //$NON-NLS-1$
                break;
            case 12:
                bar = "[      =   ]"; //$NON-NLS-1$
                break;
            case 13:
                bar = "[     =    ]"; //$NON-NLS-1$
                break;
            case 14:
                bar = "[    =     ]"; //$NON-NLS-1$
                break;
            case 15:
                bar = "[   =      ]"; //$NON-NLS-1$
                break;
            case 16:
                bar = "[  =       ]"; //$NON-NLS-1$
                break;
            case 17:
                bar = "[ =        ]"; //$NON-NLS-1$
                break;
        }
        if (task.nextPos == 17)
        {
            task.nextPos = 0;
        }
        else
        {
            task.nextPos++;
        }

        return bar;
    }

    /**
     * To keep track of progress.
     */
    private static class Task
    {
        public static final String NO_MESSAGE = "";  //$NON-NLS-1$

        /**
         * Index in the cursor buffer where this task's row begins.
         */
        public int offset;
        public String title;
        /**
         * Number of title characters currently drawn; update writes starting at offset plus this.
         */
        public int title_len;
        public int previousPercentage;
        /**
         * Last raw message, without the separating space, used to work out how much stale text to
         * clear.
         */
        public String previousMessage = NO_MESSAGE;
        public boolean indeterminate;
        /**
         * Next animation frame index, 0 to 17.
         */
        public int nextPos;

        public Task(String title)
        {
            this.title = title;
        }
    };
}

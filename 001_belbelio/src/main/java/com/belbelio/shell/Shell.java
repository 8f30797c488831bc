package com.belbelio.shell;

import com.belbelio.util.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command line run by the host's shell (/bin/sh -c, or cmd /c on Windows) in a working
 * directory.
 */
public class Shell
{
    private final File directory;

    private final String command;

    public Shell(final File directory, final String command)
    {
        this.directory = directory;
        this.command = command;
    }

    /**
     * Runs the command and waits for it to end. Its output and error output are copied to out and
     * err as they come.
     *
     * @param in the command's input, or null for none
     * @return the command's exit status
     * @throws ShellException if the command cannot be started or the wait is interrupted
     */
    public int executeAndWait(final OutputStream out, final OutputStream err, final InputStream in) throws ShellException
    {
        final ProcessBuilder builder = Platform.isWindows()
            ? new ProcessBuilder("cmd", "/c", command)
            : new ProcessBuilder("/bin/sh", "-c", command);
        builder.directory(directory);
        try
        {
            final Process process = builder.start();
            final Thread outCopier = copy(process.getInputStream(), out);
            final Thread errCopier = copy(process.getErrorStream(), err);
            if (in != null)
            {
                try (OutputStream stdin = process.getOutputStream())
                {
                    in.transferTo(stdin);
                }
            }
            else
            {
                process.getOutputStream().close();
            }
            final int status = process.waitFor();
            outCopier.join();
            errCopier.join();
            out.flush();
            err.flush();
            return status;
        }
        catch (IOException e)
        {
            throw new ShellException(command, e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ShellException(command, e);
        }
    }

    private static Thread copy(final InputStream from, final OutputStream to)
    {
        final Thread thread = new Thread(() -> {
            try
            {
                from.transferTo(to);
            }
            catch (IOException e)
            {
                // The command's output is lost once the receiver fails; the command still runs.
            }
        }, "shell output");
        thread.start();
        return thread;
    }
}

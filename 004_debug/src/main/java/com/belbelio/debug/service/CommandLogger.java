package com.belbelio.debug.service;

import com.belbelio.debug.logging.IConsole;
import com.belbelio.debug.logging.IConsoleMessage;
import com.belbelio.util.Platform;

import java.io.PrintStream;

/**
 * For logging messages sent to the debug service console.
 */
public class CommandLogger {
    private final IConsole console;

    /**
     * @param out The stream to receive log messages.
     */
    public CommandLogger(final PrintStream out) {
        // Adapts a plain stream to IConsole. Only INPUT messages reach the stream; other
        // categories are dropped, and close leaves the stream open.
        this.console = new IConsole() {
            @Override
            public void print(final IConsoleMessage message) {
                if (message.getCategory() == IConsoleMessage.Category.INPUT) {
                    out.print(message.getText());
                }
            }

            public void close() {
            }
        };
    }

    /**
     * @param console The console to receive log messages.
     */
    public CommandLogger(final IConsole console) {
        this.console = console;
    }

    /**
     * @param command The command string to log.
     */
    public void log(final String command) {
        console.print(new IConsoleMessage() {
            @Override
            public Category getCategory() {
                return IConsoleMessage.Category.INPUT;
            }

            @Override
            public String getText() {
                // String.valueOf turns a null command into the text "null" instead of throwing.
                // Each entry ends with the platform line separator.
                return new StringBuilder(String.valueOf(command)).append(Platform.LS).toString();
            }
        });
    }
}

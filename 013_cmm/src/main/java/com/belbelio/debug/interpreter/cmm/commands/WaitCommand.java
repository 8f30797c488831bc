/*
 * Blocks the interpreter thread for a duration given as a single parameter: a number followed by a
 * unit letter, m for milliseconds or s for seconds, in either case. A wrong parameter count, an
 * unknown unit, an unparsable number or a negative value is reported as an error on the command
 * result without sleeping. The delay is rounded up to whole milliseconds. Sleeping repeats until
 * the wall-clock end time is reached.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;

public class WaitCommand extends AbstractCMMCommand {

    @Override
    protected void doInitialize() {

    }

    @Override
    public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException {

        Parameter[] params = getParameters();

        if (params.length != 1) {
            getCommandResult().addError(new CMMException(Messages.INVALID_NUMBER_OF_PARAMETERS.format()));
            return getCommandResult();
        }

        String s = params[0].getContent();
        int mult;

        // An empty parameter maps to a space, which falls to the default branch and avoids calling
        // charAt with index -1.
        switch (s.isEmpty() ? ' ' : s.charAt(s.length() - 1)) {
            case 'm':
            case 'M':
                mult = 1;
                break;
            case 's':
            case 'S':
                mult = 1000;
                break;
            default:
                getCommandResult().addError(new CMMException(Messages.UNSUPPORTED_PARAMETER.format(params[0])));
                return getCommandResult();
        }

        /* This assumes there is a single character for the unit */
        try {
            // For "1.5s" the number part "1.5" times 1000 gives 1500 ms. A bare unit such as "m"
            // leaves an empty string, which throws NumberFormatException and is reported as an
            // unsupported parameter.
            double delay = Double.parseDouble(s.substring(0, s.length() - 1)) * mult;
            if (delay < 0) {
                getCommandResult().addError(new CMMException(Messages.INVALID_WAIT.format(params[0])));
                return getCommandResult();
            }

            // sleeps for the desired amount of time; having a double converts it
            // to a long but with the ceil from whatever was calculated
            // i.e. 123.45ms becomes 124

            try {
                // A delay of 0 gives sleepTime 0, so the loop below does not run and the command
                // returns at once.
                long delayLong = (long) Math.ceil(delay);
                long endTime = System.currentTimeMillis() + delayLong;
                long sleepTime = delayLong;
                // After each sleep the remaining time is recomputed from the fixed end time, so an
                // early wakeup sleeps only for the rest.
                while (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                    sleepTime = endTime - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; no error is added, so the command
                // still returns a normal result.
                Thread.currentThread().interrupt();
            }
        } catch (NumberFormatException e) {
            getCommandResult().addError(new CMMException(Messages.UNSUPPORTED_PARAMETER.format(params[0])));
        }
        return getCommandResult();
    }
}

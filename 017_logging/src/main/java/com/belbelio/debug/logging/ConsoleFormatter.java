/*
 * Builds the console text for log entries. Each public method fills a Messages template (INFO,
 * DEBUG, TRACE, ERROR or WARNING) with up to three things: an error code taken from the message's
 * layer and number, optional file-location context, and the localised or English message text. It
 * then adds a line separator if the message asks for one. The FormattedException overloads all go
 * through format, which either renders one exception message or joins the codes and messages of a
 * chain of FormattedException causes. The class keeps no per-call state, so every call shares the
 * single instance.
 */
package com.belbelio.debug.logging;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;
import com.belbelio.util.Platform;

import java.io.File;
import java.util.List;

/**
 * Formats messages for use in the console using a centrally configurable
 * format.
 */
public class ConsoleFormatter
{
    /**
     * The one shared instance handed out by getInstance; the constructor is never called anywhere
     * else in this class.
     */
    private static final ConsoleFormatter me = new ConsoleFormatter();

    public static ConsoleFormatter getInstance()
    {
        return me;
    }

    public String info(IFormattedMessage msg)
    {
        return info(msg, false);
    }

    public String info(IFormattedMessage msg, boolean forceEnglish)
    {
        // info passes null for the context slot, so its output never carries file-location text.
        return Messages.INFO.format(getErrorCode(msg), null, getMessage(msg, forceEnglish)).toString() + maybeLS(msg);
    }

    public String debug(Object msg)
    {
        // Unlike info, warn and error, debug and trace always end with Platform.LS and never
        // consult maybeLS.
        return Messages.DEBUG.format(msg).toString() + Platform.LS;
    }
    public String trace(Object msg)
    {
        return Messages.TRACE.format(msg).toString() + Platform.LS;
    }
    public String error(IFormattedMessage msg)
    {
        return error(msg, false);
    }

    public String error(IFormattedMessage msg, boolean forceEnglish)
    {
        return error(msg, null, forceEnglish);
    }

    public String error(IFormattedMessage msg, ILogContext context, boolean forceEnglish)
    {
        // The message text is rendered twice. The first copy is used only by getContextMessage, to
        // decide whether a trailing blank chained line is needed; the second is the text that gets
        // printed.
        return Messages.ERROR.format(getErrorCode(msg), getContextMessage(context, getMessage(msg, forceEnglish)),
                        getMessage(msg, forceEnglish)).toString() + maybeLS(msg);
    }

    public String error(FormattedException de)
    {
        return error(de, null);
    }

    public String error(FormattedException de, ILogContext context)
    {
        return error(de, context, false);
    }

    public String error(FormattedException de, ILogContext context, boolean forceEnglish)
    {
        return format(de, Messages.ERROR, context, forceEnglish);
    }

    public String warn(IFormattedMessage msg)
    {
        return warn(msg, false);
    }

    public String warn(IFormattedMessage msg, boolean forceEnglish)
    {
        return warn(msg, null, forceEnglish);
    }

    public String warn(IFormattedMessage msg, ILogContext context, boolean forceEnglish)
    {
        return Messages.WARNING.format(getErrorCode(msg), getContextMessage(context, getMessage(msg, forceEnglish)),
                        getMessage(msg, forceEnglish)).toString() + maybeLS(msg);
    }

    public String warn(FormattedException de)
    {
        return warn(de, null);
    }

    public String warn(FormattedException de, ILogContext context)
    {
        return warn(de, context, false);
    }

    public String warn(FormattedException de, ILogContext context, boolean forceEnglish)
    {
        return format(de, Messages.WARNING, context, forceEnglish);
    }

    private String format(FormattedException debugException, IMessage message, ILogContext context, boolean forceEnglish)
    {
        IFormattedMessage result;

        // Only the outermost exception's reportable flag is checked; the flags of its causes do
        // not affect which branch runs.
        if (debugException.isReportable())
        {
            IFormattedMessage fmsg = debugException.getFormattedMessage();
            String errorCode = getErrorCode(fmsg);
            String msg = getMessage(fmsg, forceEnglish);

            // With a support log file set, the text is wrapped in INCLUDE_LOG_FILE_COPY together
            // with the file's absolute path and rendered again, so both the context check and the
            // printed text use the expanded message.
            if (LogFactory.getSupportLogFile() != null)
            {
                IFormattedMessage incMsg = Messages.INCLUDE_LOG_FILE_COPY.format(msg, LogFactory.getSupportLogFile().getAbsolutePath());
                msg = getMessage(incMsg, forceEnglish);
            }
            result = message.format(errorCode, getContextMessage(context, msg), msg);
        }
        else if (!(debugException.getCause() instanceof FormattedException))
        {
            IFormattedMessage fmsg = debugException.getFormattedMessage();
            String errorCode = getErrorCode(fmsg);
            String msg = getMessage(fmsg, forceEnglish);
            result = message.format(errorCode, getContextMessage(context, msg), msg);
        }
        else
        {
            StringBuilder errorCodes = new StringBuilder();
            StringBuilder messages = new StringBuilder();

            Throwable exception = debugException;
            // Starts with the top exception and follows getCause. The cast holds because the loop
            // only continues while the cause is a FormattedException. For A caused by B caused by
            // an IOException, the codes and messages of A and B are chained and the IOException
            // ends the walk.
            do
            {
                FormattedException de = (FormattedException) exception;

                IFormattedMessage fmsg = de.getFormattedMessage();
                chainErrorCodes(errorCodes, fmsg);
                chainErrorMessages(messages, getMessage(fmsg, forceEnglish));
            } while ((exception = exception.getCause()) instanceof FormattedException);
            // The codes and messages go in as StringBuilder objects, but the context check
            // receives the joined messages as a String.
            result = message.format(errorCodes, getContextMessage(context, messages.toString()), messages);
        }
        // The trailing separator follows the top exception's message flag, even when a whole chain
        // was rendered.
        return result.toString() + maybeLS(debugException.getFormattedMessage());
    }

    private String getMessage(IFormattedMessage formattedMessage, boolean forceEnglish)
    {
        return forceEnglish ? formattedMessage.getEnglishValue() : formattedMessage.getLocalisedValue();
    }

    /**
     * Example: a null layer gives the segments "?" and ""; a layer with code -1 gives its layer
     * code and "?"; a layer with code 42 gives its layer code and "42". The segments are combined
     * through ERROR_CODE.
     */
    private String getErrorCode(IFormattedMessage formattedMessage)
    {
        String layerSegment;
        String codeSegment;

        ILayer layer = formattedMessage.getLayer();
        if (layer == null)
        {
            layerSegment = "?";
            codeSegment = "";
        }
        else
        {
            layerSegment = layer.getCode();
            int msgErrorCode = formattedMessage.getCode();
            codeSegment = msgErrorCode > -1 ? String.valueOf(msgErrorCode) : "?";
        }
        IFormattedMessage errorCode = Messages.ERROR_CODE.format(layerSegment, codeSegment);
        return errorCode.toString();
    }

    private void chainErrorCodes(StringBuilder builder, IFormattedMessage fmsg)
    {
        // The first code is appended unchanged; each later code goes through CHAINED_ERROR_CODE
        // with an empty first argument, so it follows the codes already in the builder.
        if (builder.length() > 0)
        {
            builder.append(Messages.CHAINED_ERROR_CODE.format("", getErrorCode(fmsg)));
        }
        else
        {
            builder.append(getErrorCode(fmsg));
        }
    }

    private void chainErrorMessages(StringBuilder builder, String msg)
    {
        // Every message, including the first, goes through CHAINED_ERROR_MESSAGE with Platform.LS,
        // so each chained message is placed on its own line.
        builder.append(Messages.CHAINED_ERROR_MESSAGE.format("", Platform.LS, msg));
    }

    private String getContextMessage(ILogContext context, String message)
    {
        String result = "";
        // Returns "" when there is no context or no top location.
        if (context != null && context.getTopLocation() != null)
        {
            List<ILogContext.IFileLocation> locs = context.getLocations();
            boolean first = true;

            // Walks from the most recently added location back to the first. Each template
            // receives the text built so far plus Platform.LS as its first argument, so the latest
            // location uses a FIRST template and the older ones are formatted around it.
            for (int i = locs.size() - 1; i >= 0; i--)
            {
                File file = locs.get(i).getFile();
                int lineNumber = locs.get(i).getLineNumber();
                String line = locs.get(i).getLine();

                // A null line means the source text is unknown, so the templates without the line
                // text are used.
                if (line == null)
                {
                    IMessage msg;

                    if (first)
                    {
                        msg = Messages.CONTEXT_INFORMATION_FIRST;
                    }
                    else
                    {
                        msg = Messages.CONTEXT_INFORMATION;
                    }
                    result = msg.format(result + Platform.LS, file, lineNumber).toString();
                }
                else
                {
                    IMessage msg;

                    if (first)
                    {
                        msg = Messages.CONTEXT_INFORMATION_FIRST_WITH_LINE;
                    }
                    else
                    {
                        msg = Messages.CONTEXT_INFORMATION_WITH_LINE;
                    }
                    result = msg.format(result + Platform.LS, file, lineNumber, line).toString();
                }
                first = false;
            }
            // indexOf equals lastIndexOf when the message holds zero separators (both -1) or
            // exactly one. Example: "a" gets an extra empty chained line, while "a" LS "b" LS "c"
            // does not.
            if (message.indexOf(Platform.LS) == message.lastIndexOf(Platform.LS))
            {
                result +=
                        Messages.CHAINED_ERROR_MESSAGE.format("", Platform.LS, "").toString();
            }
        }
        return result;
    }

    private String maybeLS(IFormattedMessage msg)
    {
        // The flag comes from the message itself; ConsoleFormatter never sets it.
        if (msg.getAddLineSeparator())
        {
            return Platform.LS;
        }
        else
        {
            return "";
        }
    }
}

/*
 * Receives RDDI's log messages through one shared instance and writes each to this class's debug
 * log.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.ILogReceiver;

public class RDDILogger implements ILogReceiver
{
    private static final Log m_Log = LogFactory.getLog(RDDILogger.class);

    static RDDILogger                                       mLogger = new RDDILogger();


    public static RDDILogger get()
    {
        return mLogger;
    }


    @Override
    public void log(String msg, int level)
    {
        // Strip trailing line breaks from RDDI messages
        msg = msg.replaceFirst("[\\n\\r]+$", "");
        // The RDDI level is not used; every message goes to debug, so "ready\r\n" is logged as
        // "ready".
        m_Log.debug(msg);
    }
}

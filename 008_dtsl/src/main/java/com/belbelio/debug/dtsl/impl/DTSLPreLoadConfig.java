/*
 * Holds a fixed list of Python source lines: imports of DTSL configuration, option and component
 * classes, an import of sys and os, and a class DtslConfig that subclasses DTSLv1 and calls its
 * constructor. getDTSLImportList hands out those lines, which DTSLScriptFactory.createScript can
 * write to a file, and getDTSLConfigClass names the class the lines define.
 */
package com.belbelio.debug.dtsl.impl;

public class DTSLPreLoadConfig
{

    /**
     * Order matters here: every import comes before the class that uses DTSLv1, and the last line
     * ends inside the class's __init__ body.
     */
    private static final String m_ImportList[] = new String[]
    {
    "from com.belbelio.debug.dtsl.configurations import DTSLv1",
    "from com.belbelio.debug.dtsl.configurations import TimestampInfo",
    "from com.belbelio.debug.dtsl.components import FormatterMode",
    "from com.belbelio.debug.dtsl.components import AHBMemAPAccessor",
    "from com.belbelio.debug.dtsl.components import APBAP",
    "from com.belbelio.debug.dtsl.components import AxBMemAPAccessor",
    "from com.belbelio.debug.dtsl.components import AHBAP",
    "from com.belbelio.debug.dtsl.components import Device",
    "from com.belbelio.debug.dtsl.configurations.options import IIntegerOption",
    "from com.belbelio.debug.dtsl.components import ETBTraceCapture",
    "from com.belbelio.debug.dtsl.components import DSTREAMTraceCapture",
    "from com.belbelio.debug.dtsl.components import TMCETBTraceCapture",
    "from com.belbelio.debug.dtsl.components import CSCTI",
    "from com.belbelio.debug.dtsl.components import CTISyncSMPDevice",
    "from com.belbelio.debug.dtsl.components import DeviceCluster",
    "from com.belbelio.debug.dtsl.components import RDDISyncSMPDevice",
    "from com.belbelio.debug.dtsl.components import ARMCoreTraceSourceBase",
    "from com.belbelio.debug.dtsl.components import CSTPIU",
    "from com.belbelio.debug.dtsl.components import CSFunnel",
    "from com.belbelio.debug.dtsl.components import PTMTraceSource",
    "from com.belbelio.debug.dtsl.components import ETMv4TraceSource",
    "from com.belbelio.debug.dtsl.components import ETMv3_3TraceSource",
    "from com.belbelio.debug.dtsl.components import ETMv3_4TraceSource",
    "from com.belbelio.debug.dtsl.components import ETMv3_5TraceSource",
    "from com.belbelio.debug.dtsl.components import CadiSyncSMPDevice",
    "from com.belbelio.debug.dtsl.components import FMTraceCapture",
    "from com.belbelio.debug.dtsl.components import FMTraceSource",
    "from com.belbelio.debug.dtsl.components import FMEventSource",
    "from com.belbelio.debug.dtsl.components import FMTraceDevice",
    "import sys, os",
    "class DtslConfig(DTSLv1):",
    "    def __init__(self, root):",
    "        DTSLv1.__init__(self, root)"
    };

    public String[] getDTSLImportList()
    {
        // Returns the shared array itself, so a caller that writes into it changes the lines every
        // later caller gets.
        return m_ImportList;
    }

    public String getDTSLConfigClass()
    {
        // This must equal the class name in the "class DtslConfig(DTSLv1):" line above; keep the
        // two in step.
        return "DtslConfig";
    }

}

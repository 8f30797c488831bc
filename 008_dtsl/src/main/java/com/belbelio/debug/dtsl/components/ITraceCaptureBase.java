package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.ITraceCapture;

import java.util.List;

/**
 * ITraceCapture with added methods for building the trace capture components
 * during DTSLPopulateModel.
 */
interface ITraceCaptureBase extends ITraceCapture, IComponentConnection
{
    /**
     * Registers a source with this capture component while the model is being populated. Overloads
     * also accept a display name or a numeric source ID.
     */
    void addTraceSource(ITraceSourceComponent source) throws DTSLException;

    void addTraceSource(ITraceSourceComponent source, String name) throws DTSLException;

    void addTraceSource(ITraceSourceComponent source, int sourceId)
            throws DTSLException;
    
    /**
     * Provide a hint about the order of {trace components}, only required if order
     * within the model is different to that within this trace source.
     * 
     * Should be called, if required, in IDTSLModelCreator.populateModel 
     * @param tcOrder the order of the trace components
     */
    void setTraceComponentOrder(List<ITraceComponent> tcOrder);
}

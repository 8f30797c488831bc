/*
 * Loads a file into target memory as a raw binary image. executeImpl takes the file and base
 * address from the inherited DataLoadCommand helpers. It builds ImageProperties for a binary load
 * with LOAD_CODE and LOAD_APPEND set, and LOAD_SYMBOLS and LOAD_SET_REGS cleared. These go, with a
 * progress job, to the connection's image control. A DebugException or IOException is wrapped in a
 * CMMException and recorded as an error; otherwise a message naming the file is added as info.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.image.TransferRateMonitor;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

import java.io.File;
import java.io.IOException;

/**
 * <code>DataLoadBinaryCommand</code>
 * 
 * Handles the Data.LOAD.Binary command.
 * 
 */
public class DataLoadBinaryCommand extends DataLoadCommand
{
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCommand#executeImpl(com.belbelio.debug.core.interfaces.connection.IConnection, com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState)
     */
    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state) throws DebugException
    {
        // Fetched outside the try, so anything it throws is not turned into the load-failure
        // message.
        File file = getFile();

        IImageControl imageControl = context.getImageControl();

        Exception ex = null;
        try
        {
            // The shared state's current execution context is used both to compute the base
            // address and as the context the image is loaded into.
            IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext(); 
            ImageProperties properties = new ImageProperties();
            properties.setProperty(ImageProperties.FORMAT, ImageFormat.BINARY);
            // Computed inside the try, so a DebugException raised here is reported through the
            // same failure message as a failed load.
            properties.setProperty(ImageProperties.BASE_ADDRESS, getBaseAddress(context, execContext));
            
            properties.setProperty(ImageProperties.LOAD_CODE, true);
            properties.setProperty(ImageProperties.LOAD_SYMBOLS, false);
            properties.setProperty(ImageProperties.LOAD_APPEND, true);
            
            properties.setProperty(ImageProperties.LOAD_SET_REGS, false);

            // The progress job reports under a message naming the file and wraps a transfer-rate
            // monitor.
            IUpdatableProgressMonitor job = new ProgressJob(context, new TransferRateMonitor(Messages.LOADING_IMAGE.format(getFile().getName())));
            
            imageControl.loadImage(execContext, job, file, properties);
            
        }
        catch (DebugException e) 
        {
            ex = e;
        }
        catch (IOException e) 
        {
            ex = e;
        }
        
        // Both caught exception types are collected in ex so that a single error path builds the
        // message. Any other exception propagates out of executeImpl.
        if (ex != null)
        {
            CMMException cmmException = new CMMException(Messages.FAILED_LOAD.format(getFile().getName()), ex);
            getCommandResult().addError(cmmException);
        }
        else
        {
            getCommandResult().addInfo(Messages.FILE_LOADED.format("binary", getFile().getName())); //$NON-NLS-1$
        }
        // The same command result is returned whether the load failed or succeeded.
        return getCommandResult();
    }
}

/*
 * Shared base for commands that take an image path plus load options. validate splits the raw
 * parameters into a path, an optional load-offset expression, demand-load flags and named section
 * start addresses, and stores them in protected fields. A subclass's execute calls
 * executeOrUnload, which runs the subclass's tryExecute. If that throws a debug error,
 * executeOrUnload records it in the command result and unloads either the one image held in file
 * or every image. getSectionInformation and parseFileFromState are helpers that tryExecute uses to
 * turn the stored strings into addresses and a readable File.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFileCommand extends AbstractDSCommand
{

    /**
     * Option tokens are matched by exact, case-sensitive string equality in validate; -s also
     * consumes the next two parameters as a section name and a start address.
     */
    protected static final String SECTION = "-s";
    protected static final String DEMAND_LOAD  = "-demandload";
    protected static final String READ_NOW  = "-readnow";

    // code location
    protected String path;
    /**
     * Stays null when no extra positional parameter is given, and subclasses then pass no load
     * offset.
     */
    protected String loadOffsetExpr = null;
    /**
     * Defaults to demand loading; validate lets the last of -readnow or -demandload win, so
     * '-readnow -demandload' leaves this true.
     */
    protected boolean doDemandLoad = true;
    /**
     * Stays null until a -s option is seen, and getSectionInformation maps null to a null list, so
     * by default no section relocation is passed on.
     */
    protected TupleList<String, String> sectionInformation;
    /**
     * Set by parseFileFromState before its existence and permission checks, so a missing or
     * unreadable path still leaves it non-null. executeOrUnload uses null versus non-null to
     * choose between unloading one image and unloading all images.
     */
    protected File file = null;

    protected boolean readNow = false;


    public AbstractFileCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }


    /**
     * Does the command-specific load; any DebugException it throws is recorded and followed by an
     * unload in executeOrUnload rather than propagated to the caller.
     */
    protected abstract void tryExecute(
        IConnection connection, IExecutionContext ec, DSInternalState state
        ) throws DebugException;


	/**
	 * Supplies the message that wraps the underlying error when the failure happened after file
	 * was resolved.
	 */
	protected abstract IFormattedMessage getLoadFailedMessage(File file);


	/**
     * Calls tryExecute to perform the command-specific execution, and captures
     * any debug exception result.  If an exception occurs then any symbols
     * loaded would be unloaded.
     *
     * @param connection
     * @param ec
     */
    protected void executeOrUnload(
        IConnection connection, IExecutionContext ec, DSInternalState state
        )
    {
        // Try executing the command and put any exception to ex object.
        Exception ex = null;

        try
        {
            this.tryExecute(connection, ec, state);
        }
        catch (AddressFormatException afe)
        {
            // already have parse exception on addr, error out without unload
            this.getCommandResult().addError(afe);
            return;
        }
        catch (DebugException de)
        {
            ex = de;
        }

        // Exception occured, unload symbols & collaterals
        if (ex != null)
        {
            // A non-null file means tryExecute reached parseFileFromState, so the error is wrapped
            // in the subclass's load-failed message naming that file; otherwise the original error
            // is added unchanged.
            if(file != null)
            {
            	this.getCommandResult().addError(new DSException(this.getLoadFailedMessage(file), ex));
            }
            else
            {
                this.getCommandResult().addError((DebugException) ex);
            }

            try
            {
                // The cleanup unload runs with a NullProgressMonitor, so no progress job is
                // created for it.
                final IImageControl imageControl = InterpreterImageControl.getImageControl(connection);
                IUpdatableProgressMonitor job = new NullProgressMonitor();

                // Only the image that was being loaded is removed when it is known; with no file
                // the whole image set is unloaded.
                if(file != null)
                {
                    imageControl.unloadImage(ec, job, file, false);
                }
                else
                {

                    imageControl.unloadAllImages(ec, job, false);
                }
            }
            catch (DebugException unloadException)
            {
                // A failed unload is added as a second error after the load failure, so the result
                // can end up holding two errors.
                if(file != null)
                {
                    this.getCommandResult().addError(new DSException(Messages.FAILED_UNLOAD.format(file.getName()), unloadException));
                }
                else
                {
                    this.getCommandResult().addError(new DSException(Messages.FAILED_UNLOAD_ALL , unloadException));
                }
            }
        }
    }

    /**
     * Allows the same command handle results to be added to.
     */
    public void setCommandResult(ICommandResult commandResult)
    {
        // Replacing the result field lets several commands record their errors and messages into
        // one ICommandResult.
        this.result = commandResult;
    }

    protected List<IImageSectionRelocInformation> getSectionInformation(TupleList<String, String> info, ISymbolContext context) throws DebugException
	{
    	// Null means no -s option was given; callers pass the null straight on to the loader.
    	if(info == null)
    	{
    		return null;
    	}
		final List<IImageSectionRelocInformation> sectionInformation = new ArrayList<IImageSectionRelocInformation>();
		for(Iterator<Tuple<String, String>> iterator = info.iterator(); iterator.hasNext();)
		{
			final Tuple<String, String> sectionStrings = iterator.next();
			// Each address string is parsed eagerly in the given symbol context, so a bad address
			// throws here rather than later, when the loader calls getStartAddress.
			final IAddress address = parseAddress(context, sectionStrings.tb);
			// The anonymous implementation only returns the name and the already parsed address;
			// the list keeps the order in which the -s options appeared.
			IImageSectionRelocInformation sectionData = new IImageSectionRelocInformation()
			{

				@Override
				public String getSectionName() throws DebugException
				{
					return sectionStrings.ta;
				}

				@Override
				public IAddress getStartAddress() throws DebugException
				{
					return address;
				}
			};
			sectionInformation.add(sectionData);
		}
		return sectionInformation;
	}

    @Override
    public void validate(IConnection conn) throws DSException
    {
      // Check for code location
      List<Parameter> params = this.getRawParameters();
      // The first parameter is always the path, and callers must ensure at least one exists, as
      // both subclasses do before calling super. Example: 'app.elf -s .text 0x8000 0x100' gives
      // path app.elf, the section pair (.text, 0x8000) and the load offset 0x100.
      this.path = params.get(0).getValue();
      for (int loop = 1; loop < params.size(); loop++)
      {
          String param = params.get(loop).getValue();
          if (param.equals(READ_NOW))
          {
              doDemandLoad = false;
          }
          else if (param.equals(DEMAND_LOAD))
          {
              doDemandLoad = true;
          }
          else if (param.equals(SECTION))
          {
        	  // A -s at index loop needs values at loop+1 and loop+2. With 4 parameters and -s at
        	  // index 2, loop+2 equals 4, so the address is missing and validation fails.
        	  if(loop + 2 >= params.size())
        	  {
                  throw new InvalidParametersException(Messages.MISSING_SECTION_PARAMETERS.format());
        	  }
              String name = params.get(loop + 1).getValue();
              String addressString = params.get(loop + 2).getValue();
              if(sectionInformation == null)
              {
            	  sectionInformation = new TupleList<String, String>();
              }
              sectionInformation.add(name, addressString);
              // Skips the two consumed values; the for-loop increment then moves past the address.
              loop = loop + 2;
          }
          else
          {
              // Any other token is the load-offset expression; a second unrecognised token is
              // rejected rather than overwriting the first.
              if (loadOffsetExpr != null)
              {
                  throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
              }
              loadOffsetExpr = param;
          }
      }
    }

    protected void parseFileFromState(DSInternalState state, String path) throws DSException
    {
        // The path is resolved through the interpreter state and file is assigned before the
        // checks, which throw DSException for a missing or unreadable file.
        file = state.parsePath(path);
        if (!file.exists())
        {
        	throw new DSException(Messages.UNABLE_TO_FIND_IMAGE.format(file.getAbsolutePath()));
        }
        else if (!file.canRead())
        {
        	throw new DSException(Messages.FILE_READ_PERMISSIONS.format(file.getAbsolutePath()));
        }

    }


}

/*
 * Describes every image loaded on the connection for a command that takes no parameters. For each
 * image it adds info lines in a fixed order: where its symbols come from, a local exec file line,
 * the file type, the entry point when one is known, and one address range line per executable
 * section. Images with no sections still get their header lines.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

public class InfoFiles extends AbstractDSCommand {

    public InfoFiles(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {
        ICommandResult result = getCommandResult();
        // Output follows the order of the image control's list; with no images the result has no
        // info.
        List<IImageInformation> files = context.getImageControl().getImages();
        for (IImageInformation file : files) {
            result.addInfo(Messages.SYMBOLS_FROM.format(file.getFilePath()));
            // A fixed 0 is passed as this message's argument for every image.
            result.addInfo(Messages.LOCAL_EXEC_FILE.format(0));
            result.addInfo(Messages.FILE_TYPE.format(file.getFilePath(), file.getImageType()));
            // Images without an entry point skip this line rather than printing null.
            if (file.getEntryPoint() != null) {
                result.addInfo(Messages.ENTRY_POINT.format(file.getEntryPoint()));
            }
            for (IExecSection region : file.getExecSections()) {
                IAddressRange regionAddr = region.getAddressRange();
                // Each line gives the section's start and end addresses followed by its name.
                result.addInfo(Messages.SECTION_RANGE.format(regionAddr.getStart(), regionAddr.getEnd(), region.getName()));
            }
        }
        return result;
    }

    protected String printLine(int index, MemoryTableProperties prop) throws PropertyException, DebugException {
        StringBuilder sb = new StringBuilder();
        // TODO add the details required
        return sb.toString();
    }

    @Override
    public void validate(IConnection context) throws DSException {
        List<Parameter> params = getParameters();
        // Any parameter is rejected with the unsupported-parameters message.
        if (params.size() != 0) {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }

}

/*
 * Adds directories to the front of the source search-directory setting for the current execution
 * context. validate stores each raw parameter as a path container. execute merges them into the
 * setting's current value with validatePathList and turns the collected nonexistent and
 * not-a-directory entries into warnings. It then writes the merged list back and reports the
 * setting's new value.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.settings.PathListSetting;
import com.belbelio.debug.interpreter.ds.settings.SearchDirectoriesSetting;
import com.belbelio.debug.interpreters.Filenames;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class DirCommand extends AbstractDSCommand
{
    private List<PathStringContainer> paths = new ArrayList<PathStringContainer>();

    /**
     * Filled by validatePathList as a side effect and read by execute right after that call.
     */
    private List<String> doesntExist = new ArrayList<>();
    private List<String> notADir = new ArrayList<>();

    public DirCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    public ICommandResult execute(
        IConnection conn, IExecutionContext ec, DSInternalState state
        ) throws DSException, DebugException
    {
        PathListSetting dirSetting = conn.getSettingsRegistry().findSetting(SearchDirectoriesSetting.KEY);

        String currentDirPath = dirSetting.getStringValue(ec);
        String dirSearchPath = currentDirPath;


          try
          {
            dirSearchPath = this.validatePathList(currentDirPath, paths, state);
            for(String error: doesntExist)
            {
                this.getCommandResult().addWarning(Messages.NO_FILE_OR_DIR.format(error));
            }
            for(String error: notADir)
            {
                this.getCommandResult().addWarning(Messages.NOT_ADIRECTORY.format(error));
            }
          }
          catch (IOException e)
          {
              throw new DSException(Messages.UNABLE_ADD_SOURCE_DIR,e);
          }

          // An empty merged string only comes from a call that added no entry, such as 'dir' with
          // no arguments or arguments that are all non-directories; both restore the default list.
          if(dirSearchPath.isEmpty()) {
        	  dirSetting.setParseFromString(ec, DSInternalState.DEFAULT_DIRECTORY_VALUE);
          } else {
        	  dirSetting.setParseFromString(ec, dirSearchPath);
          }

        this.getCommandResult().addInfo(Messages.SOURCE_DIRS_SEARCHED.format(dirSetting.getStringValue(ec)));

        return this.getCommandResult();
    }

    @Override
    public void validate(IConnection conn) throws DSException
    {
        List<Parameter> params = this.getRawParameters();

        // With no parameters, paths stays empty, which validatePathList treats as nothing added.
        if (params == null || params.size() <= 0)
        {
            return;
        }

        for (Parameter param : params)
        {
            String path = param.getValue();
            paths.add(new PathStringContainer(path));
        }
    }

   public String validatePathList(String currentDirPath, List<PathStringContainer> paths, DSInternalState state) throws IOException
   {

       // The old list is inserted last entry first, so the set's insertion order is the reverse of
       // display order; the final loop reverses it back.
       String[] oldPaths = currentDirPath.split(File.pathSeparator);

       LinkedHashSet<IPathStringContainer> newPaths = new LinkedHashSet< IPathStringContainer>();

       for(int i = oldPaths.length; i > 0; i--)
       {
           newPaths.add(new PathStringContainer(oldPaths[i - 1]));
       }

       boolean added = false;

       // New paths and their separator-split sub-paths are visited last to first, and each one is
       // moved to the end of the set, so after the final reversal they come first, in the order
       // given. Example with ':' as separator: old 'A:B' becomes [B, A]; 'dir C A' moves A and
       // then adds C, giving [B, A, C], printed as 'C:A:B'.
       for(int i = paths.size(); i > 0; i--)
       {
           IPathStringContainer path = paths.get(i -1);

           String[] subPaths = path.toString().split(File.pathSeparator);
           for(int j = subPaths.length; j > 0; j--){

        	   String subPath = subPaths[j-1];
        	   // A single-element argument keeps its own container; an argument holding a
        	   // separated list gets a new container per element.
        	   IPathStringContainer entry = subPaths.length == 1 ? path : new PathStringContainer(subPath);

        	   File file = null;
        	   file = Filenames.resolveFilename(state.getCurrentWorkingDirectory(), subPath.toString(), state.isEscapesInFilenames() );
        	   // Entries containing variables are left unresolved and unchecked; others are
        	   // replaced by their absolute path. A nonexistent path only produces a warning and
        	   // is still added, while an existing non-directory is skipped.
        	   if(!DSInternalState.containsVariables(subPath.toString())) {
        		   if(!file.exists())
                   {
                  	 this.doesntExist.add(subPath);
                   }
                   else if(!file.isDirectory())
                   {
                  	 this.notADir.add(path.toOriginalString());
                  	 continue;
                   }
        		   entry = new PathStringContainer(file.getAbsolutePath());
        	   }

        	   // Removing before adding moves a duplicate to the end of the insertion order
        	   // instead of leaving it at its old position.
        	   if(newPaths.contains(entry))
               {
                   newPaths.remove(entry);
               }
        	   newPaths.add(entry);
               added = true;

           }
       }

       if(added)
       {
           StringBuilder b = new StringBuilder();
           PathStringContainer[] pathsArray = newPaths.toArray(new PathStringContainer[newPaths.size()]);
           String separator = "";
           for(int i = pathsArray.length; i > 0; i--)
           {
               b.append(separator);
               b.append(pathsArray[i - 1].toOriginalString());
               separator = File.pathSeparator;
           }

           return b.toString();
       }

       return "";
   }
}

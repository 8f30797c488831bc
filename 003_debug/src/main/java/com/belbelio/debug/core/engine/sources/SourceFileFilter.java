package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;

/**
 * This class filters out any locations which are not for the file specified.
 */
public class SourceFileFilter implements ISourceLocationFilter
{
  /* source file to restrict search to */
  private final ISourceFileName sourceFileName;

  /* filter to apply - can be null */
  private final ISourceLocationFilter filter;

  /**
   * This shared filter stands in for a null filter, so returnLocation can delegate without a null
   * check.
   */
  static public final SourceLocationTable.NullFilter NULL_FILTER = new SourceLocationTable.NullFilter();

  /**
   * Construct.
   *
   * @param sourceFile source file which must match target location (the file name is
   *          case-sensitive, as file names from the Debug Information are canonical)
   * @param filter another filter - can be null
   */
  public SourceFileFilter(ISourceFileName sourceFile, ISourceLocationFilter filter)
  {
    sourceFileName = sourceFile;
    this.filter = filter == null ? NULL_FILTER : filter;
  }

  @Override
  public boolean returnLocation(ISourceLocation candidateLocation) throws DebugException
  {
    /* the filter is searching by exact filename */
    ISourceFileName candidateSourceFileName = candidateLocation.getSourcePosition().getSourceFile();
    // This is an exact equals comparison, and the case-insensitive matching setting does not
    // apply. A location in another file is rejected before the nested filter runs.
    if (!sourceFileName.equals(candidateSourceFileName))
    {
      return false;
    }

    return filter.returnLocation(candidateLocation);
  }
}

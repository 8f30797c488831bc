package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.util.Collection;
import java.util.SortedSet;

/** For internal use. */
public interface IFileMatchScheme
{
  /** Determines whether the file name is a subset of any of the source file names. */
  void fileMatches(Collection<ISourceFileName> sourceFileNames, IPathString locate, SortedSet<ISourceFileName> rvalue, boolean caseInsenstive);
}

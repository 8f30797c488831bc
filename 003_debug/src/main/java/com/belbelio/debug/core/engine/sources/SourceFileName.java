package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ISourceFileName}.
 */
public class SourceFileName implements ISourceFileName
{
  /* list of path name components - directories or files in decreasing order */
  private final List<String> components;

  /* our pathname string */
  private IPathString fullPathName;

  /* path used to locate source file on host machine. Can be null */
  private IPathString localPathName;

  /**
   * Construct
   *
   * @param components the path components (starting at root)
   */
  public SourceFileName(List<String> components)
  {
    // The list is kept as given, not copied, and add() appends to it.
    this.components = components;
    fullPathName = new PathString(components, true);
  }

  /**
   * Construct with a single name as a source filename (could be empty string).
   *
   * @param sourceFileName the component
   */
  @SuppressWarnings("null")
  public SourceFileName(String sourceFileName)
  {
    // If the name is null or empty, add() returns early and fullPathName stays the empty path.
    this.components = new ArrayList<String>(3);
    fullPathName = new PathString(components, true);
    add(sourceFileName);
  }

  @Override
  public IPathString getFullPathName()
  {
    return fullPathName;
  }

  @Override
  public int getComponentCount()
  {
    return components.size();
  }

  @Override
  public IPathString getReRootedPathName(IPathString newRoot, int componentCount)
  {
    List<String> newComponents = new ArrayList<String>();
    // componentCount must lie between 0 and getComponentCount(), or subList throws. The new root
    // is appended after the kept components: [a, b, c] with count 2 and root r gives [a, b, r].
    newComponents.addAll(components.subList(0, componentCount));
    if (newRoot != null)
    {
      newComponents.add(newRoot.toString());
    }

    return new PathString(newComponents, true);
  }

  @Override
  public int compareTo(Object object)
  {
    // Comparing against anything that is not an ISourceFileName throws ClassCastException.
    return getFullPathName().compareTo(((ISourceFileName) object).getFullPathName());
  }

  @Override
  public boolean equals(Object object)
  {
    if (object instanceof SourceFileName)
    {
      SourceFileName sourceFileName = (SourceFileName) object;
      // Identity check on the path object, done before the full comparison.
      if (sourceFileName.fullPathName == fullPathName)
      {
        return true;
      }

      // Equality and hashCode both come from fullPathName, so localPathName is ignored. Only other
      // SourceFileName instances can compare equal.
      return fullPathName.equals(sourceFileName.fullPathName);
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    return getFullPathName().hashCode();
  }

  /**
   * Add a filename component to this source file name.
   *
   * @param sourceFileName the component
   */
  public void add(@SuppressWarnings("hiding") String sourceFileName)
  {
    if (sourceFileName == null || sourceFileName.isEmpty())
    {
      return;
    }
    components.add(sourceFileName);

    // The path is rebuilt after every add, so equals and hashCode change with it. Do not add
    // components while the name is a key in a hashed collection.
    fullPathName = new PathString(components, true);
  }

  @Override
  public IPathString getLocalPathName()
  {
    return localPathName;
  }

  @Override
  public void setLocalPathName(IPathString localPathName)
  {
    this.localPathName = localPathName;
  }

  @Override
  public String toString()
  {
    return fullPathName.toString();
  }
}

package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.MemoryProperties;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.tree.IInterval;
import com.belbelio.util.tree.NonOverlappingIntervalTree;
import com.belbelio.util.tree.OverlappingIntervalException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This is an object for storing regions of memory of different types, each with their own set of properties, identified by an address range.
 * <p>
 * It is built on a NonOverlappingIntervalTree and provides useful methods for interrogating the memory map, and allows for the easy
 * insertion and storage of properties sets that are identified by an address range.
 *
 * @param <T> The property implementation that is associated with this memory range.
 */
public class MemoryMap<T extends IProperties> implements IMemoryAreaTable<T>
{
  /**
   * Orders by range start using the sign of the offset. If either range cannot be read, the two
   * are treated as equal.
   */
  public static class MemoryMapComparatorRangeStart implements Comparator<MemoryTableProperties>, Serializable
  {
    @Override
    public int compare(MemoryTableProperties lhs, MemoryTableProperties rhs)
    {
      IAddress lStart = null;
      IAddress rStart = null;
      try
      {
        lStart = lhs.getRange().getStart();
        rStart = rhs.getRange().getStart();
        return Long.signum(lStart.offsetFrom(rStart));
      }
      catch (PropertyException e)
      {
        return 0;
      }
      catch (DebugException e)
      {
          return 0;
      }
    }
  }// end class MemoryMapComparatorRangeStart

  private static Log log = LogFactory.getLog(MemoryMap.class);

  private NonOverlappingIntervalTree<IAddress, T> tree = new NonOverlappingIntervalTree<IAddress, T>();

  @Override
  public T find(IAddress address)
  {
    final NonOverlappingIntervalTree.Entry<IAddress, T> entry = this.tree.find(address);
    return null != entry ? entry.getValue() : null;
  }

  @Override
  public List<T> find(IAddressRange range)
  {
    final List<NonOverlappingIntervalTree.Entry<IAddress, T>> entries = this.tree.find(range);

    final List<T> result = new ArrayList<T>(entries.size());

    for (NonOverlappingIntervalTree.Entry<IAddress, T> entry : entries)
    {
      result.add(entry.getValue());
    }

    return result;
  }

  @Override
  public void insert(IAddressRange addressRange, T properties) throws DebugException
  {
    // Overlap checking is switched on only while debug logging is enabled, and it is never
    // switched off again.
    if (log.isDebugEnabled())
    {
      // In debug mode make sure there are no attempts to add regions that overlap.
      this.tree.checkForOverlapsOnInsertion(true);
      log.debug(addressRange + " " + properties);
    }

    // The inserted properties carry their own range afterwards, even if the add fails.
    properties.setProperty(MemoryProperties.RANGE, addressRange);

    try
    {
      this.tree.add(addressRange, properties);
    }
    catch (OverlappingIntervalException oie)
    {
      throw new OverlappingRegionException(Messages.OVERLAPPING_RANGE.format(addressRange), oie);
    }
  }

  public List<T> asList()
  {
    return this.tree.values();
  }
  
  /**
   * Same match rule as propertiesMatch: every key of the given properties must be present and
   * equal. Empty properties remove every entry.
   */
  @Override
  public void remove(T properties) throws DebugException
  {
    final List<IInterval<IAddress>> entriesToDelete = new ArrayList<IInterval<IAddress>>();

    for (NonOverlappingIntervalTree.Entry<IAddress, T> entry : this.tree.entries())
    {
      if (propertiesMatch(entry.getValue(), properties))
      {
        entriesToDelete.add(entry.getInterval());
      }
    }

    // Intervals are collected first and removed afterwards, so the tree is not changed while its
    // entries are iterated.
    for (IInterval<IAddress> e : entriesToDelete)
    {
      this.tree.remove(e);
    }
  }

  private boolean propertiesMatch(T prop1, T prop2) throws DebugException
  {
    for (PropertyKey<?> key : prop2.getPropertyKeys())
    {
      if (prop1.contains(key))
      {
        if (!(prop1.getProperty(key).equals(prop2.getProperty(key))))
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }

    return true;
  }
}

package com.belbelio.debug.trace.decode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A trace filter for filtering records out of a trace stream
 */
public abstract class TraceFilter
{

  /**
   * @return true if the given record matches this filter and can be filtered
   *         out of a trace stream
   */
  public abstract boolean filterOut(TraceRecord record);

  /**
   * Root filters, children can be accessed from there
   */
  private static ArrayList<TraceFilter> sRootFilters = new ArrayList<>();

  /**
   * @return the root filters. Each may contain child filters.
   */
  public static ArrayList<TraceFilter> getRootFilters()
  {
    // This is the live static list, not a copy; changes made through it change the global filter
    // tree.
    return sRootFilters;
  }

  /**
   * A simple map of keys to filters can be used to re-create filter sets from a list of keys
   */
  private static HashMap<String, TraceFilter> sKeyMap = new HashMap<>();

  /**
   * @return the total number of descendants of the collection of filters (i.e. total child filters
   *         and their children recursively) including the filters in the collection.
   */
  public static int countDescendants(Collection<TraceFilter> filters)
  {
    int count = 0;
    for (TraceFilter filter : filters)
    {
      // Each filter counts itself plus its subtree. For example, INSTRUCTIONS with its two
      // children and FUNCTIONS with none give 3 + 1 = 4.
      count += filter.countDescendants() + 1;
    }
    return count;
  }

  /**
   * @return an array list of keys from the set of filters specified
   */
  public static ArrayList<String> toStrings(Collection<TraceFilter> filters)
  {
    ArrayList<String> out = new ArrayList<>();
    // A null collection gives an empty list. Duplicates are kept in iteration order.
    if (filters != null)
    {
      for (TraceFilter filter : filters)
      {
        out.add(filter.mKey);
      }
    }

    return out;
  }

  /**
   * Create a set of TraceFilters from a list of keys
   */
  public static HashSet<TraceFilter> filterSetFromStrings(Collection<String> keys)
  {
    HashSet<TraceFilter> filters = new HashSet<>();
    if (keys != null)
    {
      for (String key : keys)
      {
        // Keys only resolve once the static filter constants exist. Unknown keys are skipped
        // silently, so a null, empty or all-unknown list gives an empty set.
        TraceFilter filter = sKeyMap.get(key);
        if (filter != null)
        {
          filters.add(filter);
        }
      }
    }

    return filters;
  }

  /**
   * @return true if the given record should be filtered out of a trace stream with the given
   *         filters currently active
   */
  public static boolean filterOut(Collection<TraceFilter> filters, TraceRecord traceRecord)
  {
    // A record is dropped if any active filter matches it. An empty collection filters nothing
    // out. Parents do not consult their children: INSTRUCTIONS alone already matches every
    // instruction, including cancelled ones.
    for (TraceFilter filter : filters)
    {
      if (filter.filterOut(traceRecord))
      {
        return true;
      }
    }

    return false;
  }

  private final TraceFilter mParentFilter;
  private final String mTitle;
  private final String mKey;
  /**
   * Not final because child constructors append to it through their parent reference.
   */
  private ArrayList<TraceFilter> mChildren = new ArrayList<TraceFilter>();

  /**
   * Constructor
   */
  public TraceFilter(String title, TraceFilter parentFilter, String key)
  {
    mTitle = title;
    mParentFilter = parentFilter;
    mKey = key;
    // sRootFilters and sKeyMap are declared above the filter constants, so static initialisation
    // has created them before these constructors run. Declared below, they would still be null
    // here. A parent must be constructed before its children.
    if (mParentFilter != null)
    {
      mParentFilter.mChildren.add(this);
    }
    else
    {
      sRootFilters.add(this);
    }

    // A second filter with the same key replaces the earlier mapping, but both stay in the tree.
    sKeyMap.put(key, this);
  }

  /**
   * @return filter title
   */
  public String getTitle()
  {
    return mTitle;
  }

  /**
   * @return the list of child filters
   */
  public ArrayList<TraceFilter> getChildren()
  {
    return mChildren;
  }

  /**
   * @return total number of descendant filters (children and their children recursively)
   */
  public int countDescendants()
  {
    int count = 0;
    for (TraceFilter child : mChildren)
    {
      // Same counting as the static overload, applied to this filter's children; the filter itself
      // is not included.
      count += child.countDescendants() + 1;
    }
    return count;
  }

  /**
   * Trace instructions filter
   */
  static final TraceFilter INSTRUCTIONS = new TraceFilter(Messages.INSTRUCTIONS_TITLE.getLocalisedValue(), null, "INSTRUCTIONS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record.isInstruction();
    }
  };

  /**
   * Child filters match a subset of their parent, so selecting only a child narrows what is
   * removed.
   */
  static final TraceFilter CANCELED_INSTRUCTIONS = new TraceFilter(Messages.CANCELLED_INSTRUCTIONS_TITLE.getLocalisedValue(), INSTRUCTIONS, "CANCELED_INSTRUCTIONS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      // The instruction check must come first, because getTraceInstructionRecord is only reached
      // for instruction records.
      if (record.isInstruction())
      {
        if (record.getTraceInstructionRecord().isCanceled())
        {
          return true;
        }
      }

      return false;
    }
  };

  static final TraceFilter UNKNOWN_INSTRUCTIONS = new TraceFilter(Messages.UNKNOWN_INSTRUCTIONS_TITLE.getLocalisedValue(), INSTRUCTIONS, "UNKNOWN_INSTRUCTIONS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      if (record.isInstruction())
      {
        if (record.getTraceInstructionRecord().getInstruction().isUnknown())
        {
          return true;
        }
      }

      return false;
    }
  };

  /**
   * Trace function filter
   */
  static final TraceFilter FUNCTIONS = new TraceFilter(Messages.FUNCTIONS_TITLE.getLocalisedValue(), null, "FUNCTIONS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record.isFunction();
    }
  };

  /**
   * Data trace filter
   */
  static final TraceFilter DATA_TRACE = new TraceFilter(Messages.DATA_TRACE_TITLE.getLocalisedValue(), null, "DATA_TRACE")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordDataTrace;
    }
  };

  /**
   * Data trace address filter
   */
  static final TraceFilter DATA_TRACE_ADDRESS = new TraceFilter(Messages.DATA_TRACE_ADDRESS_TITLE.getLocalisedValue(), DATA_TRACE, "DATA_TRACE_ADDRESS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      if (record instanceof TraceRecordDataTrace.DataAddress)
      {
        TraceRecordDataTrace.DataAddress dataRecord = (TraceRecordDataTrace.DataAddress) record;
        // Full and partial addresses are split between this filter and DATA_TRACE_ADDRESS_PARTIAL;
        // together they cover every DataAddress.
        if (!dataRecord.isPartialAddress())
        {
          return true;
        }
      }
      return false;
    }
  };

  /**
   * Data trace partial address filter
   */
  static final TraceFilter DATA_TRACE_ADDRESS_PARTIAL = new TraceFilter(Messages.DATA_TRACE_ADDRESS_PARTIAL_TITLE.getLocalisedValue(), DATA_TRACE, "DATA_TRACE_ADDRESS_PARTIAL")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      if (record instanceof TraceRecordDataTrace.DataAddress)
      {
        TraceRecordDataTrace.DataAddress dataRecord = (TraceRecordDataTrace.DataAddress) record;
        if (dataRecord.isPartialAddress())
        {
          return true;
        }
      }
      return false;
    }
  };

  /**
   * Data trace value filter
   */
  static final TraceFilter DATA_TRACE_VALUE = new TraceFilter(Messages.DATA_TRACE_VALUE_TITLE.getLocalisedValue(), DATA_TRACE, "DATA_TRACE_VALUE")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordDataTrace.DataValue;
    }
  };

  /**
   * Data trace empty filter
   */
  static final TraceFilter DATA_TRACE_EMPTY = new TraceFilter(Messages.DATA_TRACE_EMPTY_TITLE.getLocalisedValue(), DATA_TRACE, "DATA_TRACE_EMPTY")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      // Applies to any data trace record, not just one subclass.
      if (record instanceof TraceRecordDataTrace)
      {
        TraceRecordDataTrace dataRecord = (TraceRecordDataTrace) record;
        return dataRecord.isEmpty();
      }
      return false;
    }
  };

  /**
   * Trace errors filter
   */
  static final TraceFilter ERRORS = new TraceFilter(Messages.ERRORS_TITLE.getLocalisedValue(), null, "ERRORS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceErrorRecord;
    }
  };

  /**
   * Trace warnings filter
   */
  static final TraceFilter WARNINGS = new TraceFilter(Messages.WARNINGS_TITLE.getLocalisedValue(), null, "WARNINGS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceWarningRecord;
    }
  };

  /**
   * Trace info filter
   */
  static final TraceFilter INFO = new TraceFilter(Messages.INFO_TITLE.getLocalisedValue(), null, "INFO")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceInfoRecord;
    }
  };

  /**
   * Trace info filter for debug stop messages
   */
  static final TraceFilter INFO_DEBUG_STOP = new TraceFilter(Messages.INFO_DEBUG_STOP_TITLE.getLocalisedValue(), INFO, "INFO_DEBUG_STOP")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceDebugStopRecord;
    }
  };

  /**
   * Trace timestamp filter
   */
  static final TraceFilter TIMESTAMPS = new TraceFilter(Messages.TIMESTAMPS_TITLE.getLocalisedValue(), null, "TIMESTAMPS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      // Both plain and regressive timestamps are removed by the one filter.
      if ((record instanceof TraceRecordTimestamp) || (record instanceof TraceRecordRegressiveTimestamp))
      {
        return true;
      }
      return false;
    }
  };

  /**
   * Trace cycle count filter
   */
  static final TraceFilter CYCLE_COUNTS = new TraceFilter(Messages.CYCLE_COUNTS_TITLE.getLocalisedValue(), null, "CYCLE_COUNTS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordCycleCount;
    }
  };

  /**
   * Trace context IDs filter
   */
  static final TraceFilter CONTEXT_IDS = new TraceFilter(Messages.CONTEXT_IDS_TITLE.getLocalisedValue(), null, "CONTEXT_IDS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordContextID;
    }
  };

  /**
   * Trace VMIDs filter
   */
  static final TraceFilter VMIDS = new TraceFilter(Messages.VMIDS_TITLE.getLocalisedValue(), null, "VMIDS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordVMID;
    }
  };

  /**
   * Trace exceptions filter
   */
  static final TraceFilter EXCEPTIONS = new TraceFilter(Messages.EXCEPTIONS_TITLE.getLocalisedValue(), null, "EXCEPTIONS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceExceptionRecord;
    }
  };

  /**
   * Filter for trigger records
   */
  static final TraceFilter TRIGGER_PACKETS = new TraceFilter(Messages.TRIGGER_PACKETS_TITLE.getLocalisedValue(), null, "TRIGGER_PACKETS")
  {
    @Override
    public boolean filterOut(TraceRecord record)
    {
      return record instanceof TraceRecordTrigger;
    }
  };

}

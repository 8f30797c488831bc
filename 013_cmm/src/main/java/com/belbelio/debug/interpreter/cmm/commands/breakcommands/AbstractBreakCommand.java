/*
 * Shared groundwork for the CMM break commands. It registers the option names these commands
 * accept, records whether DISable was given, and turns the first parameter into a target address.
 * The address text is either a plain expression, or a function\offset form. A plain expression is
 * evaluated with the CMM variable resolver and read back through unsigned int. The function\offset
 * form is resolved through the symbol tree and the source location table to a break position a
 * number of lines into that function. Subclasses take the text from getAddressParameter, resolve
 * it with getAddress, then use getBreakpointByAddress or getBreakPointControl to act on user
 * breakpoints.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractBreakCommand extends AbstractCMMCommand
{
  // the supported options that BreakSet command can take
  // these are the textual version
  static final String OPTION_PROGRAM = "Program"; //$NON-NLS-1$
  static final String OPTION_READWRITE = "ReadWrite"; //$NON-NLS-1$
  static final String OPTION_READ = "Read"; //$NON-NLS-1$
  static final String OPTION_WRITE = "Write"; //$NON-NLS-1$

  static final String OPTION_PROGRAMPASS = "ProgramPass"; //$NON-NLS-1$
  static final String OPTION_PROGRAMFAIL = "ProgramFail"; //$NON-NLS-1$

  static final String OPTION_MEMORYREADWRITE = "MemoryReadWrite"; //$NON-NLS-1$
  static final String OPTION_MEMORYREAD = "MemoryRead"; //$NON-NLS-1$
  static final String OPTION_MEMORYWRITE = "MemoryWrite"; //$NON-NLS-1$

  static final String OPTION_REGISTERREADWRITE = "RegisterReadWrite"; //$NON-NLS-1$
  static final String OPTION_REGISTERREAD = "RegisterRead"; //$NON-NLS-1$
  static final String OPTION_REGISTERWRITE = "RegisterWrite"; //$NON-NLS-1$

  static final String OPTION_VARREADWRITE = "VarReadWrite"; //$NON-NLS-1$
  static final String OPTION_VARREAD = "VarRead"; //$NON-NLS-1$
  static final String OPTION_VARWRITE = "VarWrite"; //$NON-NLS-1$

  static final String OPTION_ALPHA = "Alpha"; //$NON-NLS-1$
  static final String OPTION_BETA = "Beta"; //$NON-NLS-1$
  static final String OPTION_CHARLY = "Charly"; //$NON-NLS-1$
  static final String OPTION_DELTA = "Delta"; //$NON-NLS-1$
  static final String OPTION_ECHO = "Echo"; //$NON-NLS-1$
  static final String OPTION_SPOT = "Spot"; //$NON-NLS-1$
  static final String OPTION_WATCH = "WATCH"; //$NON-NLS-1$

  static final String OPTION_TRACEENABLE = "TraceEnable"; //$NON-NLS-1$
  static final String OPTION_TRACEDATA = "TraceData"; //$NON-NLS-1$
  static final String OPTION_TRACEON = "TraceON"; //$NON-NLS-1$
  static final String OPTION_TRACEOFF = "TraceOFF"; //$NON-NLS-1$
  static final String OPTION_TRACETRIGGER = "TraceTrigger"; //$NON-NLS-1$
  static final String OPTION_BUSCOUNT = "BusCount"; //$NON-NLS-1$

  static final String OPTION_ONCHIP = "Onchip"; //$NON-NLS-1$

  static final String OPTION_HARD = "HARD"; //$NON-NLS-1$
  static final String OPTION_SOFT = "SOFT"; //$NON-NLS-1$
  static final String OPTION_DISABLE = "DISable"; //$NON-NLS-1$
  static final String OPTION_DISABLEHIT = "DISableHIT"; //$NON-NLS-1$
  static final String OPTION_NOMARK = "NoMark"; //$NON-NLS-1$
  static final String OPTION_EXCLUDE = "EXclude"; //$NON-NLS-1$

  static final String OPTION_DATA_AUTO = "DATA.auto"; //$NON-NLS-1$
  static final String OPTION_DATA_BYTE = "DATA.Byte"; //$NON-NLS-1$
  static final String OPTION_DATA_WORD = "DATA.Word"; //$NON-NLS-1$
  static final String OPTION_DATA_LONG = "DATA.Long"; //$NON-NLS-1$

  static final String OPTION_TASK = "TASK"; //$NON-NLS-1$
  static final String OPTION_COUNT = "COUNT"; //$NON-NLS-1$
  static final String OPTION_CONDITION = "CONDition"; //$NON-NLS-1$
  static final String OPTION_VARCONDITION = "VarCONDition"; //$NON-NLS-1$
  static final String OPTION_CMD = "CMD"; //$NON-NLS-1$
  static final String OPTION_RESUME = "RESUME"; //$NON-NLS-1$
  static final String OPTION_DIALOG = "DIALOG"; //$NON-NLS-1$
 
  /**
   * Set by parseOption when DISable appears and read through isDisabled; nothing in this class
   * clears it, so once true it stays true for this object.
   */
  private boolean fIsDisabled = false;

  /**
   * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand#initializeOptions(java.util.Map)
   */
  @Override
  protected void initializeOptions(Map<String, Boolean> optionsMap)
  {
    super.initializeOptions(optionsMap);

    // Each option is stored under its exact mixed-case spelling; only DISable is registered with
    // true, every other break option with false.
    fKnownOptions.put(OPTION_PROGRAM, false);
    fKnownOptions.put(OPTION_READWRITE, false);
    fKnownOptions.put(OPTION_READ, false);
    fKnownOptions.put(OPTION_WRITE, false);
    fKnownOptions.put(OPTION_PROGRAMPASS, false);
    fKnownOptions.put(OPTION_PROGRAMFAIL, false);

    fKnownOptions.put(OPTION_MEMORYREADWRITE, false);
    fKnownOptions.put(OPTION_MEMORYREAD, false);
    fKnownOptions.put(OPTION_MEMORYWRITE, false);

    fKnownOptions.put(OPTION_REGISTERREADWRITE, false);
    fKnownOptions.put(OPTION_REGISTERREAD, false);
    fKnownOptions.put(OPTION_REGISTERWRITE, false);

    fKnownOptions.put(OPTION_VARREADWRITE, false);
    fKnownOptions.put(OPTION_VARREAD, false);
    fKnownOptions.put(OPTION_VARWRITE, false);

    fKnownOptions.put(OPTION_ALPHA, false);
    fKnownOptions.put(OPTION_BETA, false);
    fKnownOptions.put(OPTION_CHARLY, false);
    fKnownOptions.put(OPTION_DELTA, false);
    fKnownOptions.put(OPTION_ECHO, false);
    fKnownOptions.put(OPTION_SPOT, false);
    fKnownOptions.put(OPTION_WATCH, false);

    fKnownOptions.put(OPTION_TRACEENABLE, false);
    fKnownOptions.put(OPTION_TRACEDATA, false);
    fKnownOptions.put(OPTION_TRACEON, false);
    fKnownOptions.put(OPTION_TRACEOFF, false);
    fKnownOptions.put(OPTION_TRACETRIGGER, false);
    fKnownOptions.put(OPTION_BUSCOUNT, false);
    
    fKnownOptions.put(OPTION_ONCHIP, false);

    fKnownOptions.put(OPTION_HARD, false);
    fKnownOptions.put(OPTION_SOFT, false);
    fKnownOptions.put(OPTION_DISABLE, true);
    fKnownOptions.put(OPTION_DISABLEHIT, false);
    fKnownOptions.put(OPTION_NOMARK, false);
    fKnownOptions.put(OPTION_EXCLUDE, false);

    fKnownOptions.put(OPTION_DATA_AUTO, false);
    fKnownOptions.put(OPTION_DATA_BYTE, false);
    fKnownOptions.put(OPTION_DATA_WORD, false);
    fKnownOptions.put(OPTION_DATA_LONG, false);
    
    fKnownOptions.put(OPTION_TASK, false);
    fKnownOptions.put(OPTION_COUNT, false);
    fKnownOptions.put(OPTION_CONDITION, false);
    fKnownOptions.put(OPTION_VARCONDITION, false);
    fKnownOptions.put(OPTION_CMD, false);
    fKnownOptions.put(OPTION_RESUME, false);
    fKnownOptions.put(OPTION_DIALOG, false);
  }

  @Override
  protected void doInitialize() throws IllegalArgumentException
  {
  }

  /**
   * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand#parseParameters(com.belbelio.debug.interpreter.cmm.parser.Parameter[])
   */
  @Override
  protected void parseParameters(Parameter[] parameters)
    throws IllegalArgumentException
  {
    // A call with no parameters is rejected before execution, with the command's own text in the
    // message; any count of one or more passes without further checks.
    if (parameters.length < 1) {
      throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", toString())); //$NON-NLS-1$;
    }
  }

  /**
   * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand#parseOption(String, String[])
   */
  @Override
  protected void parseOption(String option, String[] arguments)
    throws IllegalArgumentException
  {
    // The base handling runs first. The DISable match ignores case, so "disable" also sets the
    // flag, while DISableHIT does not, because the whole name must match.
    super.parseOption(option, arguments);
    if (option.equalsIgnoreCase(OPTION_DISABLE)) {
      fIsDisabled = true;
    }
  }


  protected String getAddressParameter()
  {
    // Guards against indexing an empty array by giving null when no parameters are held; otherwise
    // it returns the raw text of the first parameter, which getAddress parses.
    return getParameters().length > 0 ? getParameters()[0].getContent() : null;
  }

  protected boolean isDisabled()
  {
    return fIsDisabled;
  }

  protected IUserBreakpoint getBreakpointByAddress(IUserBreakpointControl bpControl, IAddress address) throws DebugException
  {
    // Scans user breakpoints and each one's underlying address breakpoints in list order,
    // returning the first user breakpoint that owns one at an equal address; null means no match,
    // which callers must check.
    List<IUserBreakpoint> uibs = bpControl.listUserBreakpoints();
    for (IUserBreakpoint ubp : uibs) {
      List<? extends IUserAddressBreakpoint> uabs = ubp.listUnderlyingBreakpoints();
      for (IUserAddressBreakpoint bp : uabs) {
        if (address.equals(bp.getAddress())) {
          return ubp;
        }
      }
    }
    return null;
  }

  protected IAddress getAddress(String address, IConnection context, IExecutionContext ec)
    throws ExpressionEvalException, TargetException, DebugException
  {
    // Without a symbol context nothing is parsed: the else branch returns the zero address of ec's
    // execution address space whatever the text says.
    if (context.getSymbolContext(ec) != null) {
      // Matches text holding exactly one non-empty backtick-quoted segment, such as a`b`c. Such
      // text is rebuilt from the part before, the middle passed through expandBackTicks, and the
      // part after; text of any other shape goes on unchanged.
      Pattern backTicks = Pattern.compile("([^`]*)`([^`]+)`([^`]*)"); //$NON-NLS-1$
      Matcher matcher = backTicks.matcher(address);
      if (matcher.matches()) {
        StringBuilder buf = new StringBuilder();
        String beginning = matcher.group(1);
        if (beginning != null) {
          buf.append(beginning);
        }
        buf.append(expandBackTicks(matcher.group(2)));
        String ending = matcher.group(3);
        if (ending != null) {
          buf.append(ending);
        }
        address = buf.toString();
      }

      // The doubled escaping yields a regex for one literal backslash, and the lazy first group
      // splits at the first one. So main\3 gives function main and offset 3, and a\b\c gives a and
      // b\c.
      Pattern linePattern = Pattern.compile("(.+?)\\\\(.+)"); //$NON-NLS-1$
      matcher = linePattern.matcher(address);
      if (matcher.matches()) {
        return getAddressByLineNumber(matcher.group(1), matcher.group(2), context, ec);
      } else {
        // Text without a backslash is evaluated as an expression against the symbol context, and
        // the numeric result becomes an address in ec's execution address space.
        ISymbolContext symbolContext = context.getSymbolContext(ec);
        IExpressionEvaluator exprEval = new ExpressionEvaluator(new CMMVariableResolver());
        IExpressionValue v = exprEval.evaluate(address, symbolContext);
        IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(ec);
        return context.getAddressFactory().createAddress(addressSpace, convertToUnsingedLong(context, v, ec));
      }
    } else {
      IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(ec);
      return context.getAddressFactory().getZeroAddress(addressSpace);
    }
  }

  /**
   * Looks up the base type named unsigned int and wraps the value's typed contents in a new value
   * of that type, keeping its container size, size, offset and endianness. The number is thus read
   * back through unsigned int rather than through the expression's own type.
   */
  private long convertToUnsingedLong(IConnection context, IExpressionValue v, IExecutionContext ec) throws DebugException
  {
    ITypeSymbol uInt = SymbolUtil.findBaseTypeSymbol(context.getSymbolController().getSymbolTable(),"unsigned int");
    ILocation l = v.getLocation();
    LocationValue uValue = new LocationValue(l.getContainerSize(), l.getSize(), l.getOffset(), v.readTyped(ec), l.getContainerEndian());
    ExpressionValue ev = new ExpressionValue(context.getSymbolContext(ec), uInt, uValue);
    return ev.readTypedAsLong(ec);
  }


  /**
   * Collects every symbol under root, root included, that the filter accepts, in depth-first
   * pre-order, so a parent precedes its children and an earlier sibling's subtree precedes a later
   * one.
   */
  private List<ISymbol> searchForSymbols(ISymbol root, ISymbolFilter filter) throws DebugException
  {
    List<ISymbol> result = new ArrayList<ISymbol>();
    searchForSymbols(root, filter, result);
    return result;
  }

  private void searchForSymbols(ISymbol root, ISymbolFilter filter, List<ISymbol> result) throws DebugException
  {
    if (filter.returnSymbol(root)) {
      result.add(root);
    }
    // Descends into all children from findChildSymbols(null) whether or not the parent was
    // accepted, so the whole tree is walked.
    List<ISymbol> children = root.findChildSymbols(null);
    for (ISymbol s : children) {
      searchForSymbols(s, filter, result);
    }
  }

  protected IAddress getAddressByLineNumber(final String fn, final String expr, IConnection context, IExecutionContext ec) throws DebugException, TargetException,
    ExpressionEvalException, PropertyException
  {
    ISymbolContext symbolContext = context.getSymbolContext(ec);
    final String name = fn;
    // Names are compared exactly and case-sensitively, and FUNCTION symbols are searched for first
    // across the whole tree.
    List<ISymbol> symbols = searchForSymbols(symbolContext.getSymbolTable().getRootSymbol(), new ISymbolFilter()
    {
      public boolean returnSymbol(ISymbol symbol) throws DebugException
      {
        if (symbol.getName().equals(name) && symbol.getKind() == SymbolKinds.FUNCTION) {
          return true;
        }
        return false;
      }

      public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
      {
        return symbol.findChildSymbols(null);
      }
    });
    
    // nothing found, retry with the second symbol kind
    if (symbols == null || symbols.size() == 0) {
      symbols = searchForSymbols(symbolContext.getSymbolTable().getRootSymbol(), new ISymbolFilter()
      {
        public boolean returnSymbol(ISymbol symbol) throws DebugException
        {
          if (symbol.getName().equals(name) && symbol.getKind() == SymbolKinds.CODE_OBJECT) {
            return true;
          }
          return false;
        }

        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
        {
          return symbol.findChildSymbols(null);
        }
      });
      // When neither FUNCTION nor CODE_OBJECT symbols match, the name is reported as a symbol that
      // cannot be found.
      if (symbols == null || symbols.size() == 0) {
        throw new ExpressionEvalException(Messages.CANNOT_FIND_SYMBOL.format(fn));
      }
    }

    // With several matches the first in pre-order wins, and the start of its first address range
    // is taken as the function's entry, so the code relies on the symbol having at least one
    // range.
    IAddressRangeScopeSymbol funcSymbol = symbols.get(0).asAddressRangeScopeSymbol();
    IAddress address = funcSymbol.getRanges().get(0).getStart();

    // get the current source location
    if (context.getSymbolContext(ec) == null) {
      throw new UnsupportedOperationException(context.getClass().toString() + " does not support source line info.");
    }
    ISourceLocationTable slt = context.getSymbolController().getSourceLocationTable();
    if (slt == null) {
      throw new UnsupportedOperationException(context.getClass().toString() + " does not support source line info.");
    }

    // The table is cast to ISourceLocationSearch, so a table that does not implement that
    // interface fails here with a ClassCastException.
    ISourceLocationSearch search = (ISourceLocationSearch)slt;
    // The same filter is used for both the function-start lookup and the shifted-line lookup, so
    // every location considered has getBreakPosition true.
    ISourceLocationFilter filter = new ISourceLocationFilter() {
      public boolean returnLocation(ISourceLocation loc) throws DebugException {
        return loc.getBreakPosition();
      }
    };
    
    // With no break-position line at the function's start address, the offset form cannot be
    // resolved, and the error names the function.
    List<ISourceLocation> locations = search.findSourceLocationsByAddress(address, filter);
    if (locations == null || locations.size() == 0) {
      throw new DebugException(Messages.NO_LINE_INFORMATION.format(name));
    }

    ISourceLocation sl = locations.get(0);
    // The first matching location supplies the base line number that the offset is added to.
    int newLine = sl.getSourcePosition().getLine();
    
    // The offset is evaluated by the C expression evaluator against the same symbol context,
    // unlike the plain-address path, which uses ExpressionEvaluator with CMMVariableResolver.
    IExpressionEvaluator exprEval = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
    IExpressionValue exprValue = exprEval.evaluate(expr, context.getSymbolContext(ec));
    ITypeSymbol exprType = exprValue.getTypeSymbol();
    exprType = exprType.getUnderlyingType();
    
    
    // Only the signed, unsigned or char encodings are accepted, and the check runs on the
    // underlying type. Any other encoding hits the default branch, and a non-base or unencoded
    // type hits the else branch; both report the expression as not integral.
    if(exprType.getKind() == SymbolKinds.BASE_TYPE && exprType.getProperties().hasEncoding())
    {
    	Encoding enc = exprType.getProperties().getEncoding();
      switch (enc)
      {
        case SIGNED:
        case UNSIGNED:
        case SIGNED_CHAR:
        case UNSIGNED_CHAR:
          // The long value is narrowed to int before being added. An offset of zero or less skips
          // the second lookup, so locations still holds the function-start result and the
          // candidate is that line's address. A positive offset searches the same source file and
          // image for a break position on the shifted line.
          int lines = (int) exprValue.readTypedAsLong(ec);
          newLine += lines;
          if (lines > 0) {
            ISourcePosition position = new SourcePosition(sl.getSourcePosition().getSourceFile(), newLine, 0);
    
            // get line number for new location
            locations = search.findSourceLocationsBySourcePosition(sl.getImage(), position, filter);
            if (locations == null || locations.size() == 0) {
              throw new DebugException(Messages.CANNOT_SET_ON_LINE.format(Integer.valueOf(lines), fn));
            }
          }
    
          // the new location must still lie within the function
          IAddress candidate = locations.get(0).getAddress();
		        // The candidate is accepted if any of the function's ranges contains it. An offset
		        // that runs past the function's code is rejected below with the offset and the
		        // function name.
		        List<IAddressRange> ranges = funcSymbol.getRanges();
		        for (IAddressRange range : ranges) {
		          if (range.contains(candidate))
		          {
		            return candidate;
		          }
		        }
          throw new DebugException(Messages.CANNOT_SET_ON_LINE.format(Integer.valueOf(lines), fn));
        default:
          throw new CMMException(Messages.EXPRESSION_NOT_INTEGRAL.format(expr));
      }
    }
    else
    {
      throw new CMMException(Messages.EXPRESSION_NOT_INTEGRAL.format(expr));
    }
  }

  private String expandBackTicks(String symbol)
  {
    return symbol;
  }

  /**
   * Both the breakpoint control and the user breakpoint control must be present, and only the user
   * control is returned; a context lacking either is reported as not supporting breakpoints.
   */
  protected IUserBreakpointControl getBreakPointControl(IConnection context) throws DebugException
  {
    if (context.getBreakpointControl() != null && context.getUserBreakpointControl() != null) {
      return context.getUserBreakpointControl();
    } else {
      throw new DebugException(Messages.SUPPLIED_CONTEXT_DOES_NOT_SUPPORT_BREAKPOINTS);
    }
  }

}

/*
 * Evaluates one print request against the current symbol context and hands the resulting value to
 * a subclass's printOutput for formatting. Subclasses set printType, expression, cast and
 * repetition before execute runs. execute then reuses the previous value, evaluates a C
 * expression, reads a block of memory as an int array, or resolves only a type. It may record the
 * value in the state's internal variable history and tries to store it as the last printed
 * address. Errors are collected into the returned result rather than thrown.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationNotPresent;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.CommandResult;

import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractPrintCommand extends AbstractDSCommand {

	// Register Regex
	// Match if the expression doesnt start with a number
	// group outputs full match plus substring.
	protected static final Pattern patRegs   = Pattern.compile("\\$([^\\d\\$].+)");
	/**
	 * Matches one or two dollar signs followed by optional digits and captures the digits: "$$2"
	 * gives group "2", and a lone "$" gives an empty group.
	 */
	protected static final Pattern patIntVar = Pattern.compile("\\${1,2}(\\d*)");

    protected enum PrintType
    {
        EXPRESSION,
        MEMORY_DUMP,
        TYPE
     }

    protected PrintType printType;
    /**
     * An empty expression makes execute reuse the previous value from the state's history instead
     * of evaluating anything.
     */
    protected String expression;
    /**
     * When this is not null, execute rewrites the expression so that it is read through a pointer
     * to this type.
     */
    protected String cast;
    /**
     * The number of ints that a memory dump reads.
     */
    protected int repetition;
    protected int intVarIndex;
    protected ISymbol addressVar;

    public AbstractPrintCommand(final ParsedCommand pe, final ICommandHandle handle) {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(final IConnection connection, final IExecutionContext execContext, final DSInternalState state)
         throws DSException
   {


       // Output listener that stores values for output
       final ICommandResult result = new CommandResult();

       try
       {
           IExpressionValue value = null;
           final ISymbolContext context = state.getSymbolContext(execContext);
           // This stays 0 unless the value is added to the internal variable history, and it is
           // passed to printOutput as the value's history position.
           int currentInternalPosition = 0;
           
           // Every expression and type in this method is parsed with the C-language evaluator.
           IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
           
           if (expression.equals("")) {
               // No expression: reuse the previous value from the history
               value = state.getPreviousVariable();
               // With no earlier value in the history there is nothing to reuse, so the error is
               // returned and the last printed address is left unchanged.
               if (value == null) {
                   result.addError(new DSException(Messages.HISTORY_IS_EMPTY.format()));
                   return result;
               }
               // A reused value is always added to the history again, whatever updateHistory
               // returns.
               currentInternalPosition = state.addInternalVariable(value);
           } else {               
               if (cast != null) {
                   // For example, cast "char" with expression "p" becomes "*(char *)(p)", and the
                   // rewritten text replaces the expression field.
                   expression = "*(" + cast + " *)(" + expression + ")";
               }
               ExpressionLocationFactory factory = new ExpressionLocationFactory();

               switch (printType) {
                   case EXPRESSION:                       
                       value = evaluator.evaluate(expression, context);
    
                       // Evaluated values are recorded only by subclasses that override
                       // updateHistory to return true.
                       if (updateHistory())
                       {
                          currentInternalPosition = state.addInternalVariable(value);
                       }
                       break;
                   case MEMORY_DUMP:

                       ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
                       // The first base type named int found under the root symbol sets the
                       // element type and size of the dump.
                       List<ISymbol> symbols = root.findChildSymbols(new NameFilter("int", SymbolFilterFactory.BASE_TYPE_FILTER));
                       ITypeSymbol intType = symbols.get(0).asTypeSymbol();
                       // The size is given in bits and divided by 8, so a 32-bit int gives intSize
                       // 4.
                       int intSize = (int) intType.getSizeInBits(context).readTypedAsLong(execContext)/8;

                       ITypeSymbol intArrayType = SymbolUtil.getArray(intType, context, repetition);
                       IExpressionValue startAddress = evaluator.evaluate(expression, context);

                       // This reads repetition times intSize bytes from the address of the
                       // evaluated expression: intSize 4 and repetition 3 read 12 bytes, and
                       // createValueLocation then receives 96 for both bit-size arguments.
                       byte[] dump = connection.getDataMemoryAccess().readMemory(execContext,
                            startAddress.getLocation().getAddress(),
                            repetition * intSize);
                       // Build an int array value from the memory read

                       value = factory.createValueLocation(context, intArrayType, intSize * repetition * 8,
                            intSize * repetition * 8, 0L, dump);

                       if (updateHistory()) {
                          currentInternalPosition = state.addInternalVariable(value);
                       }
                       break;
                   case TYPE:

                       // The value is resolved as a type only, with a location marked not present
                       // and sized to the type, so printOutput gets a type with no data behind it.
                       if (value == null) {
                           final ITypeSymbol type = evaluator.evaluateType(expression, state.getSymbolContext(execContext));
                           final ILocation loc = new LocationNotPresent(SymbolUtil.getSymbolSize(type, context));
                           value = new ExpressionValue(context, type, loc);
                       }

                       break;

                   default:
                       // Any other print type is reported as an invalid argument to print.
                       result.addError(new DSException(Messages.INVALID_ARGUMENT.format(expression, "print")));
                       return result;
               }
           }
           if (value != null) {
           	// An empty output prefix is passed, and the position is 0 when no history entry was
           	// made.
           	printOutput(result, value, "", context, currentInternalPosition);

	        // If we're a pointer to some data, save it as the last printed address
	        int kind = value.getTypeSymbol().getKind();
	        // Pointers, references and functions are stored as they are, and other values are
	        // stored as a pointer to them.
	        if (kind == SymbolKinds.REFERENCE_TYPE ||
	               kind == SymbolKinds.POINTER_TYPE ||
	               kind == SymbolKinds.FUNCTION_TYPE) {
               
	           state.setLastPrintedAddress(value);
	         } else {
		         // Values that cannot be turned into a pointer throw
		         // UnsupportedOperationException, which is ignored here, so the previous last
		         // printed address stays and the print still succeeds.
		         try {
	               state.setLastPrintedAddress(new ExpressionLocationFactory().createPointerLocation(context, value));
		         } catch (UnsupportedOperationException e) {
	                 // Do nothing
		         }
	         }
           } else {
               // A null value means evaluation produced nothing to print.
               result.addError(new DSException(Messages.INVALID_ARGUMENT.format(expression, "print")));
               return result;
           }
       }
       catch (final UnsupportedOperationException e)
       {
       	   // An UnsupportedOperationException from evaluation or memory access outside the pointer
       	   // step above is reported as a failure to parse the line.
       	   result.addError(new DebugException(Messages.FAILED_TO_PARSE_LINE));
       }
       catch (DebugException de)
       {
       	    // Debug errors are attached to the result rather than propagated, so callers receive
       	    // them with any output.
       	    result.addError(de);
       }

       return result;
   }
   /**
    * @return whether this command should add the printed value to the internal variable history
    */
   protected boolean updateHistory()
   {
      // By default, evaluated and dumped values are kept out of the history.
      return false;
   }

    /**
     * writes the output depending on the setting and sets the internal variable values
     *
     * @param result
     * @param value
     * @param outputPrefix
     * @param context
     * @param currentInternalPostion
     * @throws DebugException
     */
    abstract protected void printOutput(final ICommandResult result, final IExpressionValue value, final String outputPrefix, final ISymbolContext context, final int currentInternalPostion)
         throws DebugException;
}

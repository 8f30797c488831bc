/*
 * Builds the text for a command that lists breakpoints: it fetches the connection's user
 * breakpoints, sorts them by ID, and renders a table with one row per resolved address, or one
 * pending row for a deferred breakpoint. Each breakpoint can then add detail rows for its
 * description, hit count, context restrictions, parameters, ignore count, condition, script and
 * original expression. executeThisCommand calls formatUserBreakPoint for each breakpoint, which
 * calls lookupBreakpoint to describe each address; lookupBreakpoint in turn uses printImageName,
 * getFuncOffset and resolveSourceFile. lookupBreakpoint stores an address in the lastAddress
 * field, and executeThisCommand reads that field after the loop to update the debugger state. The
 * static conditionTypes table is shared by the resolved and pending paths to choose a breakpoint's
 * type label.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Prints a summary of current break points.
 * 
 */
public class InfoBreakPoints extends AbstractParentCommand
{
    /**
     * Ordered pairs of address condition keys and their localised type labels. Both type lookups
     * walk it in insertion order and stop at the first match, so a breakpoint carrying several of
     * these conditions gets the label of the earliest one: software before hardware, then access,
     * read and write watchpoints.
     */
    private static final TupleList<PropertyKey<IAddress>, String> conditionTypes;
    
    /**
     * Written by lookupBreakpoint each time it describes an execution breakpoint, so after the
     * listing loop it holds the value derived from the last such row. It is an instance field and
     * is not reset at the start of executeThisCommand.
     */
    private IAddress lastAddress;
    
    /**
     * Runs once when the class loads, so each label is fetched a single time rather than on every
     * listing.
     */
    static
    {
        conditionTypes = new TupleList<PropertyKey<IAddress>, String>();
        conditionTypes.add(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS,
                Messages.BREAKPOINT.getLocalisedValue());
        conditionTypes.add(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS,
                Messages.HW_BREAKPOINT.getLocalisedValue());
        conditionTypes.add(BreakpointConditions.DATA_ACCESS_ADDRESS,
                Messages.ACCESS_WATCHPOINT.getLocalisedValue());
        conditionTypes.add(BreakpointConditions.DATA_READ_ADDRESS,
                Messages.READ_WATCHPOINT.getLocalisedValue());
        conditionTypes.add(BreakpointConditions.DATA_WRITE_ADDRESS,
                Messages.WRITE_WATCHPOINT.getLocalisedValue());
    }
    
    /**
     * Construct a new break point command.
     * 
     * @param parsed The parsed command to execute.
     * @param parent The command factory handle.
     */
    public InfoBreakPoints( ParsedCommand parsed, ICommandHandle parent )
    {
        super( parsed, parent );
    }

    @Override
    protected ICommandResult executeThisCommand( IConnection connection, IExecutionContext executionContext, DSInternalState state ) throws DSException
    {
        try
        {
            // Result object supplied by the parent command; the table or the empty-list message is
            // appended to it, and the same object is returned.
            ICommandResult result = getCommandResult();
            
            // Get breakpoints, sorted by ID.
            List<IUserBreakpoint> bps = new ArrayList<IUserBreakpoint>( connection.getUserBreakpointControl().listUserBreakpoints() );        
            Collections.sort( bps, new Comparator<IUserBreakpoint>() {
                
                public int compare( IUserBreakpoint o1, IUserBreakpoint o2 )
                {
                    try
                    {
                        // Compares IDs as numbers, so breakpoint 2 sorts before breakpoint 10.
                        return Integer.valueOf( BreakpointHelper.getId( o1 ) ).compareTo( Integer.valueOf( BreakpointHelper.getId( o2 ) ) );   
                    }
                    catch ( DebugException e )
                    {
                        // If either ID cannot be read, the pair is treated as equal. The sort
                        // therefore carries on, and that breakpoint stays wherever the stable sort
                        // leaves it.
                        return 0;
                    }           
                }
            } );            
            
            
            // Build a table of user breakpoint descriptions.
            if ( bps.size() != 0 ) 
            {
                // Six columns: number, type, lifespan, enabled, address and location. Six-argument
                // rows added by formatUserBreakPoint must follow this order; single-argument rows
                // carry the detail lines beneath a breakpoint.
                TableRenderer renderer = new TableRenderer(false, Messages.NUMBER_HEADER.getLocalisedValue(), Messages.TYPE_HEADER.getLocalisedValue(),
                        Messages.LIFESPAN_HEADER.getLocalisedValue(),Messages.ENABLED_HEADER.getLocalisedValue(),
                        Messages.ADDRESS_HEADER.getLocalisedValue(), Messages.WHERE_HEADER.getLocalisedValue());
    
                // Each breakpoint can add several rows, or none at all when it is resolved but has
                // no underlying address breakpoints.
                for (IUserBreakpoint ubp : bps) {
                    formatUserBreakPoint( ubp, connection, executionContext, state, renderer );
                }
    
                // Only lookupBreakpoint sets lastAddress, and only for execution breakpoints. A
                // listing that holds nothing but watchpoints leaves it null, unless an earlier run
                // on this instance already set it.
                if (lastAddress != null) {
                    // Update last address so that info_line <addr> works.
                    state.setLastPrintedAddress(connection, lastAddress);
                }
                // The whole rendered table goes into the result as a single info message.
                result.addInfo( new UnlocalisedMessage( renderer.toString() ) );
            }
            else 
            {
                // An empty listing gives one "no breakpoints" message instead of a table with only
                // headers.
                result.addInfo( Messages.NO_BREAKPOINTS.format() );
            }
    
            // Provide results
            return result;
        }
        catch (DebugException de)
        {
            // Any DebugException from listing or formatting aborts the whole command, and the rows
            // built so far are discarded.
            throw new DSException( Messages.FAILED_TO_LIST_BREAK_POINTS, de);
        }       
        
    }

    /**
     * Format a user breakpoint description and add it to the renderer.
     * @param userBp A user breakpoint.
     * @param connection The current engine.
     * @param executionContext The current execution context.
     * @param state The debugger internal state.
     * @param renderer The renderer to add the breakpoint to.
     * @throws DebugException
     */
    private void formatUserBreakPoint( IUserBreakpoint userBp, IConnection connection, IExecutionContext executionContext, DSInternalState state, TableRenderer renderer ) throws DebugException 
    {          
        // The ID, original expression, description and hit count are all read from this property
        // map. The temporary flag is read again from the breakpoint itself.
        IProperties props = userBp.getUserBreakpointProperties();

        //
        // Get common properties
        //
        int number = -1;
        // Without an ID, the number stays -1, which later turns the number column into "-".
        if ( props.contains( UserBreakpointProperties.ID_PROPERTY ) ) 
        {
            number = props.getProperty( UserBreakpointProperties.ID_PROPERTY ).intValue();
        }

        // Only the resolved branch assigns this, and it ends up holding the location of the last
        // underlying breakpoint. It stays null for pending breakpoints, which suppresses the "set
        // on" row at the end of the method.
        String breakLocation = null;
        String origExpr = null;

        if ( props.contains( UserBreakpointProperties.ORIGINAL_EXPRESSION ) ) 
        {
            origExpr = props.getProperty( UserBreakpointProperties.ORIGINAL_EXPRESSION );
        }

        // The lifespan depends only on whether the temporary property is present, not on its
        // value.
        String lifespan = Messages.PERMANENT_LIFESPAN.getLocalisedValue();
        if ( userBp.getUserBreakpointProperties().contains( UserBreakpointProperties.TEMP_BREAK_PROPERTY ) ) 
        {
            lifespan = Messages.TEMPORARY_LIFESPAN.getLocalisedValue();
        }

        // Two paths: a resolved breakpoint gets one row per underlying address breakpoint, and a
        // deferred one gets a single pending row.
        if ( userBp.isDeferred() == false ) 
        {
            List<IUserAddressBreakpoint> underLyingBps = new ArrayList<IUserAddressBreakpoint>( userBp.listUnderlyingBreakpoints() );
            // Sorted with BreakpointSorter so the sub-numbers below are assigned in a repeatable
            // order.
            Collections.sort( underLyingBps, BreakpointSorter.BREAKPOINT_SORTER );

            if ( underLyingBps.size() == 0 ) 
            {
                // Returning here also skips every detail row further down, so a resolved
                // breakpoint with no addresses produces no output at all.
                return;
            } 
            else 
            {
                for ( int i = 0; i < underLyingBps.size(); i++ ) 
                {
                    IUserAddressBreakpoint bp = underLyingBps.get( i );

                    // Format break point number.
                    String bpnum; 
                    if ( underLyingBps.size() > 1 )
                    {
                        // Sub-numbering applies when one user breakpoint maps to several
                        // addresses. ID 3 with two addresses gives rows "3.1" and "3.2"; with one
                        // address the row is just "3".
                        bpnum = String.format( "%1$d.%2$d", number, i + 1 );
                    }
                    else
                    {
                        bpnum = Integer.toString( number );
                    }
                    // Checked after formatting, so a missing ID replaces both the plain and the
                    // dotted form with "-".
                    if ( number < 0 ) 
                    {
                        bpnum = "-";
                    }
                    
                    // Enabled status.
                    String enabled; 
                    if ( bp.isEnabled() ) 
                    {
                        enabled = Messages.YES_ABBREV.getLocalisedValue();
                    } 
                    else 
                    {
                        enabled = Messages.NO_ABBREV.getLocalisedValue();
                    }
                    // The SKIPPED message wraps the yes/no text, so the row shows the enabled
                    // state and the skipped state together.
                    if ( bp.isSkipped() ) 
                    {
                        enabled = Messages.SKIPPED.getLocalisedValue( enabled );
                    }

                    // Address.
                    String address = bp.getAddress().toString();

                    // Set break point type.
                    String type = null; 
                    // The first condition in conditionTypes that the engine-level breakpoint has
                    // selected gives the type. If it has none of them, the AUTO label is used.
                    for ( Iterator<Tuple<PropertyKey<IAddress>, String>> typeIterator = conditionTypes.iterator(); typeIterator.hasNext(); )
                    {
                        Tuple<PropertyKey<IAddress>, String> candidate = typeIterator.next();
                        PropertyKey<IAddress> conditionType = candidate.ta;
                        if ( bp.getInternalBreakpoint().findSelectedCondition( conditionType ) != null )
                        {
                            type = candidate.tb;
                            break;
                        }
                    }
                    
                    if ( type == null ) 
                    { 
                        type = Messages.AUTO.getLocalisedValue();
                    }
                    
                    // Work out breakpoint location.
                    boolean printImage = printImageName( connection, executionContext );
                            
                    // printImageName is evaluated again for every row just before this call. Its
                    // result only matters when no source position is found, where it decides
                    // whether image and function details are added.
                    breakLocation = lookupBreakpoint( bp, 
                            connection, 
                            executionContext,
                            printImage );
                    // Row for one address; the lifespan and the derived number are shared by all
                    // rows of the same user breakpoint.
                    renderer.addRow( bpnum, type, lifespan, enabled, address, breakLocation );
                }
            }
        }
        else 
        {
            // Pending breakpoint, not yet resolved to an address.
            String type = null;
            // A pending breakpoint has no engine-level breakpoint yet, so its type comes from the
            // address conditions requested for it. A null list leaves the type as AUTO.
            List<PropertyKey<IAddress>> forcedBpTypes = userBp.getAddressConditionsForBreakpoint();
            if ( forcedBpTypes != null ) 
            {
                for ( Iterator<Tuple<PropertyKey<IAddress>, String>> iter = conditionTypes.iterator(); iter.hasNext(); )
                {
                    Tuple<PropertyKey<IAddress>, String> candidate = iter.next();
                    // Uses the same priority order as the resolved path, so a request for both
                    // software and hardware conditions shows the software label.
                    if ( forcedBpTypes.contains( candidate.ta ) )
                    {
                        type = candidate.tb;
                        break;
                    }
                }    
            }

            if (type == null) 
            { 
                type = Messages.AUTO.getLocalisedValue();
            }

            String enabled;
            // Enabled state is taken from the user breakpoint itself because there are no
            // underlying breakpoints; the skipped flag is not shown for pending rows.
            if ( userBp.isEnabled() ) 
            {
                enabled = Messages.YES_ABBREV.getLocalisedValue();
            } 
            else 
            {
                enabled = Messages.NO_ABBREV.getLocalisedValue();
            }
            
            // Work out breakpoint expression.
            ISourceFileLocate locate = connection.getSymbolController().getSourceLocate();
            String expression = null;
            IUserBreakpointLocation loc = userBp.getBreakLocation();
            // The location column is rebuilt from the location that was requested. A kind not
            // handled below leaves the expression null.
            switch ( loc.getBreakLocationKind() )
            {
                case RAW_ADDRESS:
                {
                    StringBuilder addrBuilder = new StringBuilder();
                    // The separator is empty before the first address, so two addresses A and B
                    // produce "A, B".
                    String addressSeparator = "";
                    for ( IAddress addr : loc.getRawAddresses() )
                    {
                        addrBuilder.append( addressSeparator );
                        addrBuilder.append( addr.toString() );
                        addressSeparator = ", ";
                    }
                    expression = addrBuilder.toString();
                    break;
                }
                case SOURCEPOSITION:
                {
                    StringBuilder posBuilder = new StringBuilder(); 
                    ISourcePosition pos = loc.getSourceLocation();
                    
                    // The file name is replaced by a local path when the locator finds one,
                    // otherwise the full path from the symbols is used.
                    posBuilder.append( resolveSourceFile( locate, pos.getSourceFile() ) );
                    posBuilder.append( ":" );
                    posBuilder.append( pos.getLine() );
                    int column = pos.getColumn();
                    if ( column > 0 )
                    {
                        posBuilder.append( "," );
                        posBuilder.append( column );
                    }
                    expression = posBuilder.toString();
                    break;
                }
                case FUNCTION:
                {
                    StringBuilder funcBuilder = new StringBuilder();
                    String file = loc.getFunctionCompUnit();
                    String func = loc.getFunctionName();                    
                    // The compilation unit prefix is optional: with a file the text is
                    // "unit:func", and without one it is just the function name.
                    if ( file != null )
                    {
                        funcBuilder.append( file );
                        funcBuilder.append( ":" );
                    }
                    funcBuilder.append( func );
                    expression = funcBuilder.toString();
                    break;
                }
                case EXPRESSION:
                {
                    expression = loc.getExpression();
                    break;
                }
                default:
                {
                    break;
                }
            }

            // A pending breakpoint never has sub-rows, so its number has no dotted suffix.
            String bpnum = Integer.toString( number );
            if ( number < 0 )
            {
                bpnum = "-";
            }
            // The PENDING label fills the address column, since no address exists yet.
            renderer.addRow( bpnum, type, lifespan, enabled, Messages.PENDING.getLocalisedValue(), expression );
        }

        // Add description of break point (if available).
        if ( props.contains( UserBreakpointProperties.DESCRIPTION ) ){
            // The description goes in the last column with the other five left blank, so it lines
            // up under the location text.
            renderer.addRow( "", "", "", "", "", props.getProperty( UserBreakpointProperties.DESCRIPTION ).getLocalisedValue() );
        }

        // These values are read here but rendered further down. The detail rows appear in a fixed
        // order: hit count, contexts, virtual machine, parameters, ignore count, condition,
        // script, then original expression.
        String cond = userBp.getCondition(); 
        String scriptName = userBp.getScript();
        int currentIgnore = userBp.getCurrentIgnoreCount();
        int setIgnore = userBp.getSetIgnoreCount();
        
        // Add breakpoint hit count.
        int hitCount = 0;
        // A missing hit-count property leaves the count at 0, and only a count above 0 adds a row.
        if ( props.contains( UserBreakpointProperties.UBP_HIT_COUNT ) )
        {
            hitCount = props.getProperty( UserBreakpointProperties.UBP_HIT_COUNT );
        }
        
        if ( hitCount > 0 )
        {
            renderer.addRow( Messages.HIT_COUNT.format( hitCount ).getLocalisedValue() );
        }
        
        // Add breakpoint execution contexts, if any
        if ( userBp.getExecutionContexts().isEmpty() == false ) {
            // With several contexts, their identifiers are joined with ", " and the kind of the
            // first context alone decides between core and thread wording.
            if ( userBp.getExecutionContexts().size() != 1 )
            {
                StringBuilder sb = new StringBuilder();
                for ( IExecutionContext t : userBp.getExecutionContexts() )
                {
                    // The separator is added only once something has been appended, so there is no
                    // leading comma.
                    if ( sb.length() > 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( t.getDebuggerIdentifier() );
                }
                
                switch ( userBp.getExecutionContexts().get( 0 ).getKind() )
                {
                    case CORE:
                        renderer.addRow( Messages.ONLY_FOR_CORES.format( sb.toString() ).getLocalisedValue() );
                        break;
                    default:
                        renderer.addRow( Messages.ONLY_FOR_THREADS.format( sb.toString() ).getLocalisedValue() );
                        break;
                }
            }
            else 
            {
                // A single context is named directly, worded as a core or a thread according to
                // its kind.
                switch ( userBp.getExecutionContexts().get( 0 ).getKind() )
                {
                    case CORE:
                        renderer.addRow( Messages.ONLY_FOR_CORE.format(userBp.getExecutionContexts().get( 0 ).getDebuggerIdentifier() ).getLocalisedValue() );
                        break;
                    default: 
                        renderer.addRow( Messages.ONLY_FOR_THREAD.format(userBp.getExecutionContexts().get( 0 ).getDebuggerIdentifier() ).getLocalisedValue() );
                        break;
                }
            }
        }
        
        // Add breakpoint virtual machine context, IF NOT NULL
        if ( userBp.getVMID() != null ) {
            // Restriction to a virtual machine is shown only when an ID is set.
            renderer.addRow( Messages.ONLY_FOR_VIRTUAL_MACHINE.format( userBp.getVMID() ).getLocalisedValue() );
        }

        // Adds one detail row per parameter, using the parameter's own description text.
        for ( IUserBreakpointParameter<?> parameter : userBp.listParameters() ){
            renderer.addRow( parameter.getDescription() );
        }

        // Shown as current/set; for example, a current count of 1 and a set count of 3 renders as
        // "1/3". Nothing is shown when the set count is 0 or less.
        if ( setIgnore > 0 ){
            renderer.addRow( Messages.WILL_BE_IGNORED.format( currentIgnore + "/" + setIgnore ).getLocalisedValue() );
        }

        // Add breakpoint condition (if available).
        if ( cond != null && cond.trim().length() != 0 ){
            // A condition made only of whitespace is treated as absent.
            renderer.addRow( Messages.STOP_ONLY_IF.format( cond ).getLocalisedValue() );
        }

        // Add breakpoint script (if available).
        if ( scriptName != null && scriptName.trim().length() != 0 ){
            // A script name made only of whitespace is treated as absent, just like the condition.
            renderer.addRow( Messages.EXECUTE_BREAK_SCRIPT_INFO.format( scriptName ).getLocalisedValue() );
        }

        // Show the original expression if it differs from the resolved location.
        if ( origExpr != null && origExpr.isEmpty() == false ) {
            // Shown only when an original expression exists and differs from the computed
            // location. For a resolved breakpoint with several addresses, the comparison uses the
            // location of the last row.
            if ( breakLocation != null && origExpr.equals( breakLocation ) == false ){
                renderer.addRow( Messages.SET_ON.format( origExpr ).getLocalisedValue() );
            }
        }
    }
    
    /**
     * Attempt to determine whether a breakpoint should include information on the image
     * name as well as the function.
     * @param connection The current debug connection.
     * @param executionContext The execution context to check.
     * @return <code>True</code> if image names should be printed about functions where
     * breakpoints are located.
     * @throws DebugException
     * @throws TargetException
     * @throws FeatureNotSupportedException
     */
    private boolean printImageName( IConnection connection,
                                    IExecutionContext executionContext ) throws DebugException, TargetException, FeatureNotSupportedException
    {
        // Test 1: if there are any dynamic libraries loaded, always print image name.
        boolean printImage = false;
        // A DebugException from the dynamic library control is swallowed and printImage stays
        // false, so the symbol-table test below decides instead.
        try
        {
            IDynamicLibraryControl dynLibControl = connection.getDynamicLibraryControl();   
            // A single loaded dynamic object is enough to request image names.
            printImage =  ( dynLibControl.listObjects().size() > 0 );
        }
        catch ( DebugException e )
        {
        }
        
        if ( !printImage )
        {
            // Test 2: if there is more than one image in the symbols, always print image name.
            List<ISymbol> images = connection
                .getSymbolController()
                .getSymbolTable()
                .getRootSymbol()
                .findChildSymbols( SymbolFilterFactory.IMAGE_FILTER );
            // More than one image symbol under the root means image names are needed; a null or
            // single-entry list gives false.
            printImage = ( images != null && images.size() > 1 );
        }
        return printImage;
    }
    
    /**
     * Retrieve the breakpoint description for a given, actual breakpoint.
     * 
     * @param bp The actual breakpoint to get a description of. This is the
     * 'low level' breakpoint that is installed with the engine. 
     * @param connection The debug context.
     * @param context The current execution context.
     * @param printInfo Determines whether the image name should be included
     * in the breakpoint information.
     * @return A breakpoint description.
     * @throws DebugException 
     */
    private String lookupBreakpoint( IUserAddressBreakpoint bp, IConnection connection, IExecutionContext context, boolean printInfo ) throws DebugException
    {
        // Condition tests run on the engine-level breakpoint, which holds the selected address
        // conditions.
        IBreakpoint underBp = bp.getInternalBreakpoint();
        ISymbolTable symTab = connection.getSymbolController().getSymbolTable();
        // Hardware watch point?
        if ( underBp.findSelectedCondition( BreakpointConditions.DATA_ACCESS_ADDRESS ) != null ||
             underBp.findSelectedCondition( BreakpointConditions.DATA_READ_ADDRESS ) != null ||
             underBp.findSelectedCondition( BreakpointConditions.DATA_WRITE_ADDRESS ) != null )
        {
            // For a watchpoint, the first data object symbol covering the address names it. When
            // no symbol is found, control falls through to the empty string at the end of the
            // method.
            IAddress address = bp.getAddress();
            List<IAddressRangeSymbol> symbols = symTab.findSymbolsByAddress( address, SymbolFilterFactory.DATA_OBJECT_FILTER );
            
            if ( !symbols.isEmpty() )
            {
                return Messages.WATCH_POINT_DESCRIPTION
                                .format( symbols.get( 0 ).getName() )
                                .getLocalisedValue();
            }
        } 
        // Execute break point or hardware break point? 
        else 
        {
            // For execution breakpoints, the address moved back by 4 is stored in lastAddress,
            // which executeThisCommand later hands to the debugger state.
            IAddress address = bp.getAddress();
            // Update last looked up address so that 'info line' defaults work.
            lastAddress = address.addOffset( -4 );
            
            IAddressDescriber describer = connection.getAddressDescriber();
            // If several descriptions share a kind, the loop keeps the last one of each kind.
            List<IAddressDescription> descs = describer.getAllAddressDescriptions( address );
            
            
            ISourcePosition pos = null;
            ISymbol function = null;
            String imageName = null;
            for ( IAddressDescription desc : descs ){
                switch ( desc.getLocationKind() ){
                    case SOURCE:
                        pos = desc.getPos();
                        break;
                    case FUNCTION : 
                        function = desc.getSymbol();
                        break;
                    case IMAGE :
                        imageName = desc.getName();
                        break;
                    default:
                        // Not interested...
                }
            }
            
            // A source position wins over everything else. The function name is added when known,
            // giving the BREAK_POINT_DESC form, otherwise only file and line are shown.
            if ( pos != null ) {
                // First priority: source level information, with function if known.
                String fileName = resolveSourceFile( connection.getSymbolController().getSourceLocate(),
                                                     pos.getSourceFile() );
                int line = pos.getLine();
                
                if ( function != null ) {
                    String funcName = function.getName();
                    return Messages.BREAK_POINT_DESC
                        .format( funcName, fileName, line )
                        .getLocalisedValue(); 
                }
                else {
                    return Messages.BREAK_POINT_NO_FUNC
                                .format( fileName, line )
                                .getLocalisedValue();
                }
            }
            else {
                // Second priority: function information.
                if ( printInfo ) {
                    // With image printing on, the function offset and image are combined when both
                    // are known, otherwise whichever one is known is used. With neither, control
                    // reaches the empty string.
                    if ( function != null && imageName != null ) {
                        String funcOffset = getFuncOffset( function, address, 
                                                           connection.getSymbolContext( context ) );
                        return Messages.BREAKPOINT_AT_FUNC_ADDR_IN_IMAGE
                                   .format( funcOffset, imageName )
                                   .getLocalisedValue();
                    }
                    else if ( function != null ) {
                        return getFuncOffset( function, address, 
                                                           connection.getSymbolContext( context ) );
                    }
                    else if ( imageName != null ) {
                        return Messages.BREAKPOINT_IN
                                   .format( imageName )
                                   .getLocalisedValue();
                    }
                }
                else if ( function != null ) {
                    // With image printing off, the image name is ignored and only a known function
                    // is shown.
                    return getFuncOffset( function, address,
                            connection.getSymbolContext( context ) );
                }
                else if ( bp.getUserBreakpoint().getBreakLocation().getBreakLocationKind() == IUserBreakpointLocation.UserBreakpointLocationKind.EXPRESSION )
                {
                    // As a last resort, a breakpoint set by expression shows the user's expression
                    // text.
                    return bp.getUserBreakpoint().getBreakLocation().getExpression();
                }
                return "";
            }
        }
    
        // No information: return nothing.
        return "";
    }

    /**
     * Get a description of an address relative to a given base context.
     * 
     * @param function The symbol on which the address falls.
     * @param address The address to get a description for.
     * @param context The base context.
     * @return A function/offset description.
     * @throws DebugException 
     */
    private String getFuncOffset( ISymbol function, IAddress address, ISymbolContext context ) throws DebugException 
    {
        // Produces "<name>" or "<name+offset>"; for example, if offsetFrom yields 16 for an
        // address inside main, the result is "<main+16>".
        StringBuilder sb = new StringBuilder();
        sb.append( "<" + function.getName() );
        IAddress funcAddress = SymbolUtil.getAddress( function, context );
        // No offset is added when the function's address cannot be found in this context, or when
        // it equals the breakpoint address.
        if ( funcAddress != null && funcAddress.equals( address ) == false ) {
            sb.append( "+" );
            sb.append( address.offsetFrom( funcAddress ) );                        
        }
        sb.append( ">" );
        
        return sb.toString();
    }
    
    /**
     * Resolves a source file name to a local path if it can be found, otherwise
     * returns the full path name from the symbols.
     * 
     * @param locate The source file locator.
     * @param name The source file name to resolve.
     * @return The local or full file name.
     * @throws DebugException
     */
    private String resolveSourceFile( ISourceFileLocate locate, ISourceFileName name )
        throws DebugException
    {
        // The locator's local path is preferred; if nothing is found, the full path recorded in
        // the symbols is returned.
        ISourceFileName resolved = locate.findSourceFile( name );
        return resolved == null ? 
                name.getFullPathName().toString() :
                resolved.getLocalPathName().toString();
    }

}

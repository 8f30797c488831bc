/*
 * Reads the Linux kernel's identification strings from target memory. It evaluates the C
 * expression for init_nsproxy's uts_ns->name struct and reads six of its string members into a
 * LinuxVersion. enableControl reads the version and caches it. getVersion returns that cache only
 * while the control is enabled, and disableControl drops both the cache and the flag.
 * canReadKernelVersion does the same read as a probe, and a release that does not begin with a 2.x
 * or 3.x number is rejected.
 */
package com.belbelio.debug.os.linuxkernel.version;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.debug.os.linuxkernel.SymbolSearchHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This classes purpose is to read the kernel version
 */
public class LinuxKernelVersionControl implements IOSVersionControl
{
	// The release string must contain a 2.x or 3.x version number
	private Pattern KERNEL_VERSION_PATTERN = Pattern.compile("[2-3]\\.\\d+.*");
	private static final String VERSION_STRUCT_EXPR = "\"nsproxy.c\"::init_nsproxy.uts_ns->name";
	private static final String VERSION_STRUCT = "\"nsproxy.c\"::init_nsproxy";
	private static final String DOMAINNAME_MEMBER = "domainname";
	private static final String MACHINE_MEMBER = "machine";
	private static final String VERSION_MEMBER = "version";
	private static final String NODENAME_MEMBER = "nodename";
	private static final String SYSNAME_MEMBER = "sysname";
	private static final String RELEASE_MEMBER = "release";
	/**
	 * Cached result of the last successful read; null before the first read and after
	 * disableControl, and reset to null when a member read or the release check fails.
	 */
	private LinuxVersion version;
	private final IExpressionEvaluator expressionEval;
	private IConnection connection;
	/**
	 * Gates getVersion and is set only after enableControl has a cached version, so a read that
	 * throws leaves it false.
	 */
	private boolean controlEnabled = false;
	
	public LinuxKernelVersionControl(IConnection connection) throws ExpressionEvalException
	{
		this.connection = connection;
		// A single C-language evaluator serves both expressions this class evaluates.
		this.expressionEval = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
	}
	
	@Override
	public LinuxVersion getVersion() throws DebugException
	{
		if (!controlEnabled)
		{
			throw new DebugException(Messages.LINUX_SUPPORT_NOT_ACTIVE);
		}
		return version;
	}

	@Override
	public void enableControl(IExecutionContext execContext) throws DebugException
	{
		// If the version is not available, read it
		if (version == null)
		{
			// Skipped when canReadKernelVersion has already cached a version; if the read throws,
			// the exception leaves before controlEnabled is set.
			readKernelVersion(execContext);
		}
		
		controlEnabled = true;
	}

	@Override
	public void disableControl(IExecutionContext execContext)
	{
		// Clearing the cache makes the next enableControl read the target again instead of reusing
		// this version.
		version = null;
		controlEnabled = false;
	}
	
	@Override
	public void cleanupControl(IExecutionContext targetExecContext) throws DebugException
	{
		// nothing for kernel control to do here
	}
	
	public IImageSymbol findKernelImage(ISymbolContext symbolContext)
	{
		try
		{
			// Walks up from the type symbol of the init_nsproxy value to the enclosing image
			// symbol; any DebugException along the way yields null rather than propagating.
			IExpressionValue val = expressionEval.evaluate(VERSION_STRUCT, symbolContext);
			return val.getTypeSymbol().findParentSymbol(SymbolFilterFactory.IMAGE_FILTER)
					.asImageSymbol();
		}
		catch (DebugException e)
		{
			return null;
		}
	}
	
	/**
	 * Determine if this object can read the kernel version
	 * 
	 * @param execContext
	 * @return true if this OS can figure out kernel version else false
	 */
	public boolean canReadKernelVersion(IExecutionContext execContext)
	{
		try
		{
			// Side effect: a successful probe leaves version cached, so a later enableControl does
			// not read the target again.
			readKernelVersion(execContext);
		}
		catch (DebugException e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Attempts to read all of the fields that make up the kernel version.
	 * 
	 * @throws DebugException
	 */
	private void readKernelVersion(IExecutionContext execContext) throws DebugException
	{
		try
		{
			ISymbolContext symbolContext = connection.getSymbolContext(execContext);
			IExpressionValue nameStruct = expressionEval.evaluate(VERSION_STRUCT_EXPR,
					symbolContext);
			// Member lookup is done on the unqualified struct type, so qualifiers on the evaluated
			// value's type do not hide the members.
			IStructuredTypeSymbol structType = nameStruct.getTypeSymbol().getUnqualifiedType()
					.asStructuredTypeSymbol();
			
			// Read the release info
			version = new LinuxVersion();
			
			try
			{
				// If any of the six member reads fails, the partly filled LinuxVersion is
				// discarded and the whole expression is reported as failed.
				version.setRelease(readMemberAsString(symbolContext, nameStruct, structType, RELEASE_MEMBER));
				version.setSysName(readMemberAsString(symbolContext, nameStruct, structType, SYSNAME_MEMBER));
				version.setNodeName(readMemberAsString(symbolContext, nameStruct, structType, NODENAME_MEMBER));
				version.setVersion(readMemberAsString(symbolContext, nameStruct, structType, VERSION_MEMBER));
				version.setMachine(readMemberAsString(symbolContext, nameStruct, structType, MACHINE_MEMBER));
				version.setDomainName(readMemberAsString(symbolContext, nameStruct, structType, DOMAINNAME_MEMBER));
			}
			catch (DebugException e)
			{
				version = null;
				throw new DebugException(
						Messages.UNABLE_TO_READ_TARGET_KERNEL_VERSION,
						new DebugException(Messages.EXPRESSION_EVALUATION_FAILED.format(
								VERSION_STRUCT_EXPR)));
			}
			// Compare to known patterns
			Matcher m = KERNEL_VERSION_PATTERN.matcher(version.getRelease());
			// matches() must cover the whole string, so the version number must start the
			// release: "3.10.0-rc1" passes, "4.19.1" and "4.2.0" fail.
			if (!m.matches())
			{
				// The release is saved before version is cleared so the error can quote the
				// rejected string, such as "4.19.1".
				String release = version.getRelease();
				version = null;
				throw new DebugException(
						Messages.UNABLE_TO_READ_TARGET_KERNEL_VERSION,
						new DebugException(Messages.UNEXPECTED_VERSION_NUMBER.format(release,
								VERSION_STRUCT_EXPR, RELEASE_MEMBER)));
			}
		}
		catch (MemoryException e)
		{
			// Memory read failures get the same message as evaluation failures, naming the
			// expression that was being read.
			throw new DebugException(
					Messages.UNABLE_TO_READ_TARGET_KERNEL_VERSION,
					new DebugException(Messages.EXPRESSION_EVALUATION_FAILED.format(
							VERSION_STRUCT_EXPR)));
		}
	}

	private String readMemberAsString(ISymbolContext symbolContext, IExpressionValue nameStruct,
		IStructuredTypeSymbol structType, String memberName) throws DebugException, TargetException, PropertyException
	{
		// Finds the named member in the struct type, takes its location relative to the struct
		// value, and reads it as a string in the symbol context's execution context.
		IMemberSymbol releaseMember = SymbolSearchHelper.getMemberSymbol(structType, memberName);
		
		IExpressionValue exprValue = releaseMember.getMemberLocation(symbolContext, nameStruct);
		return exprValue.readTypedAsString(symbolContext.getExecutionContext());
	}
}

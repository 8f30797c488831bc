package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;

/**
 * A common base for producing parent command handles
 */
public abstract class ParentCommandHandle extends BaseCommandHandle implements ICommandHandle
{
	/**
	 * The help text of this command
	 */
	private final String help;

	/**
	 * The command tree factory used to look up the child commands of this command
	 */
	protected final DSCommandFactory factory = new DSCommandFactory();


	/**
	 * Construct a new parent command handle.
	 *
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public ParentCommandHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		// The factory field is set up once this call returns, so subclass constructors can
		// register children straight after calling super().
		super(aName, aParent, aGroup);
		// The help text is fixed here, and every later getTextHelp call returns this same string.
		help = getBuiltinHelp();
	}


	/**
	 * Construct a new parent command handle.
	 *
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aHelp
	 *            The help text of this command, or null to use the built-in
	 *            help text
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public ParentCommandHandle(String aName, ICommandHandle aParent, String aHelp, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);
		// Only null selects the built-in help; an empty string is kept as given.
		if (aHelp == null)
		{
			help = getBuiltinHelp();
		}
		else
		{
			help = aHelp;
		}
	}


	/**
	 * Returns true, always
	 */
	@Override
	public boolean hasChildren()
	{
		return true;
	}


	/**
	 * Get the cli object which produces child commands belonging to this command
	 */
	@Override
	public DSCommandFactory getChildFactory()
	{
		// This is the same instance on every call, so the children a subclass constructor
		// registered are the ones later lookups see.
		return factory;
	}


	/**
	 * Returns this object - built-in parent commands have no alternative
	 * handles
	 */
	@Override
	public ICommandHandle getCanonicalHandle()
	{
		return this;
	}


	/**
	 * Get the help text string of this command
	 *
	 * @return Text help string
	 */
	@Override
	public String getTextHelp()
	{
		return help;
	}


	/**
	 * Returns true, always
	 */
	@Override
	public boolean isBuiltin()
	{
		return true;
	}
}

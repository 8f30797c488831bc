package com.belbelio.debug.interpreter.cmm.interpreter;

import com.belbelio.debug.core.interfaces.interpreter.ICommand;

/**
 * The CMM command. A more specific version of {@link ICommand}
 */
public interface ICMMCommand extends ICommand<CMMInternalState> {}

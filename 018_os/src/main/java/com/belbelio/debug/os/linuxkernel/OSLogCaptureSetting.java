/*
 * Exposes OS log capture as a boolean setting named "log-capture" that reads and writes through
 * the log control of a LinuxKernelOSAbstraction. The log control is fetched on every call. When
 * there is none, reading reports false and writing fails. DebugExceptions from the abstraction or
 * the control are rethrown as SettingsException carrying a message constant.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Boolean setting for the OS log capture mode
 */
public class OSLogCaptureSetting extends AbstractBooleanSetting{

  public static final SettingKey<OSLogCaptureSetting> KEY = new SettingKey<>("OS_CAPTURE_LOG");

  public static final String                          NAME = "log-capture";  //$NON-NLS-1$

  private LinuxKernelOSAbstraction                    abstraction;

  public OSLogCaptureSetting(LinuxKernelOSAbstraction abstraction){
    super(KEY, NAME);
    this.abstraction = abstraction;
  }

  /**
   * Shows ON or OFF from getValue; a failure fetching the log control propagates as
   * SettingsException.
   */
  public IFormattedMessage getPrettyValue(IExecutionContext desc) throws SettingsException{

    if(getValue(desc)){
      return Messages.ON.format();
    }
    else{
      return Messages.OFF.format();
    }
  }

  /**
   * Without a log control the error message asks for OS hooks to be enabled; on success there are
   * no extra messages, so the list is empty.
   */
  public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException{

    IOSLogControl logControl = getLogControl();

    if(logControl == null){
      throw new SettingsException(Messages.ENABLE_OS_HOOKS_TO_SET_LOG_CAPTURE_MODE);
    }

    try{
      logControl.setLogCapture(execContext, value);
    }
    catch(DebugException e){
      throw new SettingsException(Messages.UNABLE_TO_SET_LOG_CAPTURE_MODE,e);
    }

    return Collections.emptyList();
  }

  public boolean getValue(IExecutionContext desc) throws SettingsException{

    IOSLogControl logControl = getLogControl();

    // The context is not passed on: isLogCapture reports one value for every context.
    return (logControl == null ? false : logControl.isLogCapture());
  }

  /**
   * @return the log control of the OS abstraction, or null if there is none
   * @throws SettingsException if the log control could not be obtained
   */
  private IOSLogControl getLogControl() throws SettingsException{

    try{
      return abstraction.getOSLogControl();
    }
    catch(DebugException e){
      throw new SettingsException(Messages.UNABLE_TO_GET_LOG_CAPTURE_MODE,e);
    }
  }
}

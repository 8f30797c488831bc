/*
 * Registers the setting that finds the head of the kernel's loaded-module list. It passes a key, a
 * setting name and a default expression to the shared list-head expression setting.
 */
package com.belbelio.debug.os.linuxkernel.modules;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;

/**
 * List head address discovery.
 */
public class ModuleListHeadSetting extends KernelListHeadExpressionSetting
{
	public static final SettingKey<KernelListHeadExpressionSetting> KEY = new SettingKey<KernelListHeadExpressionSetting>("ModuleListHead"); //$NON-NLS-1$
	public static final String NAME = "kernel-module-list-head"; //$NON-NLS-1$
	/**
	 * Default expression naming the modules symbol qualified by its source file, module.c.
	 */
	private static final String MODULES_LIST = "\"module.c\"::modules"; //$NON-NLS-1$
	
	public ModuleListHeadSetting()
	{
		super( KEY, NAME, MODULES_LIST, new String[] {} );
	}
	
}

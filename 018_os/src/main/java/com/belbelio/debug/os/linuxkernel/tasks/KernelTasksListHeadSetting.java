package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.os.linuxkernel.KernelListHeadExpressionSetting;

public class KernelTasksListHeadSetting extends KernelListHeadExpressionSetting {
  /**
   * The default head is the tasks member of init_task. Users can replace this expression through
   * the kernel-task-list-head setting.
   */
  private static final String LIST_HEAD =  "(\"init_task.c\"::init_task).tasks";

  public static final SettingKey< KernelListHeadExpressionSetting > KEY = new SettingKey< KernelListHeadExpressionSetting >( "KernelTaskListHead" );

  /**
   * The name of the task list head expression that can be set in debugger settings.
   */
  public static final String NAME = "kernel-task-list-head";

  public KernelTasksListHeadSetting() {
    super(KEY, NAME, LIST_HEAD, new String[0]);
  }

}

/*
 * Lists the task states shown for a kernel task, each with a display label, and maps raw state and
 * exit_state numbers to one of them. Only the highest set bit of the two values ORed together
 * decides the result.
 */
package com.belbelio.debug.os.linuxkernel.tasks;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSExecutionContextState;

/**
 * Represents a task's current state
 *
 */
public enum KernelTaskState implements IOSExecutionContextState {

  RUNNING( "Running"), INTERRUPTIBLE( "Interruptible"), UNINTERRUPTIBLE( "Uninterruptible"), STOPPED( "Stopped"), TRACED( "Traced"), ZOMBIE(
      "Zombie"), DEAD( "Dead"), KILLABLE( "Killable" ), WAKING( "Waking" ),UNKNOWN( "Unknown" );
  private final String label;
  KernelTaskState(String label){
    this.label = label;
  }

  @Override
  public String getLabel() {
    return label;
  }

  public  static KernelTaskState getState(long state, long exitState) {
    // Indexes 6 and 7 both hold DEAD, so a highest bit at position 5 or 6 gives DEAD. For example,
    // state 0 and exitState 16 give val 16, which shifts out in five steps to index 5, ZOMBIE; a
    // val of 0 gives RUNNING.
    KernelTaskState states[] = new KernelTaskState[]{RUNNING,INTERRUPTIBLE,UNINTERRUPTIBLE,STOPPED,TRACED,ZOMBIE,DEAD,DEAD,KILLABLE,WAKING, UNKNOWN};
    long val = state|exitState;
    int index =0;
    // index is the position of the highest set bit plus one
    while( val != 0 && ++index >= 0 )val = val >>> 1;
    // Values from 512 to 1023 land on the UNKNOWN entry. Values of 1024 or more, and negative
    // values after 64 shifts, pass the table end and also give UNKNOWN.
    return index < states.length ? states[index] : UNKNOWN ;
  }

}

package com.belbelio.debug.disasslib.swig;

/**
 * Stand-in for the native target architecture of the disassembler and codec libraries: its own
 * copy of an architecture, and the instruction set state selected on it, which starts as the
 * first of ARM, Thumb and A64 that the architecture has.
 */
public class TargetArch implements AutoCloseable {

  private Architecture architecture;
  private FeatureStateSelection primary;

  public TargetArch(Architecture architecture) {
    retarget(architecture);
  }

  public Architecture getArchitecture() {
    return architecture;
  }

  /** Takes a copy of the architecture and selects its first state again. */
  public void retarget(Architecture architecture) {
    delete();
    this.architecture = new Architecture(SWIGdisasslibJNI.copy(Architecture.getCPtr(architecture)), true);
    primary = null;
    for (FeatureStateSelection state : new FeatureStateSelection[] { FeatureStateSelection.feature_ARM,
            FeatureStateSelection.feature_Thumb, FeatureStateSelection.feature_A64 }) {
      if (select(state)) {
        break;
      }
    }
  }

  /** @return false, keeping the selection, if the architecture lacks the state */
  public boolean select(FeatureStateSelection state) {
    boolean has;
    switch (state) {
    case feature_ARM:
      has = architecture.archHasARM();
      break;
    case feature_Thumb:
      has = architecture.archHasThumb();
      break;
    case feature_T2EE:
      has = architecture.archHasT2EE();
      break;
    case feature_Thumb64:
      has = architecture.archHasThumb64();
      break;
    default:
      has = architecture.archHasA64();
      break;
    }
    if (has) {
      primary = state;
    }
    return has;
  }

  public FeatureStateSelection primaryState() {
    return primary;
  }

  public synchronized void delete() {
    if (architecture != null) {
      architecture.delete();
    }
  }

  @Override
  public void close() {
    delete();
  }

  public enum FeatureStateSelection {
    feature_ARM,
    feature_Thumb,
    feature_T2EE,
    feature_Thumb64,
    feature_A64
  }
}

/*
 * Keeps each architecture as a Java State in a map, under a handle counted up from 1, where the
 * JNI class that SWIG generates declares native methods that act on a C++ object whose address is
 * the handle; a handle that was deleted or never made gives a NullPointerException here.
 */
package com.belbelio.debug.disasslib.swig;

import com.belbelio.debug.disasslib.swig.Architecture.ArchExtension;
import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the JNI glue of the native disassembler library's architecture objects. An
 * architecture is a core version, a VFP/NEON version and a set of extensions, kept here under a
 * handle; the instruction sets that a core has follow from its version. The queries that nothing
 * in the program asks are not in the stand-in.
 */
public class SWIGdisasslibJNI {

  private static final class State {
    int core;
    int vfpneon;
    final BitSet extensions = new BitSet();
  }

  private static final Map<Long, State> STATES = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT = new AtomicLong(1);

  private static long create(int core, int vfpneon) {
    State state = new State();
    state.core = core;
    state.vfpneon = vfpneon;
    long handle = NEXT.getAndIncrement();
    STATES.put(handle, state);
    return handle;
  }

  private static State state(long cPtr) {
    return STATES.get(cPtr);
  }

  private static CoreVersion core(long cPtr) {
    return CoreVersion.swigToEnum(state(cPtr).core);
  }

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("not in the stand-in of the native disassembler library");
  }

  /** A copy of the architecture, for a TargetArch that outlives the one it was given. */
  static long copy(long cPtr) {
    State from = state(cPtr);
    long handle = create(from.core, from.vfpneon);
    state(handle).extensions.or(from.extensions);
    return handle;
  }

  // Enumerations: cores, VFP/NEON versions and extensions count from 0; processor modes are the
  // CPSR mode field values.
  public static int Architecture_core_pre_v4_get() { return 0; }
  public static int Architecture_core_last_get() { return 22; }
  public static int Architecture_core_proteus_get() { return 100; }
  public static int Architecture_core_proteus_osextension_get() { return 101; }
  public static int Architecture_vfpneon_none_get() { return 0; }
  public static int Architecture_vfpneon_last_get() { return 25; }
  public static int Architecture_extension_none_get() { return 0; }
  public static int Architecture_extension_last_get() { return 15; }
  public static int Architecture_mode_user_get() { return 0x10; }
  public static int Architecture_mode_fiq_get() { return 0x11; }
  public static int Architecture_mode_irq_get() { return 0x12; }
  public static int Architecture_mode_svc_get() { return 0x13; }
  public static int Architecture_mode_mon_get() { return 0x16; }
  public static int Architecture_mode_abt_get() { return 0x17; }
  public static int Architecture_mode_hyp_get() { return 0x1a; }
  public static int Architecture_mode_und_get() { return 0x1b; }
  public static int Architecture_mode_sys_get() { return 0x1f; }

  public static long new_Architecture__SWIG_0() { return create(0, 0); }
  public static long new_Architecture__SWIG_1(int core) { return create(core, 0); }
  public static long new_Architecture__SWIG_2(int core, int vfpneon) { return create(core, vfpneon); }
  public static void delete_Architecture(long cPtr) { STATES.remove(cPtr); }

  public static void Architecture_setCoreAndVFPNEON(long cPtr, Architecture self, int core, int vfpneon) {
    state(cPtr).core = core;
    state(cPtr).vfpneon = vfpneon;
  }
  public static void Architecture_setCore(long cPtr, Architecture self, int core) { state(cPtr).core = core; }
  public static void Architecture_setVFPNEON(long cPtr, Architecture self, int vfpneon) { state(cPtr).vfpneon = vfpneon; }
  public static void Architecture_addExtension(long cPtr, Architecture self, int extension) { state(cPtr).extensions.set(extension); }
  public static int Architecture_getCore(long cPtr, Architecture self) { return state(cPtr).core; }
  public static int Architecture_getVFPNEON(long cPtr, Architecture self) { return state(cPtr).vfpneon; }

  public static boolean Architecture_archHasMProfile(long cPtr, Architecture self) {
    switch (core(cPtr)) {
    case core_v7M:
    case core_v6M:
    case core_v6SM:
    case core_v7EM:
      return true;
    default:
      return false;
    }
  }

  public static boolean Architecture_archHasA64(long cPtr, Architecture self) {
    switch (core(cPtr)) {
    case core_oban:
    case core_v8A:
    case core_v8A_64:
      return true;
    default:
      return false;
    }
  }

  /** Every core but the M profile and the A64-only ones has the ARM state. */
  public static boolean Architecture_archHasARM(long cPtr, Architecture self) {
    CoreVersion core = core(cPtr);
    return !Architecture_archHasMProfile(cPtr, self) && core != CoreVersion.core_oban && core != CoreVersion.core_v8A_64;
  }

  /** Thumb came with v4T; the A64-only cores lack it. */
  public static boolean Architecture_archHasThumb(long cPtr, Architecture self) {
    CoreVersion core = core(cPtr);
    return core.swigValue() >= CoreVersion.core_v4T.swigValue() && core != CoreVersion.core_oban && core != CoreVersion.core_v8A_64;
  }

  public static boolean Architecture_archHasT2EE(long cPtr, Architecture self) {
    return state(cPtr).extensions.get(ArchExtension.extension_thumbee.swigValue());
  }

  public static boolean Architecture_archHasThumb64(long cPtr, Architecture self) { return false; }

  /**
   * Each query from here down throws UnsupportedOperationException, where the JNI class that SWIG
   * generates would call into the C++ library.
   */
  public static int Architecture_coreNameToVersion(String coreName) { throw unsupported(); }
  public static String Architecture_coreVersionToName(int version) { throw unsupported(); }
  public static long Architecture_intersect(long cPtr, Architecture self, long other, Architecture otherSelf) { throw unsupported(); }
  public static long Architecture_unite(long cPtr, Architecture self, long other, Architecture otherSelf) { throw unsupported(); }
  public static boolean Architecture_compareConfig(long cPtr, Architecture self, long other, Architecture otherSelf) { throw unsupported(); }
  public static int Architecture_archCoreProfile(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasJava(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archARMIsa(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archThumbIsa(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archVFPIsa(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archNEONIsa(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archRegPC(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archRegSP(long cPtr, Architecture self) { throw unsupported(); }
  public static long Architecture_archRegSpec(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasMvfrRegisters(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasMvfr2Register(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasApsrGEBits(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasVFPShortVectors(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasDeprecatedT2EE(long cPtr, Architecture self) { throw unsupported(); }
  public static boolean Architecture_archHasProcessorMode(long cPtr, Architecture self, long mode) { throw unsupported(); }
}

/*
 * Java proxy for a native architecture description, holding a pointer to a native object and a
 * flag that says whether this proxy must free it. The public constructors create owned native
 * objects, and every query and setter passes the pointer to SWIGdisasslibJNI. Int results are
 * turned back into the nested enums through swigToEnum. delete frees an owned object once and
 * zeroes the pointer, with finalize calling it as a fallback; after delete, every instance call
 * hands the native side a zero pointer. The nested enums mirror native integer constants, and
 * implicit values count on from the last explicit one.
 */
package com.belbelio.debug.disasslib.swig;

public class Architecture {
  /**
   * Address of the native object, or 0 once deleted. It is the first argument of every instance
   * call.
   */
  private long swigCPtr;
  /**
   * True for objects made by the public constructors. intersect and unite wrap their results with
   * false, so those proxies never free what they point to.
   */
  protected boolean swigCMemOwn;

  protected Architecture(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for a null argument, so intersect, unite and compareConfig hand the native side a zero
   * pointer rather than failing on the Java side.
   */
  protected static long getCPtr(Architecture obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases a proxy that was never deleted when the garbage collector finalizes it. An earlier
   * explicit delete makes this a no-op.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that a delete racing with finalize or with another delete frees the native
   * object at most once. A non-owning proxy only has its pointer zeroed, leaving the native object
   * alive.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SWIGdisasslibJNI.delete_Architecture(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Architecture() {
    this(SWIGdisasslibJNI.new_Architecture__SWIG_0(), true);
  }

  public Architecture(CoreVersion core) {
    this(SWIGdisasslibJNI.new_Architecture__SWIG_1(core.swigValue()), true);
  }

  /**
   * Used by Disassembler.getTargetArch. Each enum is passed as its swigValue, so the native side
   * receives the mirrored integer constants, not Java ordinals.
   */
  public Architecture(CoreVersion core, VFPNEONVersion vfpneon) {
    this(SWIGdisasslibJNI.new_Architecture__SWIG_2(core.swigValue(), vfpneon.swigValue()), true);
  }

  /**
   * Setters change the native object in place and return nothing, so any TargetArch already built
   * from it is not rebuilt here.
   */
  public void setCoreAndVFPNEON(CoreVersion core_version, VFPNEONVersion vfpneon_version) {
    SWIGdisasslibJNI.Architecture_setCoreAndVFPNEON(swigCPtr, this, core_version.swigValue(), vfpneon_version.swigValue());
  }

  public void setCore(CoreVersion version) {
    SWIGdisasslibJNI.Architecture_setCore(swigCPtr, this, version.swigValue());
  }

  public void setVFPNEON(VFPNEONVersion version) {
    SWIGdisasslibJNI.Architecture_setVFPNEON(swigCPtr, this, version.swigValue());
  }

  /**
   * Adds one extension per call; getTargetArch calls it twice for core_v7A.
   */
  public void addExtension(ArchExtension extension) {
    SWIGdisasslibJNI.Architecture_addExtension(swigCPtr, this, extension.swigValue());
  }

  /**
   * Throws IllegalArgumentException from swigToEnum if the native side returns a value that no
   * CoreVersion constant carries.
   */
  public CoreVersion getCore() {
    return CoreVersion.swigToEnum(SWIGdisasslibJNI.Architecture_getCore(swigCPtr, this));
  }

  public VFPNEONVersion getVFPNEON() {
    return VFPNEONVersion.swigToEnum(SWIGdisasslibJNI.Architecture_getVFPNEON(swigCPtr, this));
  }

  /**
   * Static, so it needs no instance. The mapping is entirely native, and its result still passes
   * through swigToEnum, which throws on an unknown value.
   */
  public static CoreVersion coreNameToVersion(String coreName) {
    return CoreVersion.swigToEnum(SWIGdisasslibJNI.Architecture_coreNameToVersion(coreName));
  }

  public static String coreVersionToName(CoreVersion version) {
    return SWIGdisasslibJNI.Architecture_coreVersionToName(version.swigValue());
  }

  /**
   * The result is wrapped with cMemoryOwn false, so delete on it only zeroes the Java pointer and
   * never frees the native object. unite behaves the same way.
   */
  public Architecture intersect(Architecture other) {
    return new Architecture(SWIGdisasslibJNI.Architecture_intersect(swigCPtr, this, Architecture.getCPtr(other), other), false);
  }

  public Architecture unite(Architecture other) {
    return new Architecture(SWIGdisasslibJNI.Architecture_unite(swigCPtr, this, Architecture.getCPtr(other), other), false);
  }

  /**
   * CoreProfile carries no explicit values, so the returned int maps onto profile_none through
   * profile_S as 0 to 4.
   */
  public CoreProfile archCoreProfile() {
    return CoreProfile.swigToEnum(SWIGdisasslibJNI.Architecture_archCoreProfile(swigCPtr, this));
  }

  public boolean archHasMProfile() {
    return SWIGdisasslibJNI.Architecture_archHasMProfile(swigCPtr, this);
  }

  public boolean archHasARM() {
    return SWIGdisasslibJNI.Architecture_archHasARM(swigCPtr, this);
  }

  public boolean archHasThumb() {
    return SWIGdisasslibJNI.Architecture_archHasThumb(swigCPtr, this);
  }

  public boolean archHasJava() {
    return SWIGdisasslibJNI.Architecture_archHasJava(swigCPtr, this);
  }

  public boolean archHasT2EE() {
    return SWIGdisasslibJNI.Architecture_archHasT2EE(swigCPtr, this);
  }

  public boolean archHasA64() {
    return SWIGdisasslibJNI.Architecture_archHasA64(swigCPtr, this);
  }

  public boolean archHasThumb64() {
    return SWIGdisasslibJNI.Architecture_archHasThumb64(swigCPtr, this);
  }

  /**
   * These ISA and register queries return raw native values as long, with no enum mapping on the
   * Java side.
   */
  public long archARMIsa() {
    return SWIGdisasslibJNI.Architecture_archARMIsa(swigCPtr, this);
  }

  public long archThumbIsa() {
    return SWIGdisasslibJNI.Architecture_archThumbIsa(swigCPtr, this);
  }

  public long archVFPIsa() {
    return SWIGdisasslibJNI.Architecture_archVFPIsa(swigCPtr, this);
  }

  public long archNEONIsa() {
    return SWIGdisasslibJNI.Architecture_archNEONIsa(swigCPtr, this);
  }

  public long archRegPC() {
    return SWIGdisasslibJNI.Architecture_archRegPC(swigCPtr, this);
  }

  public long archRegSP() {
    return SWIGdisasslibJNI.Architecture_archRegSP(swigCPtr, this);
  }

  public long archRegSpec() {
    return SWIGdisasslibJNI.Architecture_archRegSpec(swigCPtr, this);
  }

  public boolean archHasMvfrRegisters() {
    return SWIGdisasslibJNI.Architecture_archHasMvfrRegisters(swigCPtr, this);
  }

  public boolean archHasMvfr2Register() {
    return SWIGdisasslibJNI.Architecture_archHasMvfr2Register(swigCPtr, this);
  }

  public boolean archHasApsrGEBits() {
    return SWIGdisasslibJNI.Architecture_archHasApsrGEBits(swigCPtr, this);
  }

  public boolean archHasVFPShortVectors() {
    return SWIGdisasslibJNI.Architecture_archHasVFPShortVectors(swigCPtr, this);
  }

  public boolean archHasDeprecatedT2EE() {
    return SWIGdisasslibJNI.Architecture_archHasDeprecatedT2EE(swigCPtr, this);
  }

  /**
   * Takes the mode as a raw long, so no range check happens on the Java side before the native
   * call.
   */
  public boolean archHasProcessorMode(long mode) {
    return SWIGdisasslibJNI.Architecture_archHasProcessorMode(swigCPtr, this, mode);
  }

  /**
   * A null other is passed as pointer 0 through getCPtr.
   */
  public boolean compareConfig(Architecture other) {
    return SWIGdisasslibJNI.Architecture_compareConfig(swigCPtr, this, Architecture.getCPtr(other), other);
  }

  /**
   * core_pre_v4 takes a native value, and each following constant without an argument is one
   * higher, through core_lastplusone. core_last and the two constants after it take native values
   * again and reset the count.
   */
  public enum CoreVersion {
    core_pre_v4(SWIGdisasslibJNI.Architecture_core_pre_v4_get()),
    core_v4,
    core_v4T,
    core_v5T,
    core_v5TE,
    core_v5TEJ,
    core_v6,
    core_v6K,
    core_v6Z,
    core_v6T2,
    core_v7A,
    core_v7R,
    core_v7M,
    core_v6M,
    core_v6SM,
    core_v7S,
    core_v7,
    core_oban,
    core_v7EM,
    core_v8A,
    core_v8A_32,
    core_v8A_64,
    core_unsafe,
    core_lastplusone,
    core_last(SWIGdisasslibJNI.Architecture_core_last_get()),
    core_proteus(SWIGdisasslibJNI.Architecture_core_proteus_get()),
    core_proteus_osextension(SWIGdisasslibJNI.Architecture_core_proteus_osextension_get());

    public final int swigValue() {
      return swigValue;
    }

    /**
     * When a value equals a constant's position in declaration order, the array index finds it
     * directly, and otherwise a linear scan runs. An unknown value throws. If core_pre_v4 is 0,
     * swigToEnum(10) returns core_v7A straight from index 10.
     */
    public static CoreVersion swigToEnum(int swigValue) {
      CoreVersion[] swigValues = CoreVersion.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CoreVersion swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CoreVersion.class + " with value " + swigValue);
    }

    /**
     * Takes the shared counter's current value and then increments it, so consecutive implicit
     * constants get consecutive values.
     */
    private CoreVersion() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * Also moves the counter to value+1, so the implicit constants that follow continue from this
     * value.
     */
    private CoreVersion(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private CoreVersion(CoreVersion swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields. Each enum has its own holder, so counting in one enum never
     * shifts another.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Same scheme as CoreVersion: vfpneon_none takes a native value, and the implicit constants
   * count on from it up to vfpneon_lastplusone.
   */
  public enum VFPNEONVersion {
    vfpneon_none(SWIGdisasslibJNI.Architecture_vfpneon_none_get()),
    vfpneon_vfpv2,
    vfpneon_vfpv3,
    vfpneon_vfpv3_16,
    vfpneon_vfpv3_neonv1,
    vfpneon_neonv1_integer,
    vfpneon_vfpv3_hpfp,
    vfpneon_vfpv3_hpfp_16,
    vfpneon_vfpv3_hpfp_neonv1_hpfp,
    vfpneon_vfpv2_sp,
    vfpneon_vfpv3_sp,
    vfpneon_vfpv3_sp_16,
    vfpneon_vfpv3_sp_hpfp,
    vfpneon_vfpv3_sp_hpfp_16,
    vfpneon_vfpv4,
    vfpneon_vfpv4_16,
    vfpneon_vfpv4_sp,
    vfpneon_vfpv4_sp_16,
    vfpneon_vfpv4_neonv2,
    vfpneon_fpv5_16,
    vfpneon_fpv5_sp_16,
    vfpneon_unsafe,
    vfpneon_v8A_fp,
    vfpneon_v8A_fp_neon,
    vfpneon_oban_fp,
    vfpneon_oban_fp_neon,
    vfpneon_lastplusone,
    vfpneon_last(SWIGdisasslibJNI.Architecture_vfpneon_last_get());

    public final int swigValue() {
      return swigValue;
    }

    /**
     * If vfpneon_none is 0, vfpneon_vfpv4 sits at position 14 and is found by index without
     * scanning.
     */
    public static VFPNEONVersion swigToEnum(int swigValue) {
      VFPNEONVersion[] swigValues = VFPNEONVersion.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (VFPNEONVersion swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + VFPNEONVersion.class + " with value " + swigValue);
    }

    private VFPNEONVersion() {
      this.swigValue = SwigNext.next++;
    }

    private VFPNEONVersion(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private VFPNEONVersion(VFPNEONVersion swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * extension_security ends up two above extension_none's native value, and
   * extension_virtualization six above. These are the values addExtension sends to the native
   * side.
   */
  public enum ArchExtension {
    extension_none(SWIGdisasslibJNI.Architecture_extension_none_get()),
    extension_thumbee,
    extension_security,
    extension_jazelle,
    extension_multiprocessing,
    extension_virtualization,
    extension_thumbdivide,
    extension_armthumbdivide,
    extension_marvelldivide,
    extension_xscale,
    extension_wmmx,
    extension_wmmx2,
    extension_fusedmultiplyaccumulate,
    extension_vmsav7,
    extension_pmsav7,
    extension_cryptography,
    extension_lastplusone,
    extension_last(SWIGdisasslibJNI.Architecture_extension_last_get());

    public final int swigValue() {
      return swigValue;
    }

    public static ArchExtension swigToEnum(int swigValue) {
      ArchExtension[] swigValues = ArchExtension.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ArchExtension swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ArchExtension.class + " with value " + swigValue);
    }

    private ArchExtension() {
      this.swigValue = SwigNext.next++;
    }

    private ArchExtension(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private ArchExtension(ArchExtension swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Every constant is implicit, so the values are 0 for profile_none up to 4 for profile_S.
   */
  public enum CoreProfile {
    profile_none,
    profile_A,
    profile_R,
    profile_M,
    profile_S;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * swigToEnum(3) returns profile_M by index. An argument of 5 or -1 fails the bounds check,
     * finds nothing in the scan, and throws.
     */
    public static CoreProfile swigToEnum(int swigValue) {
      CoreProfile[] swigValues = CoreProfile.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CoreProfile swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CoreProfile.class + " with value " + swigValue);
    }

    private CoreProfile() {
      this.swigValue = SwigNext.next++;
    }

    private CoreProfile(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private CoreProfile(CoreProfile swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Every constant takes its value from a native getter, so the values need not be consecutive.
   * swigToEnum falls back to the linear scan whenever a value differs from its position.
   */
  public enum CoreProcessorMode {
    mode_user(SWIGdisasslibJNI.Architecture_mode_user_get()),
    mode_fiq(SWIGdisasslibJNI.Architecture_mode_fiq_get()),
    mode_irq(SWIGdisasslibJNI.Architecture_mode_irq_get()),
    mode_svc(SWIGdisasslibJNI.Architecture_mode_svc_get()),
    mode_mon(SWIGdisasslibJNI.Architecture_mode_mon_get()),
    mode_abt(SWIGdisasslibJNI.Architecture_mode_abt_get()),
    mode_hyp(SWIGdisasslibJNI.Architecture_mode_hyp_get()),
    mode_und(SWIGdisasslibJNI.Architecture_mode_und_get()),
    mode_sys(SWIGdisasslibJNI.Architecture_mode_sys_get());

    public final int swigValue() {
      return swigValue;
    }

    public static CoreProcessorMode swigToEnum(int swigValue) {
      CoreProcessorMode[] swigValues = CoreProcessorMode.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CoreProcessorMode swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CoreProcessorMode.class + " with value " + swigValue);
    }

    private CoreProcessorMode() {
      this.swigValue = SwigNext.next++;
    }

    private CoreProcessorMode(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private CoreProcessorMode(CoreProcessorMode swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}

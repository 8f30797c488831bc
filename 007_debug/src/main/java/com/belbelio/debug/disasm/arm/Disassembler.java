/*
 * Loads a native disassembly library once through a lazily created singleton, then uses it to
 * decode single ARM, Thumb or AArch64 instructions. Each decode call creates a native wrapper at
 * the given pc and attaches the caller's callback and a TargetArch built by getTargetArch. It then
 * decodes and frees both native objects in a finally block. The first character of the native
 * string is the instruction length, and the rest is appended to the caller's buffer.
 */
package com.belbelio.debug.disasm.arm;

import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.SWIGTYPE_p_void;
import com.belbelio.debug.disasslib.swig.SWIGdisasslib;
import com.belbelio.debug.disasslib.swig.TargetArch;
import com.belbelio.util.libs.LibLoaderHelper;

import java.io.File;

public class Disassembler
{
    /**
     * Passed to LibLoaderHelper.resolve with SWIGdisasslib.class, and quoted in the load failure
     * message.
     */
    private static final String NATIVE_LIBRARY_NAME = "LLVM-14";

    /**
     * Synchronized on the class so that concurrent first calls cannot both construct an instance
     * and load the library twice.
     */
    public static synchronized Disassembler getInstance() {
        if (me == null)
            me = new Disassembler();
        return me;
    }

    /**
     * Any Throwable from resolving or loading is rethrown as UnsatisfiedLinkError with the
     * original as its cause, so callers see one failure type.
     */
    private Disassembler() {
        try {
            File path = LibLoaderHelper.resolve(NATIVE_LIBRARY_NAME, SWIGdisasslib.class);
            System.load(path.getPath());
        }
        catch (Throwable e) {
            UnsatisfiedLinkError rethrown = new UnsatisfiedLinkError("failed to load native library " + NATIVE_LIBRARY_NAME);
            rethrown.initCause(e);
            throw rethrown;
        }
    }

    /**
     * For a native result "4mov r0, r1" this appends "mov r0, r1" to res and returns 4. An empty
     * result makes charAt(0) throw.
     */
    public int disassembleARM(long pc, int instr, 
            DisasslibCallbackBase callback, StringBuilder res,
            Architecture.CoreVersion core_arch, Architecture.VFPNEONVersion fpu_arch)
    {
        SWIGTYPE_p_void disas = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disas, callback);

        TargetArch targetArch = getTargetArch(core_arch, fpu_arch);
        SWIGdisasslib.setArchitecuralDisas(disas, targetArch);

        try {
            String disassmbledStr = SWIGdisasslib.disasslibWrapperDisassembleARM(disas, instr);

            // first character holds the instruction length, the rest is the text
            int len = (disassmbledStr.charAt(0) - '0');
            res.append(disassmbledStr, 1, disassmbledStr.length());

            return len;
        } finally {
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disas);
        }
    }

    /**
     * Same flow as disassembleARM. Both halfwords and the isThumb2 flag go to the native decoder,
     * and the consumed length comes back as the leading character.
     */
    public int disassembleThumb(long pc, short instr1, short instr2, boolean isThumb2,
            DisasslibCallbackBase callback, StringBuilder res,
            Architecture.CoreVersion core_arch, Architecture.VFPNEONVersion fpu_arch)
    {
        SWIGTYPE_p_void disas = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disas, callback);

        TargetArch targetArch = getTargetArch(core_arch, fpu_arch);
        SWIGdisasslib.setArchitecuralDisas(disas, targetArch);

        try {
            String disassmbledStr = SWIGdisasslib.disasslibWrapperDisassembleThumb(disas, instr1, instr2, isThumb2);

            // first character holds the instruction length, the rest is the text
            int len = (disassmbledStr.charAt(0) - '0');
            res.append(disassmbledStr, 1, disassmbledStr.length());

            return len;
        } finally {
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disas);
        }
    }

    public int disassembleAArch64(long pc, int instr,
            DisasslibCallbackBase callback, StringBuilder res,
            Architecture.CoreVersion core_arch, Architecture.VFPNEONVersion fpu_arch)
    {
        SWIGTYPE_p_void disas = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disas, callback);

        TargetArch targetArch = getTargetArch(core_arch, fpu_arch);
        SWIGdisasslib.setArchitecuralDisas(disas, targetArch);

        try {
            String disassmbledStr = SWIGdisasslib.disasslibWrapperDisassembleAArch64(disas, instr);

            // first character holds the instruction length, the rest is the text
            int len = (disassmbledStr.charAt(0) - '0');
            res.append(disassmbledStr, 1, disassmbledStr.length());

            return len;
        } finally {
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disas);
        }
    }

    /**
     * Adds extensions only for core_v7A. The temporary Architecture is deleted in finally, both
     * after the TargetArch is built from it and if that construction throws. The returned
     * TargetArch must be deleted by the caller.
     */
    private TargetArch getTargetArch(Architecture.CoreVersion core_arch, Architecture.VFPNEONVersion fpu_arch)
    {
        Architecture disasEngineArch = new Architecture(core_arch, fpu_arch);
        try {
            TargetArch targetArch = null;

            /* v7-A cores get the security and virtualization extensions */
            switch (core_arch)
            {
            case core_v7A:
                disasEngineArch.addExtension(Architecture.ArchExtension.extension_security);
                disasEngineArch.addExtension(Architecture.ArchExtension.extension_virtualization);
                break;
            default:
                break;
            }

            targetArch = new TargetArch(disasEngineArch);

            return targetArch;
        } finally {
            disasEngineArch.delete();
        }
    }

    /**
     * Set once by getInstance under the class lock and never cleared.
     */
    private static Disassembler me;
}

/*
 * Loads the LLVM native library once per process and hands out the shared Disassembler. initialize
 * uses double-checked locking: on Windows it first loads an extra library, then loads the main one
 * and registers every target info, MC layer and disassembler before publishing the manager.
 * disassembler() calls initialize first because creating the Disassembler allocates native memory
 * and so needs the library loaded.
 */
package com.belbelio.debug.llvm;

import com.belbelio.debug.icodec.ct.CompilerTools;
import com.belbelio.debug.llvm.disasm.Disassembler;
import com.belbelio.debug.llvm.swig.LLVM;
import com.belbelio.util.Platform;
import com.belbelio.util.libs.LibLoaderHelper;

import java.io.File;

public class LLVMManager {

    private static final String NATIVE_LIBRARY_NAME = "LLVM-14";
    private static final String WIN_EXTRA_LIB = "disasslib";

    /**
     * Set only after loading and target setup succeed, so a failed attempt leaves it null and the
     * next call tries the whole sequence again.
     */
    private static volatile LLVMManager me = null;
    private static volatile Disassembler disassembler;

    private static void initialize() {
        if(me == null) {
            synchronized(CompilerTools.class) {
                if(me == null) {
                    LLVMManager temp = new LLVMManager();
                    try {
                        if(Platform.isWindows()) {
                            // first load the extra library
                            File path = LibLoaderHelper.resolve(WIN_EXTRA_LIB, LLVM.class);
                            System.load(path.getPath());
                        }
                        File path = LibLoaderHelper.resolve(NATIVE_LIBRARY_NAME, LLVM.class);
                        System.load(path.getPath());

                        LLVM.LLVMInitializeAllTargetInfos();
                        LLVM.LLVMInitializeAllTargetMCs();
                        LLVM.LLVMInitializeAllDisassemblers();

                        me = temp;
                    }
                    catch(Throwable th) {
                        // Any failure, whether a missing file or a failing init call, is rethrown
                        // as UnsatisfiedLinkError with the original as its cause.
                        UnsatisfiedLinkError rethrown = new UnsatisfiedLinkError("failed to load native library " + NATIVE_LIBRARY_NAME);
                        rethrown.initCause(th);
                        throw rethrown;
                    }
                }
            }
        }
    }

    public static Disassembler disassembler() {
        initialize();
        if(disassembler == null) {
            synchronized(Disassembler.class) {
                if(disassembler == null) {
                    disassembler = Disassembler.getInstance();
                }
            }
        }
        return disassembler;
    }
}

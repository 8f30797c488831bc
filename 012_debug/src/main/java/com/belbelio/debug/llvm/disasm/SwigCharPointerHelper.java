/*
 * Converts between Java strings and native null-terminated signed-char buffers through SCharArr.
 */
package com.belbelio.debug.llvm.disasm;

import com.belbelio.debug.llvm.swig.SCharArr;
import com.belbelio.debug.llvm.swig.SWIGTYPE_p_signed_char;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class SwigCharPointerHelper {

    /**
     * Returns null for a null pointer, otherwise assumes a utf-8 null terminated string.
     */
    public static String asNullTerminatedString(SWIGTYPE_p_signed_char p) {
        if(p == null) {
            return null;
        }
        SCharArr arr = SCharArr.frompointer(p);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads one byte at a time with no length bound until the first zero; bytes are gathered
        // unsigned and decoded only at the end, so multi-byte UTF-8 sequences stay whole.
        for(int index = 0; ;) {
            byte item = arr.getitem(index++);
            if(item == 0) break;
            bos.write(0xFF & item);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    public static SWIGTYPE_p_signed_char fromString(String in, Consumer<AutoCloseable> closer) {
        // Encodes with the platform default charset and reserves one extra slot for the
        // terminator, so "+sve" needs 5 bytes.
        byte[] bytes = in.getBytes();
        SCharArr arr = new SCharArr(bytes.length + 1);
        IntStream.range(0, bytes.length).forEach(i -> arr.setitem(i, bytes[i]));
        arr.setitem(bytes.length, (byte)0);
        // The returned pointer owns nothing; it stays valid until the caller runs the registered
        // delete.
        closer.accept(arr::delete);
        return arr.cast();
    }

}

// Stand-in for the AMR-NB decoder library: native calls into Debian's libopencore-amrnb (stubs/amr_jni.c).
package io.kvh.media.amr;

public class AmrDecoder {
    static {
        System.loadLibrary("amrjni");
    }

    public static native long init();

    public static native void decode(long handle, byte[] in, short[] out);

    public static native void exit(long handle);
}

// Stand-in for the AMR-NB encoder library: native calls into Debian's libopencore-amrnb (stubs/amr_jni.c).
package io.kvh.media.amr;

public class AmrEncoder {
    static {
        System.loadLibrary("amrjni");
    }

    /** The eight AMR-NB modes in their standard order (libopencore-amrnb's enum Mode). */
    public enum Mode { MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122 }

    public static native void init(int dtx);

    public static native int encode(int mode, short[] in, byte[] out);

    public static native void exit();
}

/* Stand-in for the AMR codec's native part: hands on to Debian's libopencore-amrnb. */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

static void *encoder;

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrEncoder_init(JNIEnv *env, jclass cls, jint dtx) {
    if (encoder == NULL) encoder = Encoder_Interface_init(dtx);
}

JNIEXPORT jint JNICALL Java_io_kvh_media_amr_AmrEncoder_encode(JNIEnv *env, jclass cls, jint mode, jshortArray in, jbyteArray out) {
    unsigned char buf[64];
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    int n = Encoder_Interface_Encode(encoder, (enum Mode) mode, pcm, buf, 0);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    return n;
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrEncoder_exit(JNIEnv *env, jclass cls) {
    if (encoder != NULL) Encoder_Interface_exit(encoder);
    encoder = NULL;
}

JNIEXPORT jlong JNICALL Java_io_kvh_media_amr_AmrDecoder_init(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrDecoder_decode(JNIEnv *env, jclass cls, jlong handle, jbyteArray in, jshortArray out) {
    jbyte *frame = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    Decoder_Interface_Decode((void *) (intptr_t) handle, (const unsigned char *) frame, pcm, 0);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, frame, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrDecoder_exit(JNIEnv *env, jclass cls, jlong handle) {
    Decoder_Interface_exit((void *) (intptr_t) handle);
}

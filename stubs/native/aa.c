/*
 * Stand-in for the native library "aa" that
 * polis.app.callrecorder.pro.codec.lib.amr.AmrNativeEncoder loads: JNI glue written from that
 * class's native method signatures, handing the work to Debian's libopencore-amrnb. One encoder
 * state for the whole process (static natives). Built by the pom with gcc into
 * <buildDir>/native/libaa.so.
 */
#include <jni.h>
#include <opencore-amrnb/interf_enc.h>

#define JNI_NAME(m) Java_polis_app_callrecorder_pro_codec_lib_amr_AmrNativeEncoder_##m

/* The largest storage-format frame: 12.2 kbit/s, 31 bytes plus the header byte. */
#define MAX_FRAME_BYTES 32

static void *state = NULL;

JNIEXPORT void JNICALL JNI_NAME(init)(JNIEnv *env, jclass cls, jint mode)
{
	if (state != NULL) {
		Encoder_Interface_exit(state);
	}
	/* No discontinuous transmission: the Java side asks for MR122 only. */
	state = Encoder_Interface_init(0);
}

JNIEXPORT void JNICALL JNI_NAME(exit)(JNIEnv *env, jclass cls)
{
	if (state != NULL) {
		Encoder_Interface_exit(state);
		state = NULL;
	}
}

/*
 * Encodes the first 160 samples of source into one storage-format frame (header byte included)
 * at the start of destination (the Java side passes 160 samples and 32 bytes); returns its length
 * in bytes, or -1 when the encoder is not initialised.
 */
JNIEXPORT jint JNICALL JNI_NAME(encode)(JNIEnv *env, jclass cls, jint mode,
		jshortArray source, jbyteArray destination)
{
	if (state == NULL) {
		return -1;
	}
	unsigned char out[MAX_FRAME_BYTES];
	jshort *speech = (*env)->GetShortArrayElements(env, source, NULL);
	int length = Encoder_Interface_Encode(state, (enum Mode) mode, speech, out, 0);
	(*env)->ReleaseShortArrayElements(env, source, speech, JNI_ABORT);
	if (length > 0) {
		(*env)->SetByteArrayRegion(env, destination, 0, length, (const jbyte *) out);
	}
	return length;
}

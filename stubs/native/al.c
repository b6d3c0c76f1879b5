/*
 * Stand-in for the native library "al" that polis.app.callrecorder.pro.codec.lib.mp3.AndroidLame
 * loads: JNI glue written from that class's native method signatures, handing the work to
 * Debian's libmp3lame. One encoder for the whole process, as the Java side expects (static
 * natives). Built by the pom with gcc into <buildDir>/native/libal.so.
 */
#include <jni.h>
#include <lame/lame.h>

#define JNI_NAME(m) Java_polis_app_callrecorder_pro_codec_lib_mp3_AndroidLame_##m

static lame_global_flags *lame = NULL;

static void close_lame(void)
{
	if (lame != NULL) {
		lame_close(lame);
		lame = NULL;
	}
}

JNIEXPORT void JNICALL JNI_NAME(initialize)(JNIEnv *env, jclass cls,
		jint inSampleRate, jint outChannels, jint outSampleRate, jint outBitrate,
		jfloat scale, jint channelMode, jint vbrMode, jint vbrQuality,
		jint abrMeanBitrate, jint lowpassFreq, jint highpassFreq, jint quality,
		jstring title, jstring artist, jstring album, jstring year, jstring comment)
{
	close_lame();
	lame = lame_init();
	if (lame == NULL) {
		return;
	}
	lame_set_in_samplerate(lame, inSampleRate);
	lame_set_num_channels(lame, outChannels);
	lame_set_out_samplerate(lame, outSampleRate);
	lame_set_brate(lame, outBitrate);
	lame_set_scale(lame, scale);
	/* The Java side passes LAME's MPEG_mode and vbr_mode numbers (MONO, vbr_off). */
	lame_set_mode(lame, (MPEG_mode) channelMode);
	lame_set_VBR(lame, (vbr_mode) vbrMode);
	lame_set_VBR_q(lame, vbrQuality);
	lame_set_VBR_mean_bitrate_kbps(lame, abrMeanBitrate);
	lame_set_lowpassfreq(lame, lowpassFreq);
	lame_set_highpassfreq(lame, highpassFreq);
	lame_set_quality(lame, quality);
	lame_init_params(lame);
}

/*
 * Encodes samplesPerChannel mono samples of left (the Java side passes the same array as right);
 * returns the number of bytes put in mp3buf, or LAME's negative error code (-3 when no encoder is
 * initialised).
 */
JNIEXPORT jint JNICALL JNI_NAME(lameEncode)(JNIEnv *env, jclass cls,
		jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
	if (lame == NULL) {
		return -3;
	}
	jsize outSize = (*env)->GetArrayLength(env, mp3buf);
	jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

	int result = lame_encode_buffer(lame, l, l, samples,
			(unsigned char *) out, outSize);

	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	(*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
	return result;
}

/* No flush: the Java API has none, so closing drops what LAME still buffers. */
JNIEXPORT void JNICALL JNI_NAME(lameClose)(JNIEnv *env, jclass cls)
{
	close_lame();
}

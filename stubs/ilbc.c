/*
 * Stand-in for the iLBC voice codec behind com.torsalor.kryptos.NativeLib. It is not iLBC: it
 * keeps iLBC's frame sizes (20 ms mode: 160 samples in, 19 shorts out; 30 ms mode: 240 samples,
 * 25 shorts) and stores a crude lossy summary, the average of each block of samples, which
 * decode spreads back over the block.
 */
#include <jni.h>

static int frameSamples = 160;
static int frameShorts = 19;

JNIEXPORT void JNICALL Java_com_torsalor_kryptos_NativeLib_init(JNIEnv *env, jobject self, jshort mode)
{
	frameSamples = mode == 30 ? 240 : 160;
	frameShorts = mode == 30 ? 25 : 19;
}

JNIEXPORT void JNICALL Java_com_torsalor_kryptos_NativeLib_deInit(JNIEnv *env, jobject self)
{
	frameSamples = 160;
	frameShorts = 19;
}

JNIEXPORT jshort JNICALL Java_com_torsalor_kryptos_NativeLib_encode(JNIEnv *env, jobject self, jshortArray input, jshortArray output, jboolean vad)
{
	jshort in[240], out[25];
	int i, j;
	if ((*env)->GetArrayLength(env, input) < frameSamples || (*env)->GetArrayLength(env, output) < frameShorts)
		return 0;
	(*env)->GetShortArrayRegion(env, input, 0, frameSamples, in);
	for (i = 0; i < frameShorts; i++) {
		int start = i * frameSamples / frameShorts, end = (i + 1) * frameSamples / frameShorts;
		long sum = 0;
		for (j = start; j < end; j++)
			sum += in[j];
		out[i] = (jshort) (sum / (end - start));
	}
	(*env)->SetShortArrayRegion(env, output, 0, frameShorts, out);
	return (jshort) frameShorts;
}

JNIEXPORT jshort JNICALL Java_com_torsalor_kryptos_NativeLib_decode(JNIEnv *env, jobject self, jshortArray input, jshortArray output)
{
	jshort in[25], out[240];
	int j;
	if ((*env)->GetArrayLength(env, input) < frameShorts || (*env)->GetArrayLength(env, output) < frameSamples)
		return 0;
	(*env)->GetShortArrayRegion(env, input, 0, frameShorts, in);
	for (j = 0; j < frameSamples; j++)
		out[j] = in[j * frameShorts / frameSamples];
	(*env)->SetShortArrayRegion(env, output, 0, frameSamples, out);
	return (jshort) frameSamples;
}

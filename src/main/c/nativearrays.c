/*
 * JNI side of com.dravania.fbc.NativeArrays: a process-global store of fixed-size frame slots
 * kept outside the Java heap. One mutex serialises every call, since the UI thread stores frames
 * while the writer thread reads them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char **slots;
static int count;
static size_t slotSize;

static void freeAll(void)
{
	int i;
	for (i = 0; i < count; i++) free(slots[i]);
	free(slots);
	slots = NULL;
	count = 0;
	slotSize = 0;
}

/* Returns the slot for index, or throws and returns NULL. Call with the lock held. */
static unsigned char *slot(JNIEnv *env, jint index, jbyteArray array)
{
	if (array == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "array is null");
		return NULL;
	}
	if (index < 0 || index >= count) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException"), "no such slot");
		return NULL;
	}
	return slots[index];
}

JNIEXPORT jint JNICALL Java_com_dravania_fbc_NativeArrays_initializeNative(JNIEnv *env, jobject obj,
		jint blocksize, jint blocks, jint frames, jboolean grayscale, jint physicalMaxMB,
		jboolean useOnlyAvailableBytes)
{
	size_t cap, total = 0;
	jint n;
	pthread_mutex_lock(&lock);
	freeAll();
	slotSize = (size_t) blocksize * blocks * (grayscale ? 1 : 3);
	if (physicalMaxMB >= 0) {
		cap = (size_t) physicalMaxMB << 20;
	} else {
		/* Automatic: what is physically free, less a 64 MB margin. */
		size_t avail = (size_t) sysconf(_SC_AVPHYS_PAGES) * (size_t) sysconf(_SC_PAGESIZE);
		cap = avail > ((size_t) 64 << 20) ? avail - ((size_t) 64 << 20) : 0;
	}
	slots = frames > 0 ? malloc(frames * sizeof *slots) : NULL;
	while (slots != NULL && count < frames && total + slotSize <= cap
			&& (slots[count] = malloc(slotSize)) != NULL) {
		count++;
		total += slotSize;
	}
	n = count;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_dravania_fbc_NativeArrays_getSize(JNIEnv *env, jobject obj)
{
	jint n;
	pthread_mutex_lock(&lock);
	n = count;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL Java_com_dravania_fbc_NativeArrays_dropMemory(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	freeAll();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dravania_fbc_NativeArrays_putData(JNIEnv *env, jobject obj, jint index,
		jbyteArray from)
{
	unsigned char *s;
	pthread_mutex_lock(&lock);
	if ((s = slot(env, index, from)) != NULL) {
		size_t len = (size_t) (*env)->GetArrayLength(env, from);
		(*env)->GetByteArrayRegion(env, from, 0, (jsize) (len < slotSize ? len : slotSize), (jbyte *) s);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_dravania_fbc_NativeArrays_getData(JNIEnv *env, jobject obj, jint index,
		jbyteArray to)
{
	unsigned char *s;
	pthread_mutex_lock(&lock);
	if ((s = slot(env, index, to)) != NULL) {
		size_t len = (size_t) (*env)->GetArrayLength(env, to);
		(*env)->SetByteArrayRegion(env, to, 0, (jsize) (len < slotSize ? len : slotSize), (const jbyte *) s);
	}
	pthread_mutex_unlock(&lock);
	return s != NULL ? to : NULL;
}

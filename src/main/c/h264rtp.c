/*
 * h264rtp: the RTP H.264 depacketizer behind H264VideoRenderer's native methods.
 * RTP packets go in (RFC 6184: single NAL units, STAP-A, FU-A); Annex-B access units come out,
 * each with its timestamp in microseconds. A fragmented NAL unit with a lost fragment is dropped.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define STAP_A 24
#define FU_A 28

/* One finished access unit in the output queue */
typedef struct unit {
	struct unit *next;
	long long timestamp_us;
	int size;
	unsigned char data[];
} unit;

/* The depacketizer of one renderer */
typedef struct depacketizer {
	struct depacketizer *next;
	jobject owner;            /* weak global reference to the renderer */
	unsigned char *au;        /* the access unit being assembled */
	int au_size, au_capacity;
	unsigned int au_rtp_time;
	int nal_start;            /* where the fragmented NAL unit began in au, or -1 */
	int have_seq;
	unsigned short last_seq;
	unit *head, *tail;
} depacketizer;

static depacketizer *all;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static depacketizer *find(JNIEnv *env, jobject self)
{
	depacketizer *d;
	for (d = all; d; d = d->next)
		if ((*env)->IsSameObject(env, d->owner, self))
			return d;
	return NULL;
}

static void append(depacketizer *d, const unsigned char *bytes, int size)
{
	if (d->au_size + size > d->au_capacity) {
		d->au_capacity = (d->au_size + size) * 2;
		d->au = realloc(d->au, d->au_capacity);
	}
	memcpy(d->au + d->au_size, bytes, size);
	d->au_size += size;
}

static void start_nal(depacketizer *d, unsigned char header)
{
	static const unsigned char start_code[] = {0, 0, 0, 1};
	append(d, start_code, 4);
	append(d, &header, 1);
}

/* Moves the assembled access unit to the output queue */
static void finish_unit(depacketizer *d)
{
	unit *u;
	if (d->au_size == 0)
		return;
	u = malloc(sizeof(unit) + d->au_size);
	u->next = NULL;
	u->timestamp_us = (long long) d->au_rtp_time * 100 / 9;   /* 90 kHz clock */
	u->size = d->au_size;
	memcpy(u->data, d->au, d->au_size);
	if (d->tail)
		d->tail->next = u;
	else
		d->head = u;
	d->tail = u;
	d->au_size = 0;
	d->nal_start = -1;
}

static void input(depacketizer *d, const unsigned char *p, int size)
{
	int offset, end, marker, lost;
	unsigned short seq;
	unsigned int rtp_time;
	unsigned char type;

	if (size < 12 || (p[0] >> 6) != 2)
		return;
	marker = p[1] & 0x80;
	seq = (unsigned short) (p[2] << 8 | p[3]);
	rtp_time = (unsigned int) p[4] << 24 | p[5] << 16 | p[6] << 8 | p[7];
	offset = 12 + 4 * (p[0] & 0x0F);
	if ((p[0] & 0x10) && offset + 4 <= size)
		offset += 4 + 4 * (p[offset + 2] << 8 | p[offset + 3]);
	end = (p[0] & 0x20) ? size - p[size - 1] : size;
	if (offset >= end)
		return;
	lost = d->have_seq && seq != (unsigned short) (d->last_seq + 1);
	d->have_seq = 1;
	d->last_seq = seq;

	/* A new timestamp begins a new access unit */
	if (d->au_size > 0 && rtp_time != d->au_rtp_time) {
		if (d->nal_start >= 0)
			d->au_size = d->nal_start;
		finish_unit(d);
	}
	d->au_rtp_time = rtp_time;

	/* A fragmented NAL unit missing a fragment is dropped */
	if (lost && d->nal_start >= 0) {
		d->au_size = d->nal_start;
		d->nal_start = -1;
	}

	type = p[offset] & 0x1F;
	if (type >= 1 && type < STAP_A) {
		start_nal(d, p[offset]);
		append(d, p + offset + 1, end - offset - 1);
	} else if (type == STAP_A) {
		offset++;
		while (offset + 2 < end) {
			int nal_size = p[offset] << 8 | p[offset + 1];
			offset += 2;
			if (nal_size == 0 || offset + nal_size > end)
				break;
			start_nal(d, p[offset]);
			append(d, p + offset + 1, nal_size - 1);
			offset += nal_size;
		}
	} else if (type == FU_A && offset + 2 <= end) {
		unsigned char indicator = p[offset], header = p[offset + 1];
		if (header & 0x80) {
			if (d->nal_start >= 0)
				d->au_size = d->nal_start;
			d->nal_start = d->au_size;
			start_nal(d, (indicator & 0xE0) | (header & 0x1F));
		}
		if (d->nal_start >= 0) {
			append(d, p + offset + 2, end - offset - 2);
			if (header & 0x40)
				d->nal_start = -1;
		}
	}
	if (marker) {
		if (d->nal_start >= 0)
			d->au_size = d->nal_start;
		finish_unit(d);
	}
}

static void close_depacketizer(JNIEnv *env, jobject self)
{
	depacketizer **link, *d;
	for (link = &all; (d = *link) != NULL; link = &d->next) {
		if ((*env)->IsSameObject(env, d->owner, self)) {
			*link = d->next;
			while (d->head) {
				unit *u = d->head;
				d->head = u->next;
				free(u);
			}
			(*env)->DeleteWeakGlobalRef(env, d->owner);
			free(d->au);
			free(d);
			return;
		}
	}
}

JNIEXPORT void JNICALL Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_NativeOpen(JNIEnv *env, jobject self)
{
	depacketizer *d;
	pthread_mutex_lock(&lock);
	close_depacketizer(env, self);
	d = calloc(1, sizeof(depacketizer));
	d->owner = (*env)->NewWeakGlobalRef(env, self);
	d->nal_start = -1;
	d->next = all;
	all = d;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_NativeInput(JNIEnv *env, jobject self, jbyteArray packet, jint size)
{
	depacketizer *d;
	jbyte *bytes;
	pthread_mutex_lock(&lock);
	d = find(env, self);
	if (d && size > 0 && size <= (*env)->GetArrayLength(env, packet)) {
		bytes = (*env)->GetByteArrayElements(env, packet, NULL);
		input(d, (const unsigned char *) bytes, size);
		(*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_NativeOutputSize(JNIEnv *env, jobject self)
{
	depacketizer *d;
	jint size;
	pthread_mutex_lock(&lock);
	d = find(env, self);
	size = d && d->head ? d->head->size : 0;
	pthread_mutex_unlock(&lock);
	return size;
}

JNIEXPORT jlong JNICALL Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_NativeOutput(JNIEnv *env, jobject self, jbyteArray output)
{
	depacketizer *d;
	unit *u;
	jlong timestamp = -1;
	pthread_mutex_lock(&lock);
	d = find(env, self);
	if (d && (u = d->head) != NULL && u->size <= (*env)->GetArrayLength(env, output)) {
		(*env)->SetByteArrayRegion(env, output, 0, u->size, (const jbyte *) u->data);
		timestamp = u->timestamp_us;
		d->head = u->next;
		if (!d->head)
			d->tail = NULL;
		free(u);
	}
	pthread_mutex_unlock(&lock);
	return timestamp;
}

JNIEXPORT void JNICALL Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_NativeClose(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_depacketizer(env, self);
	pthread_mutex_unlock(&lock);
}

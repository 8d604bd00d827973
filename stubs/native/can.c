/*
 * Stand-in for the board's JNI library "can" (package de.seldelia.infoman.io.can, can4linux on
 * can.device): the natives of CANBus, CANMessage, CANMessageFilter and CheckTimeoutTimerTask.
 *
 * The CAN bus is a folder, the device path that CANBus is given (can.device, default /dev/can0),
 * created by openCanDevice with two files in it, each frame one line "<id>#<data>" in hex as
 * can-utils' cansend writes it (e.g. "6E5#0102030405060708", "12345678#AB" extended id, "123#R" RTR):
 *   rx   a FIFO: frames put on the bus for the unit   (echo '6E5#0001' > /dev/can0/rx)
 *   tx   a file: frames the unit puts on the bus, appended one line each   (tail -f /dev/can0/tx)
 * Lines that do not parse are ignored (reported on stderr when native logging is on).
 *
 * readMessages is the read loop of the bus's reader thread: it writes the message CANBus.write
 * queued (messageToWrite) and the bulk arrays of writeBulkMessages (each message waits for its
 * expected answer), reads frames from rx, applies the filters (CANMessageFilter: per id; mask: only
 * changes of the masked bytes pass; delta: only changes of at least delta in a byte; trigger with
 * triggerType: equal / overstepping / undershooting the trigger value; interval: an unchanged frame
 * passes again once interval ms have gone by), hands the answer of writeSynchrone to it
 * (filterMessageId), and fires every passing frame as a CANBusEvent. Each received frame raises the
 * flag that CheckTimeoutTimerTask checks and resets. Baud rate and blocking are only recorded.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LIB "can"
#define MAX_BUSES 16
#define MAX_FILTERS 64
#define POLL_SLICE_MS 10
#define CLOSE_WAIT_MS 3000
#define LINE_MAX_LEN 256

/* flag bits of CANMessage */
#define MSG_RTR 0x01
#define MSG_EXT 0x04

#define TRIGGER_EQUAL 0
#define TRIGGER_OVERSTEPPING 1
#define TRIGGER_UNDERSHOOTING -1
#define TRIGGER_DISABLED -2

struct frame {
    int id;
    int flags;
    int len;
    unsigned char data[8];
};

struct filter {
    int id;
    int has_mask, has_delta, has_trigger;
    unsigned char mask[8], delta[8], trigger[8];
    int trigger_type;
    long long interval_ms;
    int have_last;
    unsigned char last[8];
    int last_len;
    long long last_ms;
};

struct bus {
    int used;
    int rx, tx;            /* rx = the fd CANBus keeps */
    char path[4096];
    int baud;
    int stop;              /* set by closeCanDevice: the read loop returns */
    int reading;           /* the read loop runs */
    int timeout_flag;      /* frames received since CheckTimeoutTimerTask's last check */
    char buf[LINE_MAX_LEN * 4];
    size_t buflen;
    struct filter filters[MAX_FILTERS];
    int nfilters;
};

static pthread_mutex_t bus_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t bus_cond = PTHREAD_COND_INITIALIZER;
static struct bus buses[MAX_BUSES];
static int can_log;

/* ids of CANBus, CANMessage, CANMessageFilter */
static jfieldID bus_fd, bus_device, bus_baud, bus_messageToWrite, bus_messageWritten,
    bus_writeResponse, bus_filteredMessage, bus_filterMessageId, bus_filterArray, bus_sendArray,
    bus_receiveArray, bus_bulkMessagesToSend, bus_messageResponseTimeout;
static jmethodID bus_fireCANBusEvent, bus_isMessageReadyToWrite, bus_isMessagesReadyToWrite,
    bus_notifyAboutMessageSend, bus_notifyAboutFilteredMessage, bus_notifyAboutBulkMessages;
static jclass msg_class;
static jmethodID msg_init;
static jfieldID msg_data, msg_flags, msg_id, msg_mikroseconds, msg_seconds;
static jfieldID filter_id, filter_mask, filter_delta, filter_trigger, filter_triggerType, filter_interval;
static jclass busex_class;
static jmethodID busex_init;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---- the bus table --------------------------------------------------------------------- */

static struct bus *bus_of_fd(int fd)
{
    int i;
    for (i = 0; i < MAX_BUSES; i++) {
        if (buses[i].used && buses[i].rx == fd) {
            return &buses[i];
        }
    }
    return NULL;
}

static struct bus *bus_of(JNIEnv *env, jobject self)
{
    struct bus *b;
    pthread_mutex_lock(&bus_lock);
    b = bus_of_fd((*env)->GetIntField(env, self, bus_fd));
    pthread_mutex_unlock(&bus_lock);
    return b;
}

/* opens rx (a FIFO, made if missing) and tx (appended) in the folder; 0 or -1 with errno */
static int open_channel(struct bus *b)
{
    char p[4200];
    struct stat st;

    if (sb_mkdirs(b->path) != 0) {
        return -1;
    }
    snprintf(p, sizeof p, "%s/rx", b->path);
    if (stat(p, &st) != 0 || !S_ISFIFO(st.st_mode)) {
        unlink(p);
        if (mkfifo(p, 0666) != 0) {
            return -1;
        }
        chmod(p, 0666);
    }
    /* read and write: no EOF when a writer closes, and opening never blocks */
    b->rx = open(p, O_RDWR | O_NONBLOCK | O_CLOEXEC);
    if (b->rx < 0) {
        return -1;
    }
    snprintf(p, sizeof p, "%s/tx", b->path);
    b->tx = open(p, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
    if (b->tx < 0) {
        int e = errno;
        close(b->rx);
        errno = e;
        return -1;
    }
    b->buflen = 0;
    return 0;
}

/* ---- frames ---------------------------------------------------------------------------- */

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* parses "<id>#<data>" (cansend format); 0 or -1 */
static int parse_frame(const char *line, struct frame *f)
{
    const char *p = line;
    unsigned long id = 0;
    int digits = 0;

    memset(f, 0, sizeof *f);
    for (; hexval((unsigned char) *p) >= 0; p++, digits++) {
        id = id * 16 + hexval((unsigned char) *p);
    }
    if (*p != '#' || digits == 0 || digits > 8 || id > 0x1FFFFFFFUL) {
        return -1;
    }
    f->id = (int) id;
    if (digits > 3 || id > 0x7FF) {
        f->flags |= MSG_EXT;
    }
    p++;
    if (*p == 'R' || *p == 'r') {
        f->flags |= MSG_RTR;
        p++;
        if (*p >= '0' && *p <= '8') {
            f->len = *p++ - '0';
        }
        return *p == '\0' ? 0 : -1;
    }
    while (*p != '\0') {
        if (*p == '.') {
            p++;
            continue;
        }
        if (hexval((unsigned char) p[0]) < 0 || hexval((unsigned char) p[1]) < 0 || f->len == 8) {
            return -1;
        }
        f->data[f->len++] = (unsigned char) (hexval((unsigned char) p[0]) * 16 + hexval((unsigned char) p[1]));
        p += 2;
    }
    return 0;
}

static void format_frame(const struct frame *f, char *buf, size_t len)
{
    int n, i;

    n = snprintf(buf, len, (f->flags & MSG_EXT) || f->id > 0x7FF ? "%08X#" : "%03X#", (unsigned) f->id);
    if (f->flags & MSG_RTR) {
        n += snprintf(buf + n, len - n, "R");
    } else {
        for (i = 0; i < f->len; i++) {
            n += snprintf(buf + n, len - n, "%02X", f->data[i]);
        }
    }
    snprintf(buf + n, len - n, "\n");
}

/* CANMessage -> frame; 0, or -1 with an exception pending */
static int frame_of_message(JNIEnv *env, jobject msg, struct frame *f)
{
    jbyteArray data;

    memset(f, 0, sizeof *f);
    f->id = (*env)->GetIntField(env, msg, msg_id);
    f->flags = (*env)->GetIntField(env, msg, msg_flags);
    data = (jbyteArray) (*env)->GetObjectField(env, msg, msg_data);
    if (data != NULL) {
        f->len = (*env)->GetArrayLength(env, data);
        if (f->len > 8) {
            f->len = 8;
        }
        (*env)->GetByteArrayRegion(env, data, 0, f->len, (jbyte *) f->data);
        (*env)->DeleteLocalRef(env, data);
    }
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject message_of_frame(JNIEnv *env, const struct frame *f)
{
    struct timeval tv;
    jobject msg;
    jbyteArray data;

    msg = (*env)->NewObject(env, msg_class, msg_init);
    if (msg == NULL) {
        return NULL;
    }
    data = (*env)->NewByteArray(env, f->len);
    if (data == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, data, 0, f->len, (const jbyte *) f->data);
    gettimeofday(&tv, NULL);
    (*env)->SetObjectField(env, msg, msg_data, data);
    (*env)->SetIntField(env, msg, msg_id, f->id);
    (*env)->SetIntField(env, msg, msg_flags, f->flags);
    (*env)->SetLongField(env, msg, msg_seconds, (jlong) tv.tv_sec);
    (*env)->SetLongField(env, msg, msg_mikroseconds, (jlong) tv.tv_usec);
    (*env)->DeleteLocalRef(env, data);
    return msg;
}

/* writes one frame line to tx; 0 or -1 with errno */
static int send_frame(struct bus *b, const struct frame *f)
{
    char line[LINE_MAX_LEN];
    ssize_t n;

    format_frame(f, line, sizeof line);
    n = write(b->tx, line, strlen(line));
    if (n != (ssize_t) strlen(line)) {
        return -1;
    }
    sb_log(can_log, LIB, "%s tx %s", b->path, line);
    return 0;
}

/* next complete line of rx into f: 1 frame, 0 nothing yet, -1 read error */
static int next_frame(struct bus *b, struct frame *f, int wait_ms)
{
    for (;;) {
        char *nl = memchr(b->buf, '\n', b->buflen);
        if (nl != NULL) {
            char line[LINE_MAX_LEN];
            size_t n = (size_t) (nl - b->buf), i, k = 0;
            for (i = 0; i < n && k + 1 < sizeof line; i++) {
                if (b->buf[i] != ' ' && b->buf[i] != '\t' && b->buf[i] != '\r') {
                    line[k++] = b->buf[i];
                }
            }
            line[k] = '\0';
            memmove(b->buf, nl + 1, b->buflen - n - 1);
            b->buflen -= n + 1;
            if (k == 0) {
                continue;
            }
            if (parse_frame(line, f) != 0) {
                sb_log(can_log, LIB, "%s rx: ignored line '%s'", b->path, line);
                continue;
            }
            sb_log(can_log, LIB, "%s rx %s", b->path, line);
            return 1;
        }
        if (b->buflen == sizeof b->buf) {
            b->buflen = 0; /* a line too long: dropped */
        }
        {
            struct pollfd pfd = { b->rx, POLLIN, 0 };
            ssize_t r;
            if (poll(&pfd, 1, wait_ms) <= 0) {
                return 0;
            }
            r = read(b->rx, b->buf + b->buflen, sizeof b->buf - b->buflen);
            if (r < 0) {
                return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
            }
            b->buflen += (size_t) r;
            wait_ms = 0;
        }
    }
}

/* ---- filters ----------------------------------------------------------------------------- */

static uint64_t value_of(const unsigned char *d, int len, const unsigned char *mask)
{
    uint64_t v = 0;
    int i;
    for (i = len - 1; i >= 0; i--) {
        v = (v << 8) | (mask ? (d[i] & mask[i]) : d[i]);
    }
    return v;
}

/* 1 if the frame passes the bus's filters (frames of ids without a filter pass) */
static int passes(struct bus *b, const struct frame *f)
{
    int i, result = 1, found = 0;
    long long now = now_ms();

    for (i = 0; i < b->nfilters; i++) {
        struct filter *flt = &b->filters[i];
        const unsigned char *m = flt->has_mask ? flt->mask : NULL;
        int pass = 1, k;

        if (flt->id >= 0 && flt->id != f->id) {
            continue;
        }
        found = 1;
        if (flt->have_last) {
            int changed = f->len != flt->last_len
                || value_of(f->data, f->len, m) != value_of(flt->last, flt->last_len, m);
            if (flt->interval_ms > 0) {
                pass = changed || now - flt->last_ms >= flt->interval_ms;
            } else if (flt->has_mask || flt->has_delta) {
                pass = changed;
            }
            if (pass && flt->has_delta && changed) {
                pass = 0;
                for (k = 0; k < f->len && k < flt->last_len; k++) {
                    int d = abs((int) f->data[k] - (int) flt->last[k]);
                    if (flt->delta[k] != 0 && d >= flt->delta[k]) {
                        pass = 1;
                    }
                }
            }
        }
        if (pass && flt->has_trigger && flt->trigger_type != TRIGGER_DISABLED) {
            uint64_t v = value_of(f->data, f->len, m), t = value_of(flt->trigger, f->len, m);
            uint64_t last = flt->have_last ? value_of(flt->last, flt->last_len, m) : v;
            switch (flt->trigger_type) {
            case TRIGGER_EQUAL: pass = v == t; break;
            case TRIGGER_OVERSTEPPING: pass = (!flt->have_last || v > last) && v > t; break;
            case TRIGGER_UNDERSHOOTING: pass = (!flt->have_last || v < last) && v < t; break;
            }
        }
        if (pass || !flt->have_last) {
            memcpy(flt->last, f->data, sizeof flt->last);
            flt->last_len = f->len;
            flt->last_ms = now;
            flt->have_last = 1;
        }
        result = result && pass;
    }
    return found ? result : 1;
}

static int copy_bytes(JNIEnv *env, jobject obj, jfieldID fid, unsigned char *out)
{
    jbyteArray a = (jbyteArray) (*env)->GetObjectField(env, obj, fid);
    int n;
    memset(out, 0, 8);
    if (a == NULL) {
        return 0;
    }
    n = (*env)->GetArrayLength(env, a);
    (*env)->GetByteArrayRegion(env, a, 0, n > 8 ? 8 : n, (jbyte *) out);
    (*env)->DeleteLocalRef(env, a);
    return 1;
}

/* reads CANBus.filterArray (built by the reader thread before readMessages) */
static void load_filters(JNIEnv *env, jobject self, struct bus *b)
{
    jobjectArray arr = (jobjectArray) (*env)->GetObjectField(env, self, bus_filterArray);
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0, i;

    b->nfilters = 0;
    for (i = 0; i < n && b->nfilters < MAX_FILTERS; i++) {
        jobject fo = (*env)->GetObjectArrayElement(env, arr, i);
        struct filter *flt = &b->filters[b->nfilters++];
        memset(flt, 0, sizeof *flt);
        flt->id = (*env)->GetIntField(env, fo, filter_id);
        flt->has_mask = copy_bytes(env, fo, filter_mask, flt->mask);
        flt->has_delta = copy_bytes(env, fo, filter_delta, flt->delta);
        flt->has_trigger = copy_bytes(env, fo, filter_trigger, flt->trigger);
        flt->trigger_type = (*env)->GetIntField(env, fo, filter_triggerType);
        flt->interval_ms = (*env)->GetLongField(env, fo, filter_interval);
        sb_log(can_log, LIB, "%s filter id 0x%X mask %d delta %d trigger %d/%d interval %lld", b->path,
               flt->id, flt->has_mask, flt->has_delta, flt->has_trigger, flt->trigger_type, flt->interval_ms);
        (*env)->DeleteLocalRef(env, fo);
    }
    if (arr != NULL) {
        (*env)->DeleteLocalRef(env, arr);
    }
}

/* ---- the read loop ----------------------------------------------------------------------- */

static int stopped(struct bus *b)
{
    int s;
    pthread_mutex_lock(&bus_lock);
    s = b->stop;
    pthread_mutex_unlock(&bus_lock);
    return s;
}

static void fire_exception(JNIEnv *env, jobject self, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    jobject ex = s ? (*env)->NewObject(env, busex_class, busex_init, s) : NULL;
    if (ex != NULL) {
        (*env)->CallVoidMethod(env, self, bus_fireCANBusEvent, ex);
        (*env)->DeleteLocalRef(env, ex);
    }
    if (s != NULL) {
        (*env)->DeleteLocalRef(env, s);
    }
}

/* a received frame: timeout flag, filters, the answer writeSynchrone waits for, the event */
static void dispatch(JNIEnv *env, jobject self, struct bus *b, const struct frame *f)
{
    jobject msg;

    __atomic_add_fetch(&b->timeout_flag, 1, __ATOMIC_SEQ_CST);
    if (!passes(b, f)) {
        sb_log(can_log, LIB, "%s rx 0x%X filtered out", b->path, f->id);
        return;
    }
    msg = message_of_frame(env, f);
    if (msg == NULL) {
        return;
    }
    if ((*env)->GetIntField(env, self, bus_filterMessageId) == f->id) {
        (*env)->SetObjectField(env, self, bus_filteredMessage, msg);
        (*env)->SetIntField(env, self, bus_filterMessageId, -1);
        (*env)->CallVoidMethod(env, self, bus_notifyAboutFilteredMessage);
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, self, bus_fireCANBusEvent, msg);
    }
    (*env)->DeleteLocalRef(env, msg);
}

/* reads and dispatches frames for up to wait_ms; returns the frame matching want (if given) */
static int read_and_dispatch(JNIEnv *env, jobject self, struct bus *b, int wait_ms, const struct frame *want)
{
    struct frame f;
    int r;

    while ((r = next_frame(b, &f, wait_ms)) == 1) {
        dispatch(env, self, b, &f);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        if (want != NULL && f.id == want->id
            && f.len >= want->len && memcmp(f.data, want->data, (size_t) want->len) == 0) {
            return 1;
        }
        wait_ms = 0;
    }
    if (r < 0) {
        sb_throw_errno(env, "cannot read CAN frames from", b->path);
        return -1;
    }
    return 0;
}

/* the message CANBus.write queued */
static void write_queued(JNIEnv *env, jobject self, struct bus *b)
{
    jobject msg = (*env)->GetObjectField(env, self, bus_messageToWrite);
    struct frame f;
    int response = -1;

    if (msg != NULL && frame_of_message(env, msg, &f) == 0) {
        response = send_frame(b, &f) == 0 ? 1 : -errno;
    }
    if (msg != NULL) {
        (*env)->DeleteLocalRef(env, msg);
    }
    (*env)->ExceptionClear(env);
    (*env)->SetIntField(env, self, bus_writeResponse, response);
    (*env)->SetBooleanField(env, self, bus_messageWritten, JNI_TRUE);
    (*env)->CallVoidMethod(env, self, bus_notifyAboutMessageSend);
}

/* the arrays of writeBulkMessages: each message sent, then its answer awaited */
static void write_bulk(JNIEnv *env, jobject self, struct bus *b)
{
    jobjectArray send = (jobjectArray) (*env)->GetObjectField(env, self, bus_sendArray);
    jobjectArray recv = (jobjectArray) (*env)->GetObjectField(env, self, bus_receiveArray);
    int timeout = (*env)->GetIntField(env, self, bus_messageResponseTimeout);
    int n = send ? (*env)->GetArrayLength(env, send) : 0, i;
    char text[256];

    for (i = 0; i < n && !stopped(b); i++) {
        jobject s = (*env)->GetObjectArrayElement(env, send, i);
        jobject r = (*env)->GetObjectArrayElement(env, recv, i);
        struct frame sf, rf;
        long long end;
        int got = 0;

        if (frame_of_message(env, s, &sf) != 0 || frame_of_message(env, r, &rf) != 0) {
            (*env)->ExceptionClear(env);
            break;
        }
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, r);
        if (send_frame(b, &sf) != 0) {
            snprintf(text, sizeof text, "bulk write: cannot write message %d of %d: %s", i + 1, n, strerror(errno));
            fire_exception(env, self, text);
            break;
        }
        end = now_ms() + timeout;
        while (!got && now_ms() < end && !stopped(b)) {
            got = read_and_dispatch(env, self, b, POLL_SLICE_MS, &rf);
            if (got < 0) {
                (*env)->ExceptionClear(env);
                got = 0;
                break;
            }
        }
        if (!got) {
            snprintf(text, sizeof text, "bulk write: no answer 0x%X to message %d of %d within %d ms",
                     (unsigned) rf.id, i + 1, n, timeout);
            fire_exception(env, self, text);
            break;
        }
    }
    sb_log(can_log, LIB, "%s bulk write: %d of %d messages", b->path, i, n);
    (*env)->SetBooleanField(env, self, bus_bulkMessagesToSend, JNI_FALSE);
    (*env)->CallVoidMethod(env, self, bus_notifyAboutBulkMessages);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_readMessages(JNIEnv *env, jobject self)
{
    struct bus *b = bus_of(env, self);

    if (b == NULL) {
        return; /* closed */
    }
    pthread_mutex_lock(&bus_lock);
    b->reading = 1;
    pthread_mutex_unlock(&bus_lock);
    load_filters(env, self, b);
    sb_log(can_log, LIB, "%s read loop started", b->path);
    while (!stopped(b) && !(*env)->ExceptionCheck(env)) {
        if ((*env)->CallBooleanMethod(env, self, bus_isMessageReadyToWrite)) {
            write_queued(env, self, b);
        } else if ((*env)->CallBooleanMethod(env, self, bus_isMessagesReadyToWrite)) {
            write_bulk(env, self, b);
        }
        if (!(*env)->ExceptionCheck(env)) {
            read_and_dispatch(env, self, b, POLL_SLICE_MS, NULL);
        }
    }
    sb_log(can_log, LIB, "%s read loop ended", b->path);
    pthread_mutex_lock(&bus_lock);
    b->reading = 0;
    pthread_cond_broadcast(&bus_cond);
    pthread_mutex_unlock(&bus_lock);
}

/* ---- CANBus ------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_initNativeIds(JNIEnv *env, jclass cls)
{
    jclass ex;
    const char *M = "Lde/seldelia/infoman/io/can/CANMessage;";
    const char *MA = "[Lde/seldelia/infoman/io/can/CANMessage;";

    if (!(bus_fd = (*env)->GetFieldID(env, cls, "fd", "I"))
        || !(bus_device = (*env)->GetFieldID(env, cls, "device", "Ljava/lang/String;"))
        || !(bus_baud = (*env)->GetFieldID(env, cls, "baud", "I"))
        || !(bus_messageToWrite = (*env)->GetFieldID(env, cls, "messageToWrite", M))
        || !(bus_messageWritten = (*env)->GetFieldID(env, cls, "messageWritten", "Z"))
        || !(bus_writeResponse = (*env)->GetFieldID(env, cls, "writeResponse", "I"))
        || !(bus_filteredMessage = (*env)->GetFieldID(env, cls, "filteredMessage", M))
        || !(bus_filterMessageId = (*env)->GetFieldID(env, cls, "filterMessageId", "I"))
        || !(bus_filterArray = (*env)->GetFieldID(env, cls, "filterArray",
                                                  "[Lde/seldelia/infoman/io/can/CANMessageFilter;"))
        || !(bus_sendArray = (*env)->GetFieldID(env, cls, "canMessagesSendArray", MA))
        || !(bus_receiveArray = (*env)->GetFieldID(env, cls, "canMessagesReveiceArray", MA))
        || !(bus_bulkMessagesToSend = (*env)->GetFieldID(env, cls, "bulkMessagesToSend", "Z"))
        || !(bus_messageResponseTimeout = (*env)->GetFieldID(env, cls, "messageResponseTimeout", "I"))
        || !(bus_fireCANBusEvent = (*env)->GetMethodID(env, cls, "fireCANBusEvent",
                                                        "(Lde/seldelia/infoman/io/can/CANBusEvent;)V"))
        || !(bus_isMessageReadyToWrite = (*env)->GetMethodID(env, cls, "isMessageReadyToWrite", "()Z"))
        || !(bus_isMessagesReadyToWrite = (*env)->GetMethodID(env, cls, "isMessagesReadyToWrite", "()Z"))
        || !(bus_notifyAboutMessageSend = (*env)->GetMethodID(env, cls, "notifyAboutMessageSend", "()V"))
        || !(bus_notifyAboutFilteredMessage = (*env)->GetMethodID(env, cls, "notifyAboutFilteredMessage", "()V"))
        || !(bus_notifyAboutBulkMessages = (*env)->GetMethodID(env, cls, "notifyAboutBulkMessages", "()V"))) {
        return;
    }
    ex = (*env)->FindClass(env, "de/seldelia/infoman/io/can/CANBusException");
    if (ex == NULL) {
        return;
    }
    busex_class = (jclass) (*env)->NewGlobalRef(env, ex);
    busex_init = (*env)->GetMethodID(env, ex, "<init>", "(Ljava/lang/String;)V");
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_setNativeLogging(JNIEnv *env, jobject self, jboolean on)
{
    (void) env; (void) self;
    can_log = on ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_de_seldelia_infoman_io_can_CANBus_openCanDevice(JNIEnv *env, jobject self)
{
    jstring dev = (jstring) (*env)->GetObjectField(env, self, bus_device);
    char *path;
    struct bus *b = NULL;
    int i;

    if (dev == NULL) {
        sb_throw(env, "java/io/IOException", "no CAN device");
        return -1;
    }
    path = sb_jstring_dup(env, dev);
    if (path == NULL) {
        return -1;
    }
    pthread_mutex_lock(&bus_lock);
    for (i = 0; i < MAX_BUSES && b == NULL; i++) {
        if (!buses[i].used) {
            b = &buses[i];
        }
    }
    if (b == NULL) {
        pthread_mutex_unlock(&bus_lock);
        sb_throw(env, "java/io/IOException", "cannot open %s: too many open CAN devices", path);
        free(path);
        return -1;
    }
    memset(b, 0, sizeof *b);
    snprintf(b->path, sizeof b->path, "%s", path);
    free(path);
    b->baud = (*env)->GetIntField(env, self, bus_baud);
    if (open_channel(b) != 0) {
        pthread_mutex_unlock(&bus_lock);
        sb_throw_errno(env, "cannot open CAN device", b->path);
        return -1;
    }
    b->used = 1;
    pthread_mutex_unlock(&bus_lock);
    sb_log(can_log, LIB, "%s opened (baud %d, rx fd %d)", b->path, b->baud, b->rx);
    return b->rx;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_closeCanDevice(JNIEnv *env, jobject self)
{
    struct bus *b;
    struct timespec until;

    pthread_mutex_lock(&bus_lock);
    b = bus_of_fd((*env)->GetIntField(env, self, bus_fd));
    if (b == NULL) {
        pthread_mutex_unlock(&bus_lock);
        return; /* not open */
    }
    b->stop = 1;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += CLOSE_WAIT_MS / 1000;
    while (b->reading && pthread_cond_timedwait(&bus_cond, &bus_lock, &until) == 0) {
    }
    close(b->rx);
    close(b->tx);
    sb_log(can_log, LIB, "%s closed", b->path);
    b->used = 0;
    pthread_mutex_unlock(&bus_lock);
}

/* the controller's reset: pending frames dropped, filter states cleared */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_reset(JNIEnv *env, jobject self)
{
    struct bus *b = bus_of(env, self);
    char drop[512];
    int i;

    if (b == NULL) {
        sb_throw(env, "de/seldelia/infoman/io/can/CANBusException", "CAN device is not open");
        return;
    }
    while (read(b->rx, drop, sizeof drop) > 0) {
    }
    pthread_mutex_lock(&bus_lock);
    b->buflen = 0;
    for (i = 0; i < b->nfilters; i++) {
        b->filters[i].have_last = 0;
    }
    pthread_mutex_unlock(&bus_lock);
    sb_log(can_log, LIB, "%s reset", b->path);
}

/* reset, then the channel closed and opened again under the same descriptor numbers */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_resetCloseAndOpen(JNIEnv *env, jobject self)
{
    struct bus *b = bus_of(env, self), fresh;

    Java_de_seldelia_infoman_io_can_CANBus_reset(env, self);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    memset(&fresh, 0, sizeof fresh);
    memcpy(fresh.path, b->path, sizeof fresh.path);
    if (open_channel(&fresh) != 0) {
        sb_throw(env, "de/seldelia/infoman/io/can/CANBusException", "cannot open CAN device %s again: %s",
                 b->path, strerror(errno));
        return;
    }
    pthread_mutex_lock(&bus_lock);
    dup2(fresh.rx, b->rx);
    dup2(fresh.tx, b->tx);
    b->buflen = 0;
    pthread_mutex_unlock(&bus_lock);
    close(fresh.rx);
    close(fresh.tx);
    sb_log(can_log, LIB, "%s closed and opened again", b->path);
}

/* write without the read loop (reading disabled) */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANBus_writeMessage(JNIEnv *env, jobject self, jobject msg)
{
    struct bus *b = bus_of(env, self);
    struct frame f;

    if (b == NULL) {
        sb_throw(env, "java/io/IOException", "CAN device is not open");
        return;
    }
    if (frame_of_message(env, msg, &f) != 0) {
        return;
    }
    if (send_frame(b, &f) != 0) {
        sb_throw_errno(env, "cannot write CAN frame to", b->path);
    }
}

/* ---- CANMessage, CANMessageFilter, CheckTimeoutTimerTask ----------------------------------- */

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANMessage_initNativeIds(JNIEnv *env, jclass cls)
{
    if (!(msg_init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
        || !(msg_data = (*env)->GetFieldID(env, cls, "data", "[B"))
        || !(msg_flags = (*env)->GetFieldID(env, cls, "flags", "I"))
        || !(msg_id = (*env)->GetFieldID(env, cls, "id", "I"))
        || !(msg_mikroseconds = (*env)->GetFieldID(env, cls, "mikroseconds", "J"))
        || !(msg_seconds = (*env)->GetFieldID(env, cls, "seconds", "J"))) {
        return;
    }
    if (msg_class == NULL) {
        msg_class = (jclass) (*env)->NewGlobalRef(env, cls);
    }
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_can_CANMessageFilter_initNativeIds(JNIEnv *env, jclass cls)
{
    if (!(filter_id = (*env)->GetFieldID(env, cls, "id", "I"))
        || !(filter_mask = (*env)->GetFieldID(env, cls, "mask", "[B"))
        || !(filter_delta = (*env)->GetFieldID(env, cls, "delta", "[B"))
        || !(filter_trigger = (*env)->GetFieldID(env, cls, "trigger", "[B"))
        || !(filter_triggerType = (*env)->GetFieldID(env, cls, "triggerType", "I"))) {
        return;
    }
    filter_interval = (*env)->GetFieldID(env, cls, "interval", "J");
}

/* true if frames came in since the last call (the flag is reset) */
JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_can_CheckTimeoutTimerTask_checkAndResetTimeoutFlag(JNIEnv *env, jobject self)
{
    static jfieldID task_bus;
    jobject bus;
    struct bus *b;

    if (task_bus == NULL) {
        jclass cls = (*env)->GetObjectClass(env, self);
        task_bus = (*env)->GetFieldID(env, cls, "canBus", "Lde/seldelia/infoman/io/can/CANBus;");
        if (task_bus == NULL) {
            return JNI_FALSE;
        }
    }
    bus = (*env)->GetObjectField(env, self, task_bus);
    b = bus ? bus_of(env, bus) : NULL;
    if (b == NULL) {
        return JNI_FALSE;
    }
    return __atomic_exchange_n(&b->timeout_flag, 0, __ATOMIC_SEQ_CST) > 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * Stand-in for the board's JNI library "coproc" (package de.seldelia.infoman.io.phytec):
 * digital inputs and outputs with negation, debounce and trigger edges, the analog inputs ad0/ad1,
 * the temperature sensor, the two user LEDs, the blocking readEvents that reports input changes
 * as InfomanIOEventImpl objects, and the RTC alarm of PhytecPMModeControlImpl.
 *
 * The IO state is a folder of small text files, $INFOMAN_IO_DIR (default /tmp/infoman-io),
 * created with its files by InfomanIOPhytecImpl.nativeInit:
 *   in0 .. in15    digital input levels 0/1        (set by a user or a test)
 *   ina0, ina1     analog inputs ad0/ad1, raw 0..1023 (10 bit, 2.5 V full scale; user/test)
 *   temp0          temperature in degree centigrade, e.g. 21.5 (user/test)
 *   out0 .. out3   digital output levels 0/1       (written by the library)
 *   led0, led1     user LEDs 0/1 (1 = on)          (written by the library)
 *   rtc-alarm      RTC wakeup alarm                (written by the library; recorded only)
 * Files hold the electrical level; negation applies between the level and the logical value.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define LIB "coproc"
#define NUM_INPUTS 16
#define NUM_OUTPUTS 4
#define NUM_ANALOG 2
#define NUM_TEMP 1
#define NUM_LEDS 2
#define POLL_INTERVAL_MS 50

/* trigger edges as named by DigitalInputConfiguration */
enum edge { EDGE_DISABLED, EDGE_RISING, EDGE_FALLING, EDGE_BOTH };
static const char *const edge_names[] = { "disabled", "rising", "falling", "both" };

struct input_cfg {
    int negated;
    jlong debounce_usec;
    enum edge edge;
    int trigger; /* triggeDigitalInput: report the current state at the next poll */
};

static pthread_mutex_t io_lock = PTHREAD_MUTEX_INITIALIZER;
static struct input_cfg inputs[NUM_INPUTS];
static int output_negated[NUM_OUTPUTS];
static int io_log;
static int sequence_number;

/* ids of InfomanIOPhytecImpl and InfomanIOEventImpl */
static jmethodID io_addEvent;
static jclass event_class;
static jmethodID event_init;
static jfieldID event_address, event_type, event_booleanValue, event_raise, event_sequenceNumber;
static jmethodID event_setEventTime, event_setNotifyTime;

static int check_address(JNIEnv *env, jint address, int count)
{
    if (address < 0 || address >= count) {
        sb_throw(env, "java/lang/IllegalArgumentException", "invalid address %d", (int) address);
        return 0;
    }
    return 1;
}

static char *indexed_path(char *buf, size_t len, const char *prefix, int index)
{
    char name[32];
    snprintf(name, sizeof name, "%s%d", prefix, index);
    return sb_io_path(buf, len, name);
}

/* reads a 0/1 level file: 1, 0, or -1 if missing, empty (being rewritten) or not a number */
static int read_level(const char *path)
{
    char buf[64];
    char *end;
    long v;

    if (sb_read_file(path, buf, sizeof buf) <= 0) {
        return -1;
    }
    v = strtol(buf, &end, 10);
    if (end == buf) {
        return -1;
    }
    return v != 0;
}

/* like read_level, but throws an IOException where read_level answers -1 */
static int read_level_or_throw(JNIEnv *env, const char *prefix, int index)
{
    char path[4096];
    int level = read_level(indexed_path(path, sizeof path, prefix, index));

    if (level < 0) {
        sb_throw(env, "java/io/IOException", "cannot read level 0/1 from %s", path);
    }
    return level;
}

static void write_level(JNIEnv *env, const char *prefix, int index, int level)
{
    char path[4096];

    indexed_path(path, sizeof path, prefix, index);
    if (sb_write_file(path, level ? "1\n" : "0\n") != 0) {
        sb_throw_errno(env, "cannot write", path);
    }
}

/* ---- InfomanIOPhytecImpl --------------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_nativeInit(JNIEnv *env, jclass cls)
{
    static const struct { const char *prefix; int count; const char *text; int mode; } files[] = {
        { "in", NUM_INPUTS, "0\n", 0666 },
        { "ina", NUM_ANALOG, "0\n", 0666 },
        { "temp", NUM_TEMP, "25.0\n", 0666 },
        { "out", NUM_OUTPUTS, "0\n", 0644 },
        { "led", NUM_LEDS, "0\n", 0644 },
    };
    char path[4096];
    size_t f;
    int i;

    io_addEvent = (*env)->GetMethodID(env, cls, "addEvent", "(Lde/seldelia/infoman/io/InfomanIOEvent;)V");
    if (io_addEvent == NULL) {
        return;
    }
    for (i = 0; i < NUM_INPUTS; i++) {
        inputs[i].edge = EDGE_BOTH;
    }
    if (sb_mkdirs(sb_io_dir()) != 0) {
        sb_throw_errno(env, "cannot create IO folder", sb_io_dir());
        return;
    }
    for (f = 0; f < sizeof files / sizeof files[0]; f++) {
        for (i = 0; i < files[f].count; i++) {
            indexed_path(path, sizeof path, files[f].prefix, i);
            if (sb_create_file(path, files[f].text, files[f].mode) != 0) {
                sb_throw_errno(env, "cannot create", path);
                return;
            }
        }
    }
    sb_log(io_log, LIB, "IO state in %s", sb_io_dir());
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setNativeLogging(JNIEnv *env, jobject self, jboolean on)
{
    (void) env; (void) self;
    io_log = on ? 1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_getDigitalInput(JNIEnv *env, jobject self, jint address)
{
    int level, negated;

    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return JNI_FALSE;
    }
    level = read_level_or_throw(env, "in", address);
    if (level < 0) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&io_lock);
    negated = inputs[address].negated;
    pthread_mutex_unlock(&io_lock);
    return (level ^ negated) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_getDigitalOutput(JNIEnv *env, jobject self, jint address)
{
    int level, negated;

    (void) self;
    if (!check_address(env, address, NUM_OUTPUTS)) {
        return JNI_FALSE;
    }
    level = read_level_or_throw(env, "out", address);
    if (level < 0) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&io_lock);
    negated = output_negated[address];
    pthread_mutex_unlock(&io_lock);
    return (level ^ negated) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setDigitalOutput(JNIEnv *env, jobject self,
                                                                       jint address, jboolean value)
{
    int level;

    (void) self;
    if (!check_address(env, address, NUM_OUTPUTS)) {
        return;
    }
    pthread_mutex_lock(&io_lock);
    level = (value ? 1 : 0) ^ output_negated[address];
    write_level(env, "out", address, level);
    pthread_mutex_unlock(&io_lock);
    sb_log(io_log, LIB, "out%d = %d", (int) address, level);
}

JNIEXPORT jbooleanArray JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_nativeGetAll(JNIEnv *env, jobject self)
{
    jboolean states[NUM_INPUTS + NUM_OUTPUTS];
    jbooleanArray result;
    int i, level;

    (void) self;
    for (i = 0; i < NUM_INPUTS + NUM_OUTPUTS; i++) {
        int is_input = i < NUM_INPUTS;
        int index = is_input ? i : i - NUM_INPUTS;
        int negated;

        level = read_level_or_throw(env, is_input ? "in" : "out", index);
        if (level < 0) {
            return NULL;
        }
        pthread_mutex_lock(&io_lock);
        negated = is_input ? inputs[index].negated : output_negated[index];
        pthread_mutex_unlock(&io_lock);
        states[i] = (level ^ negated) ? JNI_TRUE : JNI_FALSE;
    }
    result = (*env)->NewBooleanArray(env, NUM_INPUTS + NUM_OUTPUTS);
    if (result != NULL) {
        (*env)->SetBooleanArrayRegion(env, result, 0, NUM_INPUTS + NUM_OUTPUTS, states);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_nativeGetAnalogInput(JNIEnv *env, jobject self, jint address)
{
    char path[4096];
    char buf[64];
    char *end;
    long v;

    (void) self;
    if (!check_address(env, address, NUM_ANALOG)) {
        return 0;
    }
    indexed_path(path, sizeof path, "ina", address);
    if (sb_read_file(path, buf, sizeof buf) <= 0 || (v = strtol(buf, &end, 10), end == buf)) {
        sb_throw(env, "java/io/IOException", "cannot read analog value from %s", path);
        return 0;
    }
    return (jint) v;
}

JNIEXPORT jint JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_getTemperatureRaw(JNIEnv *env, jobject self, jint address)
{
    char path[4096];
    char buf[64];
    char *end;
    double v;

    (void) self;
    if (!check_address(env, address, NUM_TEMP)) {
        return 0;
    }
    indexed_path(path, sizeof path, "temp", address);
    if (sb_read_file(path, buf, sizeof buf) <= 0 || (v = strtod(buf, &end), end == buf)) {
        sb_throw(env, "java/io/IOException", "cannot read temperature from %s", path);
        return 0;
    }
    return (jint) lround(v * 1000.0);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_nativeSetLED(JNIEnv *env, jobject self, jint id, jboolean value)
{
    (void) self;
    if (!check_address(env, id, NUM_LEDS)) {
        return;
    }
    pthread_mutex_lock(&io_lock);
    write_level(env, "led", id, value ? 1 : 0);
    pthread_mutex_unlock(&io_lock);
    sb_log(io_log, LIB, "led%d = %d", (int) id, value ? 1 : 0);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setDigitalInputDebounce(JNIEnv *env, jobject self,
                                                                              jint address, jlong microsec)
{
    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return;
    }
    if (microsec < 0) {
        sb_throw(env, "java/lang/IllegalArgumentException", "negative debounce %lld", (long long) microsec);
        return;
    }
    pthread_mutex_lock(&io_lock);
    inputs[address].debounce_usec = microsec;
    pthread_mutex_unlock(&io_lock);
}

JNIEXPORT jlong JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_getDigitalInputDebounce(JNIEnv *env, jobject self, jint address)
{
    jlong v;

    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return 0;
    }
    pthread_mutex_lock(&io_lock);
    v = inputs[address].debounce_usec;
    pthread_mutex_unlock(&io_lock);
    return v;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setDigitalInputEdge(JNIEnv *env, jobject self,
                                                                          jint address, jstring jtrigger)
{
    char *trigger;
    char *start, *end;
    int e;

    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return;
    }
    trigger = sb_jstring_dup(env, jtrigger);
    if (trigger == NULL) {
        return;
    }
    for (start = trigger; *start == ' ' || *start == '\t'; start++) {
    }
    for (end = start + strlen(start); end > start && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\n'); end--) {
    }
    *end = '\0';
    for (e = EDGE_DISABLED; e <= EDGE_BOTH; e++) {
        if (strcmp(start, edge_names[e]) == 0) {
            break;
        }
    }
    if (e > EDGE_BOTH) {
        sb_throw(env, "java/lang/IllegalArgumentException", "unknown trigger edge '%s'", start);
    } else {
        pthread_mutex_lock(&io_lock);
        inputs[address].edge = (enum edge) e;
        pthread_mutex_unlock(&io_lock);
    }
    free(trigger);
}

JNIEXPORT jstring JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_nativeGetDigitalInputTriggerEdge(JNIEnv *env, jobject self,
                                                                                        jint address)
{
    enum edge e;

    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return NULL;
    }
    pthread_mutex_lock(&io_lock);
    e = inputs[address].edge;
    pthread_mutex_unlock(&io_lock);
    return (*env)->NewStringUTF(env, edge_names[e]);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setDigitalInputNegated(JNIEnv *env, jobject self,
                                                                             jint address, jboolean negated)
{
    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return;
    }
    pthread_mutex_lock(&io_lock);
    inputs[address].negated = negated ? 1 : 0;
    pthread_mutex_unlock(&io_lock);
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_isDigitalInputNegated(JNIEnv *env, jobject self, jint address)
{
    int v;

    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&io_lock);
    v = inputs[address].negated;
    pthread_mutex_unlock(&io_lock);
    return v ? JNI_TRUE : JNI_FALSE;
}

/* the logical output value stays; the level in the file follows the new negation */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_setDigitalOutputNegated(JNIEnv *env, jobject self,
                                                                              jint address, jboolean negated)
{
    int level;

    (void) self;
    if (!check_address(env, address, NUM_OUTPUTS)) {
        return;
    }
    pthread_mutex_lock(&io_lock);
    if (output_negated[address] != (negated ? 1 : 0)) {
        level = read_level_or_throw(env, "out", address);
        if (level >= 0) {
            output_negated[address] = negated ? 1 : 0;
            write_level(env, "out", address, !level);
        }
    }
    pthread_mutex_unlock(&io_lock);
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_isDigitalOutputNegated(JNIEnv *env, jobject self, jint address)
{
    int v;

    (void) self;
    if (!check_address(env, address, NUM_OUTPUTS)) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&io_lock);
    v = output_negated[address];
    pthread_mutex_unlock(&io_lock);
    return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_triggeDigitalInput(JNIEnv *env, jobject self, jint address)
{
    (void) self;
    if (!check_address(env, address, NUM_INPUTS)) {
        return;
    }
    pthread_mutex_lock(&io_lock);
    inputs[address].trigger = 1;
    pthread_mutex_unlock(&io_lock);
}

/* creates an InfomanIOEventImpl of a digital input and hands it to self.addEvent; -1 on exception */
static int report(JNIEnv *env, jobject self, int address, int value,
                  const struct timeval *event_time, const struct timeval *notify_time)
{
    jobject event = (*env)->NewObject(env, event_class, event_init);

    if (event == NULL) {
        return -1;
    }
    pthread_mutex_lock(&io_lock);
    sequence_number++;
    (*env)->SetIntField(env, event, event_sequenceNumber, sequence_number);
    pthread_mutex_unlock(&io_lock);
    (*env)->SetIntField(env, event, event_type, 0); /* InfomanIOEvent.DIGITAL_INPUT */
    (*env)->SetIntField(env, event, event_address, address);
    (*env)->SetBooleanField(env, event, event_booleanValue, value ? JNI_TRUE : JNI_FALSE);
    (*env)->SetBooleanField(env, event, event_raise, value ? JNI_TRUE : JNI_FALSE);
    (*env)->CallVoidMethod(env, event, event_setEventTime, (jint) event_time->tv_sec, (jint) event_time->tv_usec);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, event, event_setNotifyTime, (jint) notify_time->tv_sec,
                               (jint) notify_time->tv_usec);
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, self, io_addEvent, event);
    }
    (*env)->DeleteLocalRef(env, event);
    sb_log(io_log, LIB, "event in%d = %d", address, value);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static long long usec_between(const struct timeval *a, const struct timeval *b)
{
    return (long long) (b->tv_sec - a->tv_sec) * 1000000LL + (b->tv_usec - a->tv_usec);
}

/*
 * Polls the input files every 50 ms and reports each change of an input whose trigger edge
 * matches, once the new level has held for the debounce time. Returns only on an exception.
 */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOPhytecImpl_readEvents(JNIEnv *env, jobject self)
{
    int last[NUM_INPUTS];       /* last accepted level */
    int pending[NUM_INPUTS];    /* level waiting for the end of its debounce time, or -1 */
    struct timeval since[NUM_INPUTS];
    char path[4096];
    int i;

    if (event_class == NULL || io_addEvent == NULL) {
        sb_throw(env, "java/lang/IllegalStateException", "nativeInit of InfomanIOPhytecImpl/InfomanIOEventImpl not called");
        return;
    }
    for (i = 0; i < NUM_INPUTS; i++) {
        last[i] = read_level(indexed_path(path, sizeof path, "in", i));
        if (last[i] < 0) {
            last[i] = 0;
        }
        pending[i] = -1;
    }
    sb_log(io_log, LIB, "readEvents polling %s/in0..in%d", sb_io_dir(), NUM_INPUTS - 1);
    for (;;) {
        struct timespec pause = { 0, POLL_INTERVAL_MS * 1000000L };
        struct timeval now;

        nanosleep(&pause, NULL);
        for (i = 0; i < NUM_INPUTS; i++) {
            struct input_cfg cfg;
            int level = read_level(indexed_path(path, sizeof path, "in", i));

            gettimeofday(&now, NULL);
            pthread_mutex_lock(&io_lock);
            cfg = inputs[i];
            inputs[i].trigger = 0;
            pthread_mutex_unlock(&io_lock);

            if (level >= 0 && level != last[i]) {
                if (pending[i] != level) {
                    pending[i] = level;
                    since[i] = now;
                }
                if (usec_between(&since[i], &now) >= cfg.debounce_usec) {
                    int value = level ^ cfg.negated;
                    last[i] = level;
                    pending[i] = -1;
                    if ((cfg.edge == EDGE_BOTH)
                            || (cfg.edge == EDGE_RISING && value)
                            || (cfg.edge == EDGE_FALLING && !value)) {
                        if (report(env, self, i, value, &since[i], &now) != 0) {
                            return;
                        }
                        cfg.trigger = 0; /* already reported */
                    }
                }
            } else if (level >= 0) {
                pending[i] = -1; /* back to the accepted level within the debounce time */
            }
            if (cfg.trigger && report(env, self, i, last[i] ^ cfg.negated, &now, &now) != 0) {
                return;
            }
        }
    }
}

/* ---- InfomanIOEventImpl ---------------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_InfomanIOEventImpl_nativeInit(JNIEnv *env, jclass cls)
{
    if ((event_init = (*env)->GetMethodID(env, cls, "<init>", "()V")) == NULL
            || (event_address = (*env)->GetFieldID(env, cls, "address", "I")) == NULL
            || (event_type = (*env)->GetFieldID(env, cls, "type", "I")) == NULL
            || (event_booleanValue = (*env)->GetFieldID(env, cls, "booleanValue", "Z")) == NULL
            || (event_raise = (*env)->GetFieldID(env, cls, "raise", "Z")) == NULL
            || (event_sequenceNumber = (*env)->GetFieldID(env, cls, "sequenceNumber", "I")) == NULL
            || (event_setEventTime = (*env)->GetMethodID(env, cls, "setEventTime", "(II)V")) == NULL
            || (event_setNotifyTime = (*env)->GetMethodID(env, cls, "setNotifyTime", "(II)V")) == NULL) {
        return; /* NoSuchFieldError / NoSuchMethodError pending */
    }
    if (event_class == NULL) {
        event_class = (jclass) (*env)->NewGlobalRef(env, cls);
    }
}

/* ---- PhytecPMModeControlImpl ----------------------------------------------------------- */

static void write_rtc_alarm(const char *text)
{
    char path[4096];

    if (sb_mkdirs(sb_io_dir()) != 0
            || sb_write_file(sb_io_path(path, sizeof path, "rtc-alarm"), text) != 0) {
        fprintf(stderr, "[" LIB "] cannot record RTC alarm in %s: %s\n", sb_io_dir(), strerror(errno));
    }
}

/*
 * The board's library programs the RTC alarm (month 0..11 as java.util.Calendar gives it).
 * The stand-in records the alarm in $INFOMAN_IO_DIR/rtc-alarm; no clock is touched.
 */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_PhytecPMModeControlImpl_setRTCTime(JNIEnv *env, jobject self, jint hours,
                                                                     jint minutes, jint day, jint month, jint year)
{
    char text[256];

    (void) env; (void) self;
    snprintf(text, sizeof text, "alarm=%04d-%02d-%02d %02d:%02d\n",
             (int) year, (int) month + 1, (int) day, (int) hours, (int) minutes);
    write_rtc_alarm(text);
    sb_log(io_log, LIB, "RTC alarm %s", text);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_phytec_PhytecPMModeControlImpl_resetRTCAlarm(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    write_rtc_alarm("alarm=none\n");
    sb_log(io_log, LIB, "RTC alarm reset");
}

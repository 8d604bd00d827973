/*
 * Stand-in for the board's JNI library "gps" (de.seldelia.infoman.gps.GPSReceiver and its records):
 * reads NMEA-0183 sentences from the serial device that gps.device names (on the stand-in board a pty
 * fed by stubs/board/dev/gps-feeder.py), drops lines whose checksum is missing or wrong, parses RMC, GGA
 * and GSA into the record objects, applies the quality filters and the triggers that the Java side
 * configures, and calls back into GPSReceiver:
 *   positionNativeCallback(NMEARecord)            the record asked for by getRecord(name) (fireNext)
 *   currentPositionNativeCallback(GPSPositionEvent) the position asked for by getCurrentPosition()
 *   lastPositionNativeCallback(GPSPositionEvent)  every trusted position (the last positions stack)
 *   fireGPSpositionEvent(GPSPositionEvent)        first record, RMC valid, speed, distance, time and
 *                                                 heading triggers, satellite and HDOP notifications
 *   positionNativeAreaCallback(GPSPositionEvent)  geofencing: the area of each trusted position
 * Each position event is built at an RMC, with the latest GGA and GSA.
 *
 * Units: angles in milli arc seconds (degrees * 3600000, negative south/west), speed in m/s (RMC knots
 * converted), tracked distance in cm, time trigger in seconds.
 * Filters (plain): a position is trusted when the RMC status is 'A', the GGA satellite count reaches the
 * satellite threshold, HDOP/PDOP/VDOP stay within their thresholds, and neither its speed nor its
 * altitude jumped (speed change above the speed jump threshold, altitude change above the height jump
 * threshold or further than the dynamic altitude filter's maximum difference from the mean of its last
 * values); a jump is believed after its counter threshold of jumps in a row. The satellite and HDOP
 * notifications change state after more than their counter threshold of records in a row on the other
 * side; the RMC valid notification goes valid at the first 'A' and invalid after more than the RMC valid
 * counter threshold of 'V' records.
 */
#define _GNU_SOURCE
#include "common.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <poll.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define LIB "gps"
#define MAX_LINE 256
#define MAX_ALT_FILTER 4096
#define KNOTS_TO_MS 0.514444
#define EARTH_RADIUS_M 6371000.0

/* event types of GPSPositionEvent */
enum {
    TYPE_FORCE = 0, TYPE_RMC_VALID = 1, TYPE_FIRST = 2, TYPE_SPEED = 3, TYPE_DISTANCE = 4,
    TYPE_SATS_LOST = 5, TYPE_SATS_CAUGHT = 6, TYPE_HDOP_BAD = 7, TYPE_HDOP_OK = 8,
    TYPE_TIME = 10, TYPE_ANGLE = 11
};

/* ------------------------------------------------------------------ state */

static int native_log;

/* the serial device */
static pthread_mutex_t dev_lock = PTHREAD_MUTEX_INITIALIZER;
static int dev_fd = -1;
static volatile int data_read, record_read;

/* thresholds set by the Java side (defaults as GPSReceiver's DEFAULT_* constants) */
static struct {
    int sat_threshold, sat_counter_threshold;
    float hdop_threshold, vdop_threshold, pdop_threshold;
    int hdop_counter_threshold, vdop_counter_threshold, pdop_counter_threshold;
    int rmc_valid_counter_threshold;
    int speed_jump_threshold, speed_jump_counter_threshold;
    int height_jump_threshold, height_jump_counter_threshold;
    int alt_filter_size, alt_filter_max_diff;
    float geofencing_speed_threshold;
    int angle_tracker, angle_threshold;
    float angle_speed_threshold;
    int distance_tracker;
} cfg = {
    4, 30, 6.0f, 6.0f, 6.0f, 30, 30, 30, 30, 50, 35, 60, 35, 500, 25, 2.0f, 0, 90, 16.19f, 0
};

/* trackers and filter counters, kept by the reader thread */
static struct {
    int first_done;
    int rmc_valid_state, rmc_invalid_count;
    int sats_lost, sats_count;      /* state and records in a row on the other side */
    int hdop_bad, hdop_count;
    int speed_jumps, height_jumps;
    int have_speed; double last_speed;
    int have_alt; double last_alt;
    double alt_values[MAX_ALT_FILTER]; int alt_n, alt_pos;
    unsigned char speed_above[64];  /* speed trigger states */
    int have_pos; double last_lat, last_lon; double last_time;
    double dist_since_trigger_m, tracked_m;
    double last_fire_time;          /* time of the last fired trigger event (time trigger) */
    int have_course; double fired_course;
    int area_known, prev_geofencing;
    long records, dropped;
    /* latest records (global refs) */
    jobject rmc, gga, gsa;
    double gga_alt; int gga_sats; float gga_hdop;
    float gsa_pdop, gsa_hdop, gsa_vdop; int have_gsa;
} st;

/* ------------------------------------------------------------------ JNI ids */

static jfieldID rcv_timeTrigger, rcv_distanceTrigger, rcv_speedTrigger, rcv_fireCurrentPosition,
    rcv_fireLast, rcv_fireNext, rcv_geofencing, rcv_logNmea, rcv_logNmeaFileName, rcv_stopRequest,
    rcv_getRecordRecordName, rcv_trackedDistanceSpeedThreshold;
static jmethodID rcv_positionNativeCallback, rcv_fireGPSpositionEvent, rcv_currentPositionNativeCallback,
    rcv_lastPositionNativeCallback, rcv_positionNativeAreaCallback;

static jclass event_class;
static jmethodID event_init, event_addNMEARecord;
static jfieldID event_trackedDistance, event_triggerSpeedRaisingEdge, event_triggerSpeedIndex,
    event_type, event_trusted;

static jfieldID base_record, base_checksum, base_recordName, base_eventTimeSec, base_eventTimeUSec;
static jfieldID pos_latitude, pos_longitude;
static jclass angle_class;
static jmethodID angle_init;

static jclass rmc_class, gga_class, gsa_class;
static jmethodID rmc_init, rmc_setDate, gga_init, gsa_init;
static jfieldID rmc_status, rmc_speed;
static jfieldID gga_antennaAltitude, gga_altInt, gga_altDec, gga_numberOfSatellites, gga_hdop;
static jfieldID gsa_selectionMode, gsa_mode, gsa_usedSatellites, gsa_pdop, gsa_hdop, gsa_vdop;

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name);
    jclass g;
    if (c == NULL) {
        return NULL;
    }
    g = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return g;
}

#define PKG "de/seldelia/infoman/gps/"

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((rcv_timeTrigger = (*env)->GetFieldID(env, cls, "timeTrigger", "I"))
    && (rcv_distanceTrigger = (*env)->GetFieldID(env, cls, "distanceTrigger", "[[F"))
    && (rcv_speedTrigger = (*env)->GetFieldID(env, cls, "speedTrigger", "[F"))
    && (rcv_fireCurrentPosition = (*env)->GetFieldID(env, cls, "fireCurrentPosition", "Z"))
    && (rcv_fireLast = (*env)->GetFieldID(env, cls, "fireLast", "Z"))
    && (rcv_fireNext = (*env)->GetFieldID(env, cls, "fireNext", "Z"))
    && (rcv_geofencing = (*env)->GetFieldID(env, cls, "geofencing", "Z"))
    && (rcv_logNmea = (*env)->GetFieldID(env, cls, "logNmea", "Z"))
    && (rcv_logNmeaFileName = (*env)->GetFieldID(env, cls, "logNmeaFileName", "Ljava/lang/String;"))
    && (rcv_stopRequest = (*env)->GetFieldID(env, cls, "stopRequest", "Z"))
    && (rcv_getRecordRecordName = (*env)->GetFieldID(env, cls, "getRecordRecordName", "Ljava/lang/String;"))
    && (rcv_trackedDistanceSpeedThreshold = (*env)->GetFieldID(env, cls, "trackedDistanceSpeedThreshold", "F"))
    && (rcv_positionNativeCallback = (*env)->GetMethodID(env, cls, "positionNativeCallback",
            "(L" PKG "records/NMEARecord;)V"))
    && (rcv_fireGPSpositionEvent = (*env)->GetMethodID(env, cls, "fireGPSpositionEvent",
            "(L" PKG "GPSPositionEvent;)V"))
    && (rcv_currentPositionNativeCallback = (*env)->GetMethodID(env, cls, "currentPositionNativeCallback",
            "(L" PKG "GPSPositionEvent;)V"))
    && (rcv_lastPositionNativeCallback = (*env)->GetMethodID(env, cls, "lastPositionNativeCallback",
            "(L" PKG "GPSPositionEvent;)V"))
    && (rcv_positionNativeAreaCallback = (*env)->GetMethodID(env, cls, "positionNativeAreaCallback",
            "(L" PKG "GPSPositionEvent;)Ljava/lang/String;")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSPositionEvent_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((event_class = (*env)->NewGlobalRef(env, cls))
    && (event_init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
    && (event_addNMEARecord = (*env)->GetMethodID(env, cls, "addNMEARecord", "(L" PKG "records/NMEARecord;)V"))
    && (event_trackedDistance = (*env)->GetFieldID(env, cls, "trackedDistance", "I"))
    && (event_triggerSpeedRaisingEdge = (*env)->GetFieldID(env, cls, "triggerSpeedRaisingEdge", "Z"))
    && (event_triggerSpeedIndex = (*env)->GetFieldID(env, cls, "triggerSpeedIndex", "I"))
    && (event_type = (*env)->GetFieldID(env, cls, "type", "I"))
    && (event_trusted = (*env)->GetFieldID(env, cls, "trusted", "Z")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_records_BaseNMEARecord_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((base_record = (*env)->GetFieldID(env, cls, "record", "Ljava/lang/String;"))
    && (base_checksum = (*env)->GetFieldID(env, cls, "checksum", "Ljava/lang/String;"))
    && (base_recordName = (*env)->GetFieldID(env, cls, "recordName", "Ljava/lang/String;"))
    && (base_eventTimeSec = (*env)->GetFieldID(env, cls, "eventTimeSec", "J"))
    && (base_eventTimeUSec = (*env)->GetFieldID(env, cls, "eventTimeUSec", "J")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_records_AbstractPositionRecord_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((pos_latitude = (*env)->GetFieldID(env, cls, "latitude", "L" PKG "records/GPSAngle;"))
    && (pos_longitude = (*env)->GetFieldID(env, cls, "longitude", "L" PKG "records/GPSAngle;"))
    && (angle_class = global_class(env, PKG "records/GPSAngle"))
    && (angle_init = (*env)->GetMethodID(env, angle_class, "<init>", "(II)V")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_records_RMC_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((rmc_class = (*env)->NewGlobalRef(env, cls))
    && (rmc_init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
    && (rmc_setDate = (*env)->GetMethodID(env, cls, "setDate", "(Ljava/lang/String;)I"))
    && (rmc_status = (*env)->GetFieldID(env, cls, "status", "C"))
    && (rmc_speed = (*env)->GetFieldID(env, cls, "speed", "F")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_records_GGA_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((gga_class = (*env)->NewGlobalRef(env, cls))
    && (gga_init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
    && (gga_antennaAltitude = (*env)->GetFieldID(env, cls, "antennaAltitude", "D"))
    && (gga_altInt = (*env)->GetFieldID(env, cls, "antennaAltitudeIntegerPart", "I"))
    && (gga_altDec = (*env)->GetFieldID(env, cls, "antennaAltitudeDecimalPart", "I"))
    && (gga_numberOfSatellites = (*env)->GetFieldID(env, cls, "numberOfSatellites", "I"))
    && (gga_hdop = (*env)->GetFieldID(env, cls, "hdop", "F")));
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_records_GSA_initNativeIDs(JNIEnv *env, jclass cls)
{
    (void) ((gsa_class = (*env)->NewGlobalRef(env, cls))
    && (gsa_init = (*env)->GetMethodID(env, cls, "<init>", "()V"))
    && (gsa_selectionMode = (*env)->GetFieldID(env, cls, "selectionMode", "C"))
    && (gsa_mode = (*env)->GetFieldID(env, cls, "mode", "C"))
    && (gsa_usedSatellites = (*env)->GetFieldID(env, cls, "usedSatellites", "[I"))
    && (gsa_pdop = (*env)->GetFieldID(env, cls, "pdop", "F"))
    && (gsa_hdop = (*env)->GetFieldID(env, cls, "hdop", "F"))
    && (gsa_vdop = (*env)->GetFieldID(env, cls, "vdop", "F")));
}

/* ------------------------------------------------------------------ serial device */

static speed_t baud(int speed)
{
    switch (speed) {
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return B38400;
    }
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_openSerialDevice(JNIEnv *env, jobject self, jstring device, jint speed)
{
    struct termios tio;
    char *path;
    int fd;
    (void) self;

    if (device == NULL) {
        sb_throw(env, "java/io/IOException", "no gps device configured (gps.device)");
        return;
    }
    path = sb_jstring_dup(env, device);
    if (path == NULL) {
        return;
    }
    fd = open(path, O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (fd < 0) {
        sb_throw_errno(env, "cannot open", path);
        free(path);
        return;
    }
    if (tcgetattr(fd, &tio) == 0) { /* a tty: raw, 8N1, the given speed */
        cfmakeraw(&tio);
        cfsetispeed(&tio, baud(speed));
        cfsetospeed(&tio, baud(speed));
        tio.c_cflag |= CLOCAL | CREAD;
        tcsetattr(fd, TCSANOW, &tio);
    }
    pthread_mutex_lock(&dev_lock);
    if (dev_fd >= 0) {
        close(dev_fd);
    }
    dev_fd = fd;
    pthread_mutex_unlock(&dev_lock);
    data_read = record_read = 0;
    sb_log(native_log, LIB, "opened %s at %d baud", path, (int) speed);
    free(path);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_closeSerialDevice(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&dev_lock);
    if (dev_fd >= 0) {
        close(dev_fd);
        dev_fd = -1;
        sb_log(native_log, LIB, "closed");
    }
    pthread_mutex_unlock(&dev_lock);
}

static void write_dev(JNIEnv *env, const char *buf, size_t len)
{
    ssize_t n = -1;
    pthread_mutex_lock(&dev_lock);
    if (dev_fd >= 0) {
        n = write(dev_fd, buf, len);
    } else {
        errno = EBADF;
    }
    pthread_mutex_unlock(&dev_lock);
    if (n < 0) {
        sb_throw_errno(env, "cannot write to", "gps device");
    }
}

/* writes an NMEA command: from its '$' up to its '*' (added if missing), then the checksum and CR LF */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_writeCmd(JNIEnv *env, jobject self, jstring cmd)
{
    char *s, *p, *star, out[MAX_LINE + 8];
    unsigned cs = 0;
    (void) self;

    if (cmd == NULL) {
        sb_throw(env, "java/lang/NullPointerException", "cmd");
        return;
    }
    s = sb_jstring_dup(env, cmd);
    if (s == NULL) {
        return;
    }
    p = strchr(s, '$');
    p = p ? p : s;
    star = strchr(p, '*');
    if (star) {
        *star = '\0';
    }
    for (const char *q = (*p == '$') ? p + 1 : p; *q; q++) {
        cs ^= (unsigned char) *q;
    }
    snprintf(out, sizeof out, "%s*%02X\r\n", p, cs);
    sb_log(native_log, LIB, "writeCmd %s*%02X", p, cs);
    write_dev(env, out, strlen(out));
    free(s);
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_writeVendorSpecificCmd(JNIEnv *env, jobject self, jbyteArray cmd)
{
    jsize len;
    jbyte *b;
    (void) self;
    if (cmd == NULL) {
        sb_throw(env, "java/lang/NullPointerException", "command");
        return;
    }
    len = (*env)->GetArrayLength(env, cmd);
    b = (*env)->GetByteArrayElements(env, cmd, NULL);
    if (b == NULL) {
        return;
    }
    sb_log(native_log, LIB, "writeVendorSpecificCmd %d bytes", (int) len);
    write_dev(env, (const char *) b, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, cmd, b, JNI_ABORT);
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_isDataReadAndReset(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return __sync_lock_test_and_set(&data_read, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_isRecordReadAndReset(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return __sync_lock_test_and_set(&record_read, 0) ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ thresholds */

#define SETTER(jname, jtype, field) \
    JNIEXPORT void JNICALL Java_de_seldelia_infoman_gps_GPSReceiver_##jname(JNIEnv *env, jobject self, jtype v) \
    { (void) env; (void) self; cfg.field = v; sb_log(native_log, LIB, #jname " %g", (double) v); }
#define GETTER(jname, jtype, field) \
    JNIEXPORT jtype JNICALL Java_de_seldelia_infoman_gps_GPSReceiver_##jname(JNIEnv *env, jobject self) \
    { (void) env; (void) self; return (jtype) cfg.field; }

SETTER(setSatellitThreshold, jint, sat_threshold)
SETTER(setSatellitCounterThreshold, jint, sat_counter_threshold)
SETTER(setHdopThreshold, jfloat, hdop_threshold)
SETTER(setVdopThreshold, jfloat, vdop_threshold)
SETTER(setPdopThreshold, jfloat, pdop_threshold)
SETTER(setHdopCounterThreshold, jint, hdop_counter_threshold)
SETTER(setRmcValidCounterThreshold, jint, rmc_valid_counter_threshold)
SETTER(setSpeedJumpThreshold, jint, speed_jump_threshold)
SETTER(setSpeedJumpCounterThreshold, jint, speed_jump_counter_threshold)
SETTER(setHeightJumpThreshold, jint, height_jump_threshold)
SETTER(setHeightJumpCounterThreshold, jint, height_jump_counter_threshold)
SETTER(setDynamicAltitudeFilerMaxDifferance, jint, alt_filter_max_diff)
SETTER(setGeofencingSpeedThreshold, jfloat, geofencing_speed_threshold)
SETTER(setAngleTriggerSpeedTreshold, jfloat, angle_speed_threshold)
SETTER(setAngleTriggerTreshold, jint, angle_threshold)
SETTER(setAngleTracker, jboolean, angle_tracker)
SETTER(setDistanceTracker, jboolean, distance_tracker)
GETTER(getSatellitThreshold, jint, sat_threshold)
GETTER(getSatellitCounterThreshold, jint, sat_counter_threshold)
GETTER(getHdopCounterThreshold, jint, hdop_counter_threshold)
GETTER(getVdopCounterThreshold, jint, vdop_counter_threshold)
GETTER(getPdopCounterThreshold, jint, pdop_counter_threshold)

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_isDistanceTracker(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return cfg.distance_tracker ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_setDynamicAltitudeFilterSize(JNIEnv *env, jobject self, jint size)
{
    (void) env; (void) self;
    cfg.alt_filter_size = size < 1 ? 1 : (size > MAX_ALT_FILTER ? MAX_ALT_FILTER : size);
    st.alt_n = st.alt_pos = 0;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_setNativeLogging(JNIEnv *env, jobject self, jboolean on)
{
    (void) env; (void) self;
    native_log = on ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_dummy(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    sb_log(native_log, LIB, "dummy");
}

/* prints the filter settings and states on the unit's standard output */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_dumpFilterStatus(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    printf("[gps] filter: satellites %d (threshold %d, counter %d/%d, %s), hdop %.1f (threshold %.1f, "
           "counter %d/%d, %s), pdop %.1f/%.1f, vdop %.1f/%.1f, rmc %s (invalid %d/%d), speed jumps %d/%d "
           "(threshold %d), height jumps %d/%d (threshold %d), altitude filter %d/%d values (max diff %d), "
           "records %ld, dropped lines %ld\n",
           st.gga_sats, cfg.sat_threshold, st.sats_count, cfg.sat_counter_threshold,
           st.sats_lost ? "lost" : "ok", st.gga_hdop, cfg.hdop_threshold, st.hdop_count,
           cfg.hdop_counter_threshold, st.hdop_bad ? "bad" : "ok", st.gsa_pdop, cfg.pdop_threshold,
           st.gsa_vdop, cfg.vdop_threshold, st.rmc_valid_state ? "valid" : "invalid", st.rmc_invalid_count,
           cfg.rmc_valid_counter_threshold, st.speed_jumps, cfg.speed_jump_counter_threshold,
           cfg.speed_jump_threshold, st.height_jumps, cfg.height_jump_counter_threshold,
           cfg.height_jump_threshold, st.alt_n, cfg.alt_filter_size, cfg.alt_filter_max_diff,
           st.records, st.dropped);
    fflush(stdout);
}

/* ------------------------------------------------------------------ NMEA parsing */

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* checks "$<body>*hh": 1 if the XOR of the body equals hh */
static int checksum_ok(const char *line, char *cs_out)
{
    const char *star = strrchr(line, '*');
    unsigned cs = 0;
    int h, l;
    if (line[0] != '$' || star == NULL || strlen(star) < 3) {
        return 0;
    }
    for (const char *p = line + 1; p < star; p++) {
        cs ^= (unsigned char) *p;
    }
    h = hexval(star[1]);
    l = hexval(star[2]);
    if (h < 0 || l < 0) {
        return 0;
    }
    cs_out[0] = star[1]; cs_out[1] = star[2]; cs_out[2] = '\0';
    return (unsigned) (h * 16 + l) == cs;
}

/* splits the body (after '$', before '*') at commas, empty fields kept; returns the field count */
static int split_fields(char *body, char **f, int max)
{
    int n = 0;
    char *p = body;
    f[n++] = p;
    while (*p && n < max) {
        if (*p == ',') {
            *p = '\0';
            f[n++] = p + 1;
        }
        p++;
    }
    return n;
}

/* "ddmm.mmmm" or "dddmm.mmmm" with hemisphere -> milli arc seconds */
static int parse_angle(const char *v, const char *hemi, int *out)
{
    double x, deg, min;
    char *end;
    if (*v == '\0') {
        return 0;
    }
    x = strtod(v, &end);
    deg = floor(x / 100.0);
    min = x - deg * 100.0;
    *out = (int) llround(deg * 3600000.0 + min * 60000.0);
    if (*hemi == 'S' || *hemi == 'W') {
        *out = -*out;
    }
    return 1;
}

static double mas_to_rad(int mas)
{
    return mas / 3600000.0 * M_PI / 180.0;
}

static double distance_m(double lat1, double lon1, double lat2, double lon2)
{
    double dlat = lat2 - lat1, dlon = lon2 - lon1;
    double a = sin(dlat / 2) * sin(dlat / 2) + cos(lat1) * cos(lat2) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a));
}

static void set_string(JNIEnv *env, jobject obj, jfieldID f, const char *s)
{
    jstring js = sb_bytes_to_jstring(env, s, strlen(s));
    if (js != NULL) {
        (*env)->SetObjectField(env, obj, f, js);
        (*env)->DeleteLocalRef(env, js);
    }
}

static jobject new_object(JNIEnv *env, jclass cls, jmethodID init, const char *line, const char *name,
                          const char *cs, const struct timeval *tv)
{
    jobject o = (*env)->NewObject(env, cls, init);
    if (o == NULL) {
        return NULL;
    }
    set_string(env, o, base_record, line);
    set_string(env, o, base_checksum, cs);
    set_string(env, o, base_recordName, name);
    (*env)->SetLongField(env, o, base_eventTimeSec, (jlong) tv->tv_sec);
    (*env)->SetLongField(env, o, base_eventTimeUSec, (jlong) tv->tv_usec);
    return o;
}

static void set_angles(JNIEnv *env, jobject o, int lat, int lon)
{
    jobject a = (*env)->NewObject(env, angle_class, angle_init, (jint) lat, (jint) 1);
    jobject b = (*env)->NewObject(env, angle_class, angle_init, (jint) lon, (jint) 0);
    if (a && b) {
        (*env)->SetObjectField(env, o, pos_latitude, a);
        (*env)->SetObjectField(env, o, pos_longitude, b);
    }
    if (a) (*env)->DeleteLocalRef(env, a);
    if (b) (*env)->DeleteLocalRef(env, b);
}

static void keep(JNIEnv *env, jobject *slot, jobject o)
{
    if (*slot) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = (*env)->NewGlobalRef(env, o);
}

/* ------------------------------------------------------------------ events and triggers */

static jobject new_event(JNIEnv *env, int type, int trusted)
{
    jobject e = (*env)->NewObject(env, event_class, event_init);
    if (e == NULL) {
        return NULL;
    }
    (*env)->SetIntField(env, e, event_type, type);
    (*env)->SetBooleanField(env, e, event_trusted, trusted ? JNI_TRUE : JNI_FALSE);
    if (st.rmc) (*env)->CallVoidMethod(env, e, event_addNMEARecord, st.rmc);
    if (st.gga) (*env)->CallVoidMethod(env, e, event_addNMEARecord, st.gga);
    if (st.gsa) (*env)->CallVoidMethod(env, e, event_addNMEARecord, st.gsa);
    return e;
}

/* fires a trigger event carrying the distance tracked since the last one */
static void fire(JNIEnv *env, jobject self, int type, int trusted, int speed_index, int raising, double now)
{
    jobject e = new_event(env, type, trusted);
    if (e == NULL) {
        return;
    }
    (*env)->SetIntField(env, e, event_trackedDistance, (jint) llround(st.tracked_m * 100.0));
    (*env)->SetIntField(env, e, event_triggerSpeedIndex, speed_index);
    (*env)->SetBooleanField(env, e, event_triggerSpeedRaisingEdge, raising ? JNI_TRUE : JNI_FALSE);
    st.tracked_m = 0;
    st.last_fire_time = now;
    sb_log(native_log, LIB, "fire type %d trusted %d", type, trusted);
    (*env)->CallVoidMethod(env, self, rcv_fireGPSpositionEvent, e);
    (*env)->DeleteLocalRef(env, e);
}

/* the distance trigger entry for a speed: the one with the greatest speed not above it, else none */
static double distance_for_speed(JNIEnv *env, jobject self, double speed)
{
    jobjectArray arr = (jobjectArray) (*env)->GetObjectField(env, self, rcv_distanceTrigger);
    double dist = -1;
    jsize n;
    if (arr == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, arr);
    for (jsize i = 0; i < n; i++) {
        jfloatArray pair = (jfloatArray) (*env)->GetObjectArrayElement(env, arr, i);
        jfloat v[2];
        if (pair == NULL || (*env)->GetArrayLength(env, pair) < 2) {
            continue;
        }
        (*env)->GetFloatArrayRegion(env, pair, 0, 2, v);
        (*env)->DeleteLocalRef(env, pair);
        if (v[0] <= speed) {
            dist = v[1]; /* sorted ascending by speed: the last one that fits */
        }
    }
    (*env)->DeleteLocalRef(env, arr);
    return dist;
}

static int quality_trusted(void)
{
    if (st.gga_sats < cfg.sat_threshold || st.gga_hdop > cfg.hdop_threshold) {
        return 0;
    }
    if (st.have_gsa && (st.gsa_pdop > cfg.pdop_threshold || st.gsa_vdop > cfg.vdop_threshold
                        || st.gsa_hdop > cfg.hdop_threshold)) {
        return 0;
    }
    return 1;
}

/* the quality notifications of a GGA: satellites and HDOP */
static void gga_filters(JNIEnv *env, jobject self, double now)
{
    int low = st.gga_sats < cfg.sat_threshold;
    int bad = st.gga_hdop > cfg.hdop_threshold;

    if (low != st.sats_lost) {
        if (++st.sats_count > cfg.sat_counter_threshold || !low) {
            st.sats_lost = low;
            st.sats_count = 0;
            fire(env, self, low ? TYPE_SATS_LOST : TYPE_SATS_CAUGHT, !low && st.rmc_valid_state, 0, 0, now);
        }
    } else {
        st.sats_count = 0;
    }
    if (bad != st.hdop_bad) {
        if (++st.hdop_count > cfg.hdop_counter_threshold || !bad) {
            st.hdop_bad = bad;
            st.hdop_count = 0;
            fire(env, self, bad ? TYPE_HDOP_BAD : TYPE_HDOP_OK, !bad && st.rmc_valid_state, 0, 0, now);
        }
    } else {
        st.hdop_count = 0;
    }
}

/* altitude checks of a GGA: 1 if the altitude is believed */
static int altitude_ok(double alt)
{
    int ok = 1;
    if (st.have_alt && fabs(alt - st.last_alt) > cfg.height_jump_threshold) {
        if (++st.height_jumps <= cfg.height_jump_counter_threshold) {
            return 0; /* a jump: not taken until it persists */
        }
    }
    st.height_jumps = 0;
    if (st.alt_n > 0) {
        double sum = 0;
        for (int i = 0; i < st.alt_n; i++) sum += st.alt_values[i];
        ok = fabs(alt - sum / st.alt_n) <= cfg.alt_filter_max_diff || st.alt_n < cfg.alt_filter_size / 10 + 1;
    }
    st.alt_values[st.alt_pos] = alt;
    st.alt_pos = (st.alt_pos + 1) % cfg.alt_filter_size;
    if (st.alt_n < cfg.alt_filter_size) st.alt_n++;
    st.have_alt = 1;
    st.last_alt = alt;
    return ok;
}

static int alt_believed = 1;

/* an RMC: the position cycle */
static void rmc_cycle(JNIEnv *env, jobject self, int valid, int lat, int lon, double speed, int have_course,
                      double course, double now)
{
    int jump = 0, trusted;
    jobject e;

    /* speed jump filter */
    if (st.have_speed && fabs(speed - st.last_speed) * 3.6 > cfg.speed_jump_threshold) {
        if (++st.speed_jumps <= cfg.speed_jump_counter_threshold) {
            jump = 1;
        }
    }
    if (!jump) {
        st.speed_jumps = 0;
        st.have_speed = 1;
        st.last_speed = speed;
    }
    trusted = valid && !jump && alt_believed && quality_trusted();

    if (!st.first_done) {
        st.first_done = 1;
        st.last_fire_time = now;
        fire(env, self, TYPE_FIRST, trusted, 0, 0, now);
    }
    /* RMC valid notification */
    if (valid) {
        st.rmc_invalid_count = 0;
        if (!st.rmc_valid_state) {
            st.rmc_valid_state = 1;
            fire(env, self, TYPE_RMC_VALID, trusted, 0, 0, now);
        }
    } else if (++st.rmc_invalid_count > cfg.rmc_valid_counter_threshold && st.rmc_valid_state) {
        st.rmc_valid_state = 0;
        fire(env, self, TYPE_RMC_VALID, 0, 0, 0, now);
    }

    /* the asked-for current position, the last positions */
    if ((*env)->GetBooleanField(env, self, rcv_fireCurrentPosition)) {
        (*env)->SetBooleanField(env, self, rcv_fireCurrentPosition, JNI_FALSE);
        e = new_event(env, TYPE_FORCE, trusted);
        if (e) {
            (*env)->CallVoidMethod(env, self, rcv_currentPositionNativeCallback, e);
            (*env)->DeleteLocalRef(env, e);
        }
    }
    if (trusted || (*env)->GetBooleanField(env, self, rcv_fireLast)) {
        e = new_event(env, TYPE_FORCE, trusted);
        if (e) {
            (*env)->CallVoidMethod(env, self, rcv_lastPositionNativeCallback, e);
            (*env)->DeleteLocalRef(env, e);
        }
    }
    if (jump || !valid) {
        /* no triggers on a filtered or invalid position, except the time trigger */
        jint tt = (*env)->GetIntField(env, self, rcv_timeTrigger);
        if (tt > 0 && now - st.last_fire_time >= tt) {
            fire(env, self, TYPE_TIME, 0, 0, 0, now);
        }
        return;
    }

    /* tracked distance: RMS rule (speed * time) or GPS rule (between positions), above the speed threshold */
    {
        double lat_r = mas_to_rad(lat), lon_r = mas_to_rad(lon), d = 0;
        float min_speed = (*env)->GetFloatField(env, self, rcv_trackedDistanceSpeedThreshold);
        if (st.have_pos && speed >= min_speed) {
            d = cfg.distance_tracker ? speed * (now - st.last_time)
                                     : distance_m(st.last_lat, st.last_lon, lat_r, lon_r);
            st.tracked_m += d;
            st.dist_since_trigger_m += d;
        }
        st.have_pos = 1;
        st.last_lat = lat_r;
        st.last_lon = lon_r;
        st.last_time = now;
    }

    /* speed triggers (ascending): an event on each crossing */
    {
        jfloatArray arr = (jfloatArray) (*env)->GetObjectField(env, self, rcv_speedTrigger);
        jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
        jfloat v[64];
        if (n > 64) n = 64;
        if (n > 0) (*env)->GetFloatArrayRegion(env, arr, 0, n, v);
        if (arr) (*env)->DeleteLocalRef(env, arr);
        for (jsize i = 0; i < n; i++) {
            int above = speed > v[i];
            if (above != st.speed_above[i]) {
                st.speed_above[i] = (unsigned char) above;
                fire(env, self, TYPE_SPEED, trusted, (int) i, above, now);
            }
        }
    }
    /* distance trigger */
    {
        double dist = distance_for_speed(env, self, speed);
        if (dist >= 0 && st.dist_since_trigger_m >= dist && st.dist_since_trigger_m > 0) {
            st.dist_since_trigger_m = 0;
            fire(env, self, TYPE_DISTANCE, trusted, 0, 0, now);
        }
    }
    /* heading trigger */
    if (cfg.angle_tracker && have_course && speed >= cfg.angle_speed_threshold) {
        if (!st.have_course) {
            st.have_course = 1;
            st.fired_course = course;
        } else {
            double diff = fabs(course - st.fired_course);
            if (diff > 180) diff = 360 - diff;
            if (diff >= cfg.angle_threshold) {
                st.fired_course = course;
                fire(env, self, TYPE_ANGLE, trusted, 0, 0, now);
            }
        }
    }
    /* time trigger */
    {
        jint tt = (*env)->GetIntField(env, self, rcv_timeTrigger);
        if (tt > 0 && now - st.last_fire_time >= tt) {
            fire(env, self, TYPE_TIME, trusted, 0, 0, now);
        }
    }
    /* geofencing: the area of each trusted position above the speed threshold (and the first one) */
    {
        int geof = (*env)->GetBooleanField(env, self, rcv_geofencing);
        if (geof && !st.prev_geofencing) {
            st.area_known = 0;
        }
        st.prev_geofencing = geof;
        if (geof && trusted && (speed >= cfg.geofencing_speed_threshold || !st.area_known)) {
            e = new_event(env, TYPE_FORCE, trusted);
            if (e) {
                jobject area = (*env)->CallObjectMethod(env, self, rcv_positionNativeAreaCallback, e);
                st.area_known = 1;
                if (area) (*env)->DeleteLocalRef(env, area);
                (*env)->DeleteLocalRef(env, e);
            }
        }
    }
}

static void log_nmea(JNIEnv *env, jobject self, const char *line)
{
    jstring name;
    char *path;
    FILE *f;
    if (!(*env)->GetBooleanField(env, self, rcv_logNmea)) {
        return;
    }
    name = (jstring) (*env)->GetObjectField(env, self, rcv_logNmeaFileName);
    if (name == NULL) {
        return;
    }
    path = sb_jstring_dup(env, name);
    (*env)->DeleteLocalRef(env, name);
    if (path == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    f = fopen(path, "a");
    if (f) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
    free(path);
}

/* one line from the device */
static void handle_line(JNIEnv *env, jobject self, char *line)
{
    char cs[3], body[MAX_LINE], name[4], *f[32];
    struct timeval tv;
    jobject rec = NULL;
    int n;
    double now;

    gettimeofday(&tv, NULL);
    now = tv.tv_sec + tv.tv_usec / 1e6;
    if (line[0] == '\0') {
        return;
    }
    log_nmea(env, self, line);
    if (!checksum_ok(line, cs)) {
        st.dropped++;
        sb_log(native_log, LIB, "dropped (checksum): %s", line);
        return;
    }
    snprintf(body, sizeof body, "%.*s", (int) (strrchr(line, '*') - line - 1), line + 1);
    n = split_fields(body, f, 32);
    if (strlen(f[0]) < 5) {
        return;
    }
    memcpy(name, f[0] + strlen(f[0]) - 3, 3);
    name[3] = '\0';
    record_read = 1;
    st.records++;

    if (strcmp(name, "RMC") == 0 && n >= 10) {
        int lat = 0, lon = 0, valid = f[2][0] == 'A';
        double speed = f[7][0] ? strtod(f[7], NULL) * KNOTS_TO_MS : 0;
        char date[32] = "";
        const char *t = f[1], *dot;
        jstring js;
        rec = new_object(env, rmc_class, rmc_init, line, name, cs, &tv);
        if (rec == NULL) return;
        parse_angle(f[3], f[4], &lat);
        parse_angle(f[5], f[6], &lon);
        set_angles(env, rec, lat, lon);
        (*env)->SetCharField(env, rec, rmc_status, (jchar) (f[2][0] ? f[2][0] : 'V'));
        (*env)->SetFloatField(env, rec, rmc_speed, (jfloat) speed);
        /* setDate("ddmmyyhhmmss.mmm") */
        if (strlen(f[9]) == 6 && strlen(t) >= 6) {
            int ms = 0;
            dot = strchr(t, '.');
            if (dot) {
                char frac[4] = "000";
                for (int i = 0; i < 3 && isdigit((unsigned char) dot[1 + i]); i++) frac[i] = dot[1 + i];
                ms = atoi(frac);
            }
            snprintf(date, sizeof date, "%s%.6s.%03d", f[9], t, ms);
        }
        js = sb_bytes_to_jstring(env, date, strlen(date));
        (*env)->CallIntMethod(env, rec, rmc_setDate, js);
        (*env)->DeleteLocalRef(env, js);
        keep(env, &st.rmc, rec);
        rmc_cycle(env, self, valid, lat, lon, speed, f[8][0] != '\0', strtod(f[8], NULL), now);
    } else if (strcmp(name, "GGA") == 0 && n >= 10) {
        int lat = 0, lon = 0, ai = 0, ad = 0;
        double alt = strtod(f[9], NULL);
        const char *dot = strchr(f[9], '.');
        rec = new_object(env, gga_class, gga_init, line, name, cs, &tv);
        if (rec == NULL) return;
        parse_angle(f[2], f[3], &lat);
        parse_angle(f[4], f[5], &lon);
        set_angles(env, rec, lat, lon);
        ai = atoi(f[9]);
        ad = dot ? atoi(dot + 1) : 0;
        st.gga_sats = atoi(f[7]);
        st.gga_hdop = f[8][0] ? (float) strtod(f[8], NULL) : 99.9f;
        st.gga_alt = alt;
        (*env)->SetDoubleField(env, rec, gga_antennaAltitude, alt);
        (*env)->SetIntField(env, rec, gga_altInt, ai);
        (*env)->SetIntField(env, rec, gga_altDec, ad);
        (*env)->SetIntField(env, rec, gga_numberOfSatellites, st.gga_sats);
        (*env)->SetFloatField(env, rec, gga_hdop, st.gga_hdop);
        keep(env, &st.gga, rec);
        if (f[9][0]) {
            alt_believed = altitude_ok(alt);
        }
        gga_filters(env, self, now);
    } else if (strcmp(name, "GSA") == 0 && n >= 18) {
        jint sats[12];
        int ns = 0;
        jintArray arr;
        rec = new_object(env, gsa_class, gsa_init, line, name, cs, &tv);
        if (rec == NULL) return;
        (*env)->SetCharField(env, rec, gsa_selectionMode, (jchar) f[1][0]);
        (*env)->SetCharField(env, rec, gsa_mode, (jchar) f[2][0]);
        for (int i = 3; i < 15; i++) {
            if (f[i][0]) sats[ns++] = atoi(f[i]);
        }
        arr = (*env)->NewIntArray(env, ns);
        if (arr) {
            (*env)->SetIntArrayRegion(env, arr, 0, ns, sats);
            (*env)->SetObjectField(env, rec, gsa_usedSatellites, arr);
            (*env)->DeleteLocalRef(env, arr);
        }
        st.gsa_pdop = f[15][0] ? (float) strtod(f[15], NULL) : 99.9f;
        st.gsa_hdop = f[16][0] ? (float) strtod(f[16], NULL) : 99.9f;
        st.gsa_vdop = f[17][0] ? (float) strtod(f[17], NULL) : 99.9f;
        st.have_gsa = 1;
        (*env)->SetFloatField(env, rec, gsa_pdop, st.gsa_pdop);
        (*env)->SetFloatField(env, rec, gsa_hdop, st.gsa_hdop);
        (*env)->SetFloatField(env, rec, gsa_vdop, st.gsa_vdop);
        keep(env, &st.gsa, rec);
    }
    if (rec != NULL) {
        /* the record asked for by getRecord(name) */
        if ((*env)->GetBooleanField(env, self, rcv_fireNext)) {
            jstring want = (jstring) (*env)->GetObjectField(env, self, rcv_getRecordRecordName);
            const char *w = want ? (*env)->GetStringUTFChars(env, want, NULL) : NULL;
            if (w != NULL && strcmp(w, name) == 0) {
                (*env)->SetBooleanField(env, self, rcv_fireNext, JNI_FALSE);
                (*env)->CallVoidMethod(env, self, rcv_positionNativeCallback, rec);
            }
            if (w != NULL) (*env)->ReleaseStringUTFChars(env, want, w);
            if (want) (*env)->DeleteLocalRef(env, want);
        }
        (*env)->DeleteLocalRef(env, rec);
    }
}

/* reads the device until stopRequest is set or the device is closed; throws IOException on read errors */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_gps_GPSReceiver_startReading(JNIEnv *env, jobject self)
{
    char line[MAX_LINE];
    size_t len = 0;
    int fd;

    pthread_mutex_lock(&dev_lock);
    fd = dev_fd >= 0 ? dup(dev_fd) : -1;
    pthread_mutex_unlock(&dev_lock);
    if (fd < 0) {
        sb_throw(env, "java/io/IOException", "gps device is not open");
        return;
    }
    memset(&st, 0, offsetof(typeof(st), rmc));
    alt_believed = 1;
    sb_log(native_log, LIB, "startReading");
    while (!(*env)->GetBooleanField(env, self, rcv_stopRequest)) {
        struct pollfd p = { fd, POLLIN, 0 };
        char buf[512];
        ssize_t n;
        int r;
        pthread_mutex_lock(&dev_lock);
        r = dev_fd;
        pthread_mutex_unlock(&dev_lock);
        if (r < 0) {
            break; /* closed */
        }
        r = poll(&p, 1, 200);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) continue;
        n = read(fd, buf, sizeof buf);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n <= 0) {
            if (n < 0) sb_throw_errno(env, "cannot read", "gps device");
            else sb_throw(env, "java/io/IOException", "gps device: end of data");
            close(fd);
            return;
        }
        data_read = 1;
        for (ssize_t i = 0; i < n; i++) {
            char c = buf[i];
            if (c == '\n' || c == '\r') {
                line[len] = '\0';
                if (len > 0) {
                    handle_line(env, self, line);
                    if ((*env)->ExceptionCheck(env)) {
                        close(fd);
                        return;
                    }
                }
                len = 0;
            } else if (len < sizeof line - 1) {
                line[len++] = c;
            } else {
                len = 0; /* overlong: not NMEA */
            }
        }
    }
    close(fd);
    sb_log(native_log, LIB, "startReading end");
}

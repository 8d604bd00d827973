/*
 * Stand-in for the board's JNI library "env" (package de.seldelia.infoman.io.linux):
 * process ids (EnvInfoImpl), file permissions (InfomanFileSystemImpl), symbolic links
 * (SymbolicLinkUtil), FileMonitor.dummy and the kernel clock adjustment (KernelTimeImpl).
 * The wpa_supplicant control interface natives of the same library are in wpactrl.c.
 *
 * KernelTimeImpl.adjustTime only RECORDS the requested change: it appends a line to
 * $INFOMAN_IO_DIR/clock-adjust.log (default /tmp/infoman-io) and never touches the clock.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define LIB "env"

/* ---- de.seldelia.infoman.io.linux.info.EnvInfoImpl ------------------------------------ */

JNIEXPORT jint JNICALL
Java_de_seldelia_infoman_io_linux_info_EnvInfoImpl_getPid(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return (jint) getpid();
}

JNIEXPORT jint JNICALL
Java_de_seldelia_infoman_io_linux_info_EnvInfoImpl_getPPid(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return (jint) getppid();
}

/* ---- de.seldelia.infoman.io.linux.file.InfomanFileSystemImpl -------------------------- */

/* access bits of FileSystem: 4 = read, 2 = write, 1 = execute */
#define FS_ACCESS_READ    4
#define FS_ACCESS_WRITE   2
#define FS_ACCESS_EXECUTE 1

static jmethodID file_getAbsolutePath;

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_linux_file_InfomanFileSystemImpl_nativeInit(JNIEnv *env, jclass cls)
{
    jclass fileClass = (*env)->FindClass(env, "java/io/File");

    (void) cls;
    if (fileClass == NULL) {
        return;
    }
    file_getAbsolutePath = (*env)->GetMethodID(env, fileClass, "getAbsolutePath", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, fileClass);
}

/* absolute path of a java.io.File as malloc'd C string; NULL if f is null or on error */
static char *file_path(JNIEnv *env, jobject f)
{
    jstring path;
    char *result;

    if (f == NULL) {
        return NULL;
    }
    if (file_getAbsolutePath == NULL) {
        Java_de_seldelia_infoman_io_linux_file_InfomanFileSystemImpl_nativeInit(env, NULL);
        if (file_getAbsolutePath == NULL) {
            return NULL;
        }
    }
    path = (jstring) (*env)->CallObjectMethod(env, f, file_getAbsolutePath);
    if (path == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    result = sb_jstring_dup(env, path);
    (*env)->DeleteLocalRef(env, path);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_linux_file_InfomanFileSystemImpl_checkAccess(JNIEnv *env, jobject self,
                                                                         jobject f, jint access_bits)
{
    char *path = file_path(env, f);
    int mode = 0;
    int ok;

    (void) self;
    if (path == NULL) {
        return JNI_FALSE;
    }
    if (access_bits & FS_ACCESS_READ) {
        mode |= R_OK;
    }
    if (access_bits & FS_ACCESS_WRITE) {
        mode |= W_OK;
    }
    if (access_bits & FS_ACCESS_EXECUTE) {
        mode |= X_OK;
    }
    ok = access(path, mode ? mode : F_OK) == 0;
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_de_seldelia_infoman_io_linux_file_InfomanFileSystemImpl_setPermission(JNIEnv *env, jobject self,
                                                                           jobject f, jint access_bits,
                                                                           jboolean enable, jboolean owneronly)
{
    char *path = file_path(env, f);
    struct stat st;
    mode_t bits = 0;
    mode_t mode;
    int ok = 0;

    (void) self;
    if (path == NULL) {
        return JNI_FALSE;
    }
    if (access_bits & FS_ACCESS_READ) {
        bits |= owneronly ? S_IRUSR : (S_IRUSR | S_IRGRP | S_IROTH);
    }
    if (access_bits & FS_ACCESS_WRITE) {
        bits |= owneronly ? S_IWUSR : (S_IWUSR | S_IWGRP | S_IWOTH);
    }
    if (access_bits & FS_ACCESS_EXECUTE) {
        bits |= owneronly ? S_IXUSR : (S_IXUSR | S_IXGRP | S_IXOTH);
    }
    if (stat(path, &st) == 0) {
        mode = st.st_mode & 07777;
        mode = enable ? (mode | bits) : (mode & ~bits);
        ok = chmod(path, mode) == 0;
    }
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- de.seldelia.infoman.io.linux.file.FileMonitor ------------------------------------ */

/* the class's only native, named dummy by the class itself: it has nothing to do */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_linux_file_FileMonitor_dummy(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
}

/* ---- de.seldelia.infoman.io.linux.file.SymbolicLinkUtil ------------------------------- */

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_linux_file_SymbolicLinkUtil_createSymLinkNative(JNIEnv *env, jclass cls,
                                                                            jstring jlink, jstring jtarget)
{
    char *link = sb_jstring_dup(env, jlink);
    char *target = link != NULL ? sb_jstring_dup(env, jtarget) : NULL;

    (void) cls;
    if (link != NULL && target != NULL && symlink(target, link) != 0) {
        sb_throw(env, "java/io/IOException", "cannot create symbolic link %s -> %s: %s",
                 link, target, strerror(errno));
    }
    free(link);
    free(target);
}

JNIEXPORT jstring JNICALL
Java_de_seldelia_infoman_io_linux_file_SymbolicLinkUtil_readLinkNative(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = sb_jstring_dup(env, jpath);
    struct stat st;
    char *buf = NULL;
    size_t size;
    ssize_t n;
    jstring result = NULL;

    (void) cls;
    if (path == NULL) {
        return NULL;
    }
    if (lstat(path, &st) != 0) {
        sb_throw_errno(env, "cannot read link", path);
    } else if (!S_ISLNK(st.st_mode)) {
        sb_throw(env, "java/io/IOException", "%s: not a symbolic link", path);
    } else {
        for (size = 256; ; size *= 2) {
            free(buf);
            buf = malloc(size);
            if (buf == NULL) {
                sb_throw(env, "java/lang/OutOfMemoryError", "malloc");
                break;
            }
            n = readlink(path, buf, size);
            if (n < 0) {
                sb_throw_errno(env, "cannot read link", path);
                break;
            }
            if ((size_t) n < size) {
                buf[n] = '\0';
                result = (*env)->NewStringUTF(env, buf);
                break;
            }
        }
    }
    free(buf);
    free(path);
    return result;
}

/* ---- de.seldelia.infoman.io.linux.time.KernelTimeImpl --------------------------------- */

static int time_log;
static pthread_mutex_t time_lock = PTHREAD_MUTEX_INITIALIZER;
/* sum of all recorded adjustments in microseconds */
static long long time_total_usec;

JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_linux_time_KernelTimeImpl_setNativeLogging(JNIEnv *env, jclass cls, jboolean trace)
{
    (void) env; (void) cls;
    time_log = trace ? 1 : 0;
}

/*
 * The board's library passes the delta to adjtime(2). The stand-in records it only:
 * one line in $INFOMAN_IO_DIR/clock-adjust.log; the machine's clock stays as it is.
 */
JNIEXPORT void JNICALL
Java_de_seldelia_infoman_io_linux_time_KernelTimeImpl_adjustTime(JNIEnv *env, jobject self,
                                                                 jlong seconds, jlong useconds)
{
    char path[4096];
    char now[64];
    char line[512];
    long long total;

    (void) env; (void) self;
    pthread_mutex_lock(&time_lock);
    time_total_usec += (long long) seconds * 1000000LL + (long long) useconds;
    total = time_total_usec;
    sb_now_string(now, sizeof now);
    snprintf(line, sizeof line,
             "%s adjtime delta=%llds %lldus requested (recorded only, clock not changed); total=%lldus",
             now, (long long) seconds, (long long) useconds, total);
    if (sb_mkdirs(sb_io_dir()) != 0
            || sb_append_line(sb_io_path(path, sizeof path, "clock-adjust.log"), line) != 0) {
        fprintf(stderr, "[" LIB "] cannot record clock adjustment in %s: %s\n", sb_io_dir(), strerror(errno));
    }
    pthread_mutex_unlock(&time_lock);
    sb_log(time_log, LIB, "adjustTime(%lld, %lld) recorded", (long long) seconds, (long long) useconds);
}

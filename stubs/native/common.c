/*
 * Stand-in for the board's JNI libraries "env" and "coproc": helpers shared by both
 * (exceptions, the stand-in IO folder INFOMAN_IO_DIR, small file reads/writes, trace output).
 * Built into each of the two libraries.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

void sb_throw(JNIEnv *env, const char *cls, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    jclass c;

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        return; /* keep the first exception */
    }
    c = (*env)->FindClass(env, cls);
    if (c == NULL) {
        return; /* NoClassDefFoundError is pending */
    }
    (*env)->ThrowNew(env, c, msg);
    (*env)->DeleteLocalRef(env, c);
}

void sb_throw_errno(JNIEnv *env, const char *what, const char *path)
{
    sb_throw(env, "java/io/IOException", "%s %s: %s", what, path ? path : "", strerror(errno));
}

const char *sb_io_dir(void)
{
    const char *dir = getenv("INFOMAN_IO_DIR");
    return (dir != NULL && *dir != '\0') ? dir : SB_DEFAULT_IO_DIR;
}

char *sb_io_path(char *buf, size_t len, const char *name)
{
    snprintf(buf, len, "%s/%s", sb_io_dir(), name);
    return buf;
}

int sb_mkdirs(const char *path)
{
    char tmp[4096];
    size_t n;
    char *p;

    n = strlen(path);
    if (n == 0 || n >= sizeof tmp) {
        errno = ENAMETOOLONG;
        return -1;
    }
    memcpy(tmp, path, n + 1);
    for (p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(tmp, 0755) != 0 && errno != EEXIST) {
                return -1;
            }
            *p = '/';
        }
    }
    if (mkdir(tmp, 0755) != 0 && errno != EEXIST) {
        return -1;
    }
    return 0;
}

static int write_all(int fd, const char *text, size_t len)
{
    while (len > 0) {
        ssize_t w = write(fd, text, len);
        if (w < 0) {
            if (errno == EINTR) {
                continue;
            }
            return -1;
        }
        text += w;
        len -= (size_t) w;
    }
    return 0;
}

int sb_write_file(const char *path, const char *text)
{
    char tmp[4096];
    int fd;
    int saved;

    if (snprintf(tmp, sizeof tmp, "%s.XXXXXX", path) >= (int) sizeof tmp) {
        errno = ENAMETOOLONG;
        return -1;
    }
    fd = mkstemp(tmp);
    if (fd < 0) {
        return -1;
    }
    if (fchmod(fd, 0644) != 0 || write_all(fd, text, strlen(text)) != 0) {
        saved = errno;
        close(fd);
        unlink(tmp);
        errno = saved;
        return -1;
    }
    if (close(fd) != 0 || rename(tmp, path) != 0) {
        saved = errno;
        unlink(tmp);
        errno = saved;
        return -1;
    }
    return 0;
}

int sb_create_file(const char *path, const char *text, int mode)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_EXCL | O_CLOEXEC, mode);
    int rc;

    if (fd < 0) {
        return errno == EEXIST ? 0 : -1;
    }
    rc = fchmod(fd, mode) == 0 && write_all(fd, text, strlen(text)) == 0 ? 0 : -1;
    close(fd);
    return rc;
}

int sb_append_line(const char *path, const char *line)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
    int rc;

    if (fd < 0) {
        return -1;
    }
    rc = (write_all(fd, line, strlen(line)) == 0 && write_all(fd, "\n", 1) == 0) ? 0 : -1;
    close(fd);
    return rc;
}

int sb_read_file(const char *path, char *buf, size_t len)
{
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    size_t total = 0;

    if (fd < 0) {
        return -1;
    }
    while (total + 1 < len) {
        ssize_t r = read(fd, buf + total, len - 1 - total);
        if (r < 0) {
            if (errno == EINTR) {
                continue;
            }
            close(fd);
            return -1;
        }
        if (r == 0) {
            break;
        }
        total += (size_t) r;
    }
    close(fd);
    buf[total] = '\0';
    return (int) total;
}

char *sb_jstring_dup(JNIEnv *env, jstring str)
{
    const char *utf;
    char *copy;

    if (str == NULL) {
        sb_throw(env, "java/lang/NullPointerException", "string argument is null");
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, str, NULL);
    if (utf == NULL) {
        return NULL; /* OutOfMemoryError is pending */
    }
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, str, utf);
    if (copy == NULL) {
        sb_throw(env, "java/lang/OutOfMemoryError", "strdup");
    }
    return copy;
}

jstring sb_bytes_to_jstring(JNIEnv *env, const char *bytes, size_t len)
{
    jchar *chars = malloc((len ? len : 1) * sizeof(jchar));
    jstring result;
    size_t i;

    if (chars == NULL) {
        sb_throw(env, "java/lang/OutOfMemoryError", "malloc");
        return NULL;
    }
    for (i = 0; i < len; i++) {
        chars[i] = (jchar) (unsigned char) bytes[i];
    }
    result = (*env)->NewString(env, chars, (jsize) len);
    free(chars);
    return result;
}

void sb_log(int enabled, const char *lib, const char *fmt, ...)
{
    char msg[1024];
    char now[64];
    va_list ap;

    if (!enabled) {
        return;
    }
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    sb_now_string(now, sizeof now);
    fprintf(stderr, "%s [%s] %s\n", now, lib, msg);
    fflush(stderr);
}

void sb_now_string(char *buf, size_t len)
{
    struct timeval tv;
    struct tm tm;
    char base[32];

    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(base, sizeof base, "%Y-%m-%d %H:%M:%S", &tm);
    snprintf(buf, len, "%s.%03ld", base, (long) (tv.tv_usec / 1000));
}

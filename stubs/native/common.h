/*
 * Stand-in for the board's JNI libraries "env", "coproc" and "can": helpers shared by all
 * (exceptions, the stand-in IO folder INFOMAN_IO_DIR, small file reads/writes, trace output).
 * Every helper has hidden visibility, so each library keeps its own copy.
 */
#ifndef INFOMAN_STUB_COMMON_H
#define INFOMAN_STUB_COMMON_H

#include <jni.h>
#include <stddef.h>

#define SB_HIDDEN __attribute__((visibility("hidden")))

/* default folder of the stand-in IO state when INFOMAN_IO_DIR is not set */
#define SB_DEFAULT_IO_DIR "/tmp/infoman-io"

/* throws a new exception of the given class (JNI name) with a printf-style message */
SB_HIDDEN void sb_throw(JNIEnv *env, const char *cls, const char *fmt, ...)
    __attribute__((format(printf, 3, 4)));

/* throws java.io.IOException "<what> <path>: <strerror(errno)>" */
SB_HIDDEN void sb_throw_errno(JNIEnv *env, const char *what, const char *path);

/* folder of the stand-in IO state: $INFOMAN_IO_DIR, else /tmp/infoman-io */
SB_HIDDEN const char *sb_io_dir(void);

/* builds "<io dir>/<name>" into buf; returns buf */
SB_HIDDEN char *sb_io_path(char *buf, size_t len, const char *name);

/* creates the folder and its parents (mode 0755); 0 on success, -1 with errno */
SB_HIDDEN int sb_mkdirs(const char *path);

/* replaces the file's content atomically (temp file + rename), mode 0644; 0 or -1 */
SB_HIDDEN int sb_write_file(const char *path, const char *text);

/* creates the file with the given content and mode if it does not exist; 0 or -1 */
SB_HIDDEN int sb_create_file(const char *path, const char *text, int mode);

/* appends one line to the file (created 0644 if missing); 0 or -1 */
SB_HIDDEN int sb_append_line(const char *path, const char *line);

/* reads up to len-1 bytes, NUL terminated; returns the byte count or -1 with errno */
SB_HIDDEN int sb_read_file(const char *path, char *buf, size_t len);

/* copies a Java string into a malloc'd modified-UTF-8 C string; NULL (exception set) on failure */
SB_HIDDEN char *sb_jstring_dup(JNIEnv *env, jstring str);

/* new Java string from raw bytes, each byte one char (ISO-8859-1) */
SB_HIDDEN jstring sb_bytes_to_jstring(JNIEnv *env, const char *bytes, size_t len);

/* writes "[<lib>] <message>" to stderr if enabled */
SB_HIDDEN void sb_log(int enabled, const char *lib, const char *fmt, ...)
    __attribute__((format(printf, 3, 4)));

/* local time "YYYY-MM-DD hh:mm:ss.mmm" of the real clock */
SB_HIDDEN void sb_now_string(char *buf, size_t len);

#endif

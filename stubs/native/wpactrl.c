/*
 * Stand-in for the board's JNI library "env": the wpa_supplicant control interface natives of
 * ControlInterfaceImpl (both packages that hold the class: ...comm.channel.wifi.wpasupplicant
 * and ...comm.wlan.wpasupplicant). A client of the wpa_supplicant control socket as wpa_ctrl.c
 * of wpa_supplicant is: a UNIX datagram socket bound to /tmp/wpa_ctrl_<pid>-<n> and connected to
 * the socket path given (e.g. /var/run/wpa_supplicant/eth1). Requests wait up to 10 s for the
 * reply; messages starting with '<' are unsolicited events and go to fireUnsolicitedEvent(String).
 * The event interface sends ATTACH and then passes every message it receives to
 * fireUnsolicitedEvent until closeEventInterface is called.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define LIB "env/wpa_ctrl"
#define CLIENT_DIR "/tmp"
#define REQUEST_TIMEOUT_MS 10000
#define REPLY_MAX 16384

/* index of the Java class: 0 = comm.channel.wifi.wpasupplicant, 1 = comm.wlan.wpasupplicant */
#define NUM_CLASSES 2
static const char *const timeout_exception_names[NUM_CLASSES] = {
    "de/seldelia/infoman/io/linux/comm/channel/wifi/wpasupplicant/control/ControlInterfaceTimeoutException",
    "de/seldelia/infoman/io/linux/comm/wlan/wpasupplicant/control/ControlInterfaceTimeoutException"
};
static jmethodID fire_event[NUM_CLASSES];
static jclass timeout_exception[NUM_CLASSES];
static int wpa_log;

/* connection state of one ControlInterfaceImpl object */
struct wpa_conn {
    jweak obj;
    int cmd_fd;
    char cmd_local[sizeof(((struct sockaddr_un *) 0)->sun_path)];
    int evt_fd;
    char evt_local[sizeof(((struct sockaddr_un *) 0)->sun_path)];
    int wake[2];          /* self pipe that ends the event loop */
    int evt_running;
    struct wpa_conn *next;
};

static pthread_mutex_t wpa_lock = PTHREAD_MUTEX_INITIALIZER;
static struct wpa_conn *conns;
static int local_counter;

/* finds (or creates) the state of the object; call with wpa_lock held */
static struct wpa_conn *conn_find(JNIEnv *env, jobject obj, int create)
{
    struct wpa_conn *c;

    for (c = conns; c != NULL; c = c->next) {
        if ((*env)->IsSameObject(env, c->obj, obj)) {
            return c;
        }
    }
    if (!create) {
        return NULL;
    }
    c = calloc(1, sizeof *c);
    if (c == NULL) {
        return NULL;
    }
    c->obj = (*env)->NewWeakGlobalRef(env, obj);
    c->cmd_fd = -1;
    c->evt_fd = -1;
    c->wake[0] = c->wake[1] = -1;
    c->next = conns;
    conns = c;
    return c;
}

/* drops the state once both interfaces are closed; call with wpa_lock held */
static void conn_release(JNIEnv *env, struct wpa_conn *conn)
{
    struct wpa_conn **p;

    if (conn->cmd_fd >= 0 || conn->evt_fd >= 0 || conn->evt_running) {
        return;
    }
    for (p = &conns; *p != NULL; p = &(*p)->next) {
        if (*p == conn) {
            *p = conn->next;
            (*env)->DeleteWeakGlobalRef(env, conn->obj);
            free(conn);
            return;
        }
    }
}

/* opens a datagram socket bound to a client path and connected to ctrl_path; -1 with errno */
static int ctrl_open(const char *ctrl_path, char *local_path, size_t local_len)
{
    struct sockaddr_un local, dest;
    int fd;
    int n;
    int tries;

    memset(&dest, 0, sizeof dest);
    dest.sun_family = AF_UNIX;
    if (strlen(ctrl_path) >= sizeof dest.sun_path) {
        errno = ENAMETOOLONG;
        return -1;
    }
    strcpy(dest.sun_path, ctrl_path);

    fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        return -1;
    }
    memset(&local, 0, sizeof local);
    local.sun_family = AF_UNIX;
    pthread_mutex_lock(&wpa_lock);
    n = ++local_counter;
    pthread_mutex_unlock(&wpa_lock);
    snprintf(local.sun_path, sizeof local.sun_path, CLIENT_DIR "/wpa_ctrl_%d-%d", (int) getpid(), n);
    for (tries = 0; bind(fd, (struct sockaddr *) &local, sizeof local) != 0; tries++) {
        if (errno != EADDRINUSE || tries > 0) {
            goto fail;
        }
        unlink(local.sun_path); /* left over from an earlier process with the same pid */
    }
    if (connect(fd, (struct sockaddr *) &dest, sizeof dest) != 0) {
        int saved = errno;
        unlink(local.sun_path);
        errno = saved;
        goto fail;
    }
    snprintf(local_path, local_len, "%s", local.sun_path);
    return fd;

fail:
    {
        int saved = errno;
        close(fd);
        errno = saved;
    }
    return -1;
}

static void ctrl_close(int *fd, char *local_path)
{
    if (*fd >= 0) {
        close(*fd);
        *fd = -1;
    }
    if (local_path[0] != '\0') {
        unlink(local_path);
        local_path[0] = '\0';
    }
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000LL + ts.tv_nsec / 1000000L;
}

/* calls obj.fireUnsolicitedEvent(message); returns 0, or -1 if a Java exception is pending */
static int fire(JNIEnv *env, int k, jobject obj, const char *msg, size_t len)
{
    jstring str;

    sb_log(wpa_log, LIB, "event: %.*s", (int) len, msg);
    if (fire_event[k] == NULL) {
        return 0;
    }
    str = sb_bytes_to_jstring(env, msg, len);
    if (str == NULL) {
        return -1;
    }
    (*env)->CallVoidMethod(env, obj, fire_event[k], str);
    (*env)->DeleteLocalRef(env, str);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static void throw_timeout(JNIEnv *env, int k, const char *what)
{
    if (timeout_exception[k] != NULL) {
        (*env)->ThrowNew(env, timeout_exception[k], what);
    } else {
        sb_throw(env, "java/io/IOException", "%s", what);
    }
}

/*
 * Sends cmd and waits for its reply as wpa_ctrl_request does; unsolicited messages that arrive
 * meanwhile are passed on. Returns the reply length, or -1 with a Java exception pending.
 */
static int ctrl_request(JNIEnv *env, int k, jobject obj, int fd, const char *cmd, char *reply, size_t reply_len)
{
    long long deadline = now_ms() + REQUEST_TIMEOUT_MS;

    if (send(fd, cmd, strlen(cmd), 0) < 0) {
        sb_throw(env, "java/io/IOException", "wpa_ctrl send '%s': %s", cmd, strerror(errno));
        return -1;
    }
    for (;;) {
        struct pollfd pfd;
        long long left = deadline - now_ms();
        ssize_t n;
        int rc;

        if (left <= 0) {
            throw_timeout(env, k, "wpa_ctrl request timed out");
            return -1;
        }
        pfd.fd = fd;
        pfd.events = POLLIN;
        rc = poll(&pfd, 1, (int) left);
        if (rc < 0) {
            if (errno == EINTR) {
                continue;
            }
            sb_throw(env, "java/io/IOException", "wpa_ctrl poll: %s", strerror(errno));
            return -1;
        }
        if (rc == 0) {
            continue; /* deadline check above throws */
        }
        n = recv(fd, reply, reply_len - 1, 0);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            sb_throw(env, "java/io/IOException", "wpa_ctrl recv: %s", strerror(errno));
            return -1;
        }
        reply[n] = '\0';
        if (n > 0 && reply[0] == '<') {
            if (fire(env, k, obj, reply, (size_t) n) != 0) {
                return -1;
            }
            continue;
        }
        return (int) n;
    }
}

static void init_ids(JNIEnv *env, jclass cls, int k)
{
    jclass exc;

    fire_event[k] = (*env)->GetMethodID(env, cls, "fireUnsolicitedEvent", "(Ljava/lang/String;)V");
    if (fire_event[k] == NULL) {
        return; /* NoSuchMethodError pending */
    }
    exc = (*env)->FindClass(env, timeout_exception_names[k]);
    if (exc == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (timeout_exception[k] == NULL) {
        timeout_exception[k] = (jclass) (*env)->NewGlobalRef(env, exc);
    }
    (*env)->DeleteLocalRef(env, exc);
}

static void open_command(JNIEnv *env, int k, jobject self, jstring jpath)
{
    char *path = sb_jstring_dup(env, jpath);
    char local[sizeof(((struct sockaddr_un *) 0)->sun_path)];
    struct wpa_conn *conn;
    int fd;

    (void) k;
    if (path == NULL) {
        return;
    }
    fd = ctrl_open(path, local, sizeof local);
    if (fd < 0) {
        sb_throw_errno(env, "cannot open wpa_supplicant control interface", path);
        free(path);
        return;
    }
    pthread_mutex_lock(&wpa_lock);
    conn = conn_find(env, self, 1);
    if (conn == NULL) {
        pthread_mutex_unlock(&wpa_lock);
        close(fd);
        unlink(local);
        sb_throw(env, "java/lang/OutOfMemoryError", "wpa_conn");
        free(path);
        return;
    }
    ctrl_close(&conn->cmd_fd, conn->cmd_local); /* an earlier command connection of the object */
    conn->cmd_fd = fd;
    snprintf(conn->cmd_local, sizeof conn->cmd_local, "%s", local);
    pthread_mutex_unlock(&wpa_lock);
    sb_log(wpa_log, LIB, "command interface opened: %s (client %s)", path, local);
    free(path);
}

static void close_command(JNIEnv *env, int k, jobject self)
{
    struct wpa_conn *conn;

    (void) k;
    pthread_mutex_lock(&wpa_lock);
    conn = conn_find(env, self, 0);
    if (conn != NULL) {
        ctrl_close(&conn->cmd_fd, conn->cmd_local);
        conn_release(env, conn);
    }
    pthread_mutex_unlock(&wpa_lock);
    sb_log(wpa_log, LIB, "command interface closed");
}

static jstring request(JNIEnv *env, int k, jobject self, jstring jcmd)
{
    char *cmd = sb_jstring_dup(env, jcmd);
    struct wpa_conn *conn;
    char *reply;
    int fd = -1;
    int n;
    jstring result = NULL;

    if (cmd == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&wpa_lock);
    conn = conn_find(env, self, 0);
    if (conn != NULL) {
        fd = conn->cmd_fd;
    }
    pthread_mutex_unlock(&wpa_lock);
    if (fd < 0) {
        sb_throw(env, "java/io/IOException", "wpa_supplicant command interface is not open");
        free(cmd);
        return NULL;
    }
    reply = malloc(REPLY_MAX);
    if (reply == NULL) {
        sb_throw(env, "java/lang/OutOfMemoryError", "malloc");
        free(cmd);
        return NULL;
    }
    /* the Java method is synchronized: one request per object at a time */
    n = ctrl_request(env, k, self, fd, cmd, reply, REPLY_MAX);
    if (n >= 0) {
        sb_log(wpa_log, LIB, "request '%s' -> '%.*s'", cmd, n, reply);
        result = sb_bytes_to_jstring(env, reply, (size_t) n);
    }
    free(reply);
    free(cmd);
    return result;
}

/* blocks: attaches to the event messages and passes them on until closeEventInterface */
static void open_event(JNIEnv *env, int k, jobject self, jstring jpath)
{
    char *path = sb_jstring_dup(env, jpath);
    char local[sizeof(((struct sockaddr_un *) 0)->sun_path)];
    char *buf;
    struct wpa_conn *conn;
    int fd;
    int wake[2];
    int stopped = 0;
    int n;

    if (path == NULL) {
        return;
    }
    buf = malloc(REPLY_MAX);
    if (buf == NULL) {
        sb_throw(env, "java/lang/OutOfMemoryError", "malloc");
        free(path);
        return;
    }
    fd = ctrl_open(path, local, sizeof local);
    if (fd < 0) {
        sb_throw_errno(env, "cannot open wpa_supplicant event interface", path);
        free(buf);
        free(path);
        return;
    }
    if (pipe2(wake, O_CLOEXEC) != 0) {
        sb_throw_errno(env, "cannot create pipe for event interface", path);
        close(fd);
        unlink(local);
        free(buf);
        free(path);
        return;
    }
    pthread_mutex_lock(&wpa_lock);
    conn = conn_find(env, self, 1);
    if (conn == NULL || conn->evt_running) {
        pthread_mutex_unlock(&wpa_lock);
        close(fd);
        unlink(local);
        close(wake[0]);
        close(wake[1]);
        if (conn == NULL) {
            sb_throw(env, "java/lang/OutOfMemoryError", "wpa_conn");
        } else {
            sb_throw(env, "java/io/IOException", "event interface of %s is already open", path);
        }
        free(buf);
        free(path);
        return;
    }
    conn->evt_fd = fd;
    snprintf(conn->evt_local, sizeof conn->evt_local, "%s", local);
    conn->wake[0] = wake[0];
    conn->wake[1] = wake[1];
    conn->evt_running = 1;
    pthread_mutex_unlock(&wpa_lock);

    n = ctrl_request(env, k, self, fd, "ATTACH", buf, REPLY_MAX);
    if (n >= 0 && strncmp(buf, "OK", 2) != 0) {
        sb_throw(env, "java/io/IOException", "ATTACH to %s answered '%.*s'", path, n, buf);
        n = -1;
    }
    if (n >= 0) {
        sb_log(wpa_log, LIB, "event interface attached: %s (client %s)", path, local);
        for (;;) {
            struct pollfd pfd[2];
            ssize_t r;

            pfd[0].fd = fd;
            pfd[0].events = POLLIN;
            pfd[1].fd = wake[0];
            pfd[1].events = POLLIN;
            if (poll(pfd, 2, -1) < 0) {
                if (errno == EINTR) {
                    continue;
                }
                sb_throw(env, "java/io/IOException", "wpa_ctrl poll: %s", strerror(errno));
                break;
            }
            if (pfd[1].revents) {
                stopped = 1;
                break;
            }
            if (pfd[0].revents & (POLLERR | POLLHUP | POLLNVAL)) {
                sb_throw(env, "java/io/IOException", "wpa_supplicant event interface %s failed", path);
                break;
            }
            r = recv(fd, buf, REPLY_MAX - 1, 0);
            if (r < 0) {
                if (errno == EINTR) {
                    continue;
                }
                sb_throw(env, "java/io/IOException", "wpa_ctrl recv %s: %s", path, strerror(errno));
                break;
            }
            if (r > 0 && fire(env, k, self, buf, (size_t) r) != 0) {
                break;
            }
        }
        if (stopped) {
            /* DETACH as wpa_cli does; the reply is not waited for longer than 1 s */
            struct pollfd pfd;
            if (send(fd, "DETACH", 6, 0) >= 0) {
                pfd.fd = fd;
                pfd.events = POLLIN;
                if (poll(&pfd, 1, 1000) > 0) {
                    (void) recv(fd, buf, REPLY_MAX - 1, 0);
                }
            }
        }
    }

    pthread_mutex_lock(&wpa_lock);
    ctrl_close(&conn->evt_fd, conn->evt_local);
    close(conn->wake[0]);
    close(conn->wake[1]);
    conn->wake[0] = conn->wake[1] = -1;
    conn->evt_running = 0;
    conn_release(env, conn);
    pthread_mutex_unlock(&wpa_lock);
    sb_log(wpa_log, LIB, "event interface closed: %s", path);
    free(buf);
    free(path);
}

static void close_event(JNIEnv *env, int k, jobject self)
{
    struct wpa_conn *conn;

    (void) k;
    pthread_mutex_lock(&wpa_lock);
    conn = conn_find(env, self, 0);
    if (conn != NULL && conn->evt_running && conn->wake[1] >= 0) {
        if (write(conn->wake[1], "x", 1) < 0) {
            sb_log(wpa_log, LIB, "cannot wake event interface: %s", strerror(errno));
        }
    }
    pthread_mutex_unlock(&wpa_lock);
}

/* JNI entry points of both ControlInterfaceImpl classes */
#define WPA_NATIVES(PREFIX, K)                                                                       \
    JNIEXPORT void JNICALL PREFIX##_initNativeIDs(JNIEnv *env, jclass cls)                            \
    { init_ids(env, cls, K); }                                                                       \
    JNIEXPORT void JNICALL PREFIX##_setNativeLogging(JNIEnv *env, jclass cls, jboolean on)            \
    { (void) env; (void) cls; wpa_log = on ? 1 : 0; }                                                \
    JNIEXPORT void JNICALL PREFIX##_openCommandInterface(JNIEnv *env, jobject self, jstring path)     \
    { open_command(env, K, self, path); }                                                            \
    JNIEXPORT void JNICALL PREFIX##_closeCommandInterface(JNIEnv *env, jobject self)                  \
    { close_command(env, K, self); }                                                                 \
    JNIEXPORT void JNICALL PREFIX##_openEventInterface(JNIEnv *env, jobject self, jstring path)       \
    { open_event(env, K, self, path); }                                                              \
    JNIEXPORT void JNICALL PREFIX##_closeEventInterface(JNIEnv *env, jobject self)                    \
    { close_event(env, K, self); }                                                                   \
    JNIEXPORT jstring JNICALL PREFIX##_wpaCtrlRequestNative(JNIEnv *env, jobject self, jstring cmd)   \
    { return request(env, K, self, cmd); }

WPA_NATIVES(Java_de_seldelia_infoman_io_linux_comm_channel_wifi_wpasupplicant_control_impl_ControlInterfaceImpl, 0)
WPA_NATIVES(Java_de_seldelia_infoman_io_linux_comm_wlan_wpasupplicant_control_impl_ControlInterfaceImpl, 1)

// JNI side of com.pc.olcrtcandroid.vpn.NativeTun2SocksLauncher.
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define STOP_WAIT_MS 2000
#define POLL_MS 20

static char last_error[256] = "";

static void set_error(const char *what, int err) {
    snprintf(last_error, sizeof last_error, "%s: %s", what, strerror(err));
}

// An exit code for a reaped child: its own code, or 128 plus the signal that ended it.
static int exit_code(int status) {
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_pc_olcrtcandroid_vpn_NativeTun2SocksLauncher_start(
    JNIEnv *env, jobject self, jstring binaryPath, jint tunFd, jstring socksHost, jint socksPort, jint mtu) {
    const char *binary = (*env)->GetStringUTFChars(env, binaryPath, NULL);
    const char *host = (*env)->GetStringUTFChars(env, socksHost, NULL);
    char device[32], proxy[512], mtu_text[16];
    snprintf(device, sizeof device, "fd://%d", tunFd);
    snprintf(proxy, sizeof proxy, "socks5://%s:%d", host, socksPort);
    snprintf(mtu_text, sizeof mtu_text, "%d", mtu);
    char *argv[] = {(char *)binary, "-device", device, "-proxy", proxy, "-mtu", mtu_text, NULL};

    pid_t pid = fork();
    if (pid == 0) {
        // The JVM's blocked signals would outlive exec and keep SIGTERM from the child.
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        execv(binary, argv);
        _exit(127);
    }
    int err = errno;
    (*env)->ReleaseStringUTFChars(env, binaryPath, binary);
    (*env)->ReleaseStringUTFChars(env, socksHost, host);
    if (pid < 0) {
        set_error("fork", err);
        return -1;
    }
    last_error[0] = '\0';
    return pid;
}

JNIEXPORT jstring JNICALL Java_com_pc_olcrtcandroid_vpn_NativeTun2SocksLauncher_lastError(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jint JNICALL Java_com_pc_olcrtcandroid_vpn_NativeTun2SocksLauncher_tryWait(JNIEnv *env, jobject self, jint pid) {
    int status;
    pid_t done = waitpid(pid, &status, WNOHANG);
    if (done == 0) return INT_MIN;
    if (done < 0) {
        set_error("waitpid", errno);
        return -1;
    }
    return exit_code(status);
}

JNIEXPORT jint JNICALL Java_com_pc_olcrtcandroid_vpn_NativeTun2SocksLauncher_stop(JNIEnv *env, jobject self, jint pid) {
    int status;
    if (kill(pid, SIGTERM) < 0) set_error("kill", errno);
    struct timespec pause = {0, POLL_MS * 1000000L};
    for (int waited = 0; waited < STOP_WAIT_MS; waited += POLL_MS) {
        pid_t done = waitpid(pid, &status, WNOHANG);
        if (done == pid) return exit_code(status);
        if (done < 0) {
            set_error("waitpid", errno);
            return -1;
        }
        nanosleep(&pause, NULL);
    }
    kill(pid, SIGKILL);
    if (waitpid(pid, &status, 0) < 0) {
        set_error("waitpid", errno);
        return -1;
    }
    return exit_code(status);
}

/*
 * Native calls that run tun2socks as a child process, then poll or end it by the pid start
 * returns.
 */
package com.pc.olcrtcandroid.vpn

/**
 * Forks and execs tun2socks in native code, so the child keeps the tun descriptor: a JVM
 * ProcessBuilder closes every descriptor above 2 in the child.
 */
object NativeTun2SocksLauncher {
    init {
        // Loaded on the object's first use; a missing library makes that use fail.
        System.loadLibrary("olcrtclauncher")
    }

    /** Returns the child's pid, or -1 with lastError() set. */
    external fun start(binaryPath: String, tunFd: Int, socksHost: String, socksPort: Int, mtu: Int): Int

    external fun lastError(): String

    /** Returns Int.MIN_VALUE while the child runs, else its exit code. */
    external fun tryWait(pid: Int): Int

    /** Sends SIGTERM, then SIGKILL after a bounded wait; returns the child's exit code. */
    external fun stop(pid: Int): Int
}

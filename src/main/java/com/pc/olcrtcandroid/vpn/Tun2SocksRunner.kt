/*
 * Runs an external tun2socks executable as a forked child that carries the VPN tun traffic to a
 * SOCKS proxy. start finds the binary, duplicates the tun descriptor and marks it inheritable,
 * then forks through NativeTun2SocksLauncher. The child pid and duplicated descriptor are shared
 * state that stop tears down. start calls stop first, so a second start replaces the previous
 * child.
 */
package com.pc.olcrtcandroid.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import com.pc.olcrtcandroid.runtime.RuntimeState
import java.io.File

class Tun2SocksRunner(
    private val context: Context
) {
    /**
     * Set only after a launch survives its first check; null means there is no child to stop.
     */
    private var childPid: Int? = null
    /**
     * This runner owns the duplicate and stop closes it, leaving the caller's tun open.
     */
    private var inheritedTun: ParcelFileDescriptor? = null

    fun start(
        tun: ParcelFileDescriptor,
        socksHost: String,
        socksPort: Int,
        mtu: Int
    ): Boolean {
        val binary = findBinary()
        if (binary == null) {
            RuntimeState.log("[tun2socks] binary not found. Add it to assets/bin/tun2socks")
            return false
        }
        // A failed chmod is only logged, and launch is still attempted.
        if (!binary.canExecute() && !binary.setExecutable(true, true)) {
            RuntimeState.log("[tun2socks] warning: cannot mark executable")
        }

        stop()

        val tunFd = runCatching { ParcelFileDescriptor.dup(tun.fileDescriptor) }
            .onFailure { RuntimeState.log("[tun2socks] dup fd failed: ${it.message}") }
            .getOrNull()
            ?: return false
        inheritedTun = tunFd
        runCatching {
            // Setting descriptor flags to 0 clears FD_CLOEXEC so the fd stays open across exec in
            // the child; failure is logged and launch continues.
            Os.fcntlInt(tunFd.fileDescriptor, OsConstants.F_SETFD, 0)
            RuntimeState.log("[tun2socks] cleared FD_CLOEXEC for fd=${tunFd.fd}")
        }.onFailure { RuntimeState.log("[tun2socks] failed to clear FD_CLOEXEC: ${it.message}") }

        RuntimeState.log("[tun2socks] launcher=v4 mode=native-fork")
        val pid = NativeTun2SocksLauncher.start(
            binary.absolutePath,
            tunFd.fd,
            socksHost,
            socksPort,
            mtu
        )
        // A non-positive pid means the fork failed; stop then closes the duplicate.
        if (pid <= 0) {
            RuntimeState.log("[tun2socks] native start failed: ${NativeTun2SocksLauncher.lastError()}")
            stop()
            return false
        }

        childPid = pid
        RuntimeState.log("[tun2socks] started pid=$pid")
        Thread.sleep(300)
        // Int.MIN_VALUE means the child has not exited yet
        val code = NativeTun2SocksLauncher.tryWait(pid)
        if (code != Int.MIN_VALUE) {
            RuntimeState.log("[tun2socks] exited immediately with code=$code")
            // Cleared before stop so stop does not signal a child that already exited.
            childPid = null
            stop()
            return false
        }
        RuntimeState.log("[tun2socks] process is running")
        return true
    }

    fun stop() {
        childPid?.let { pid ->
            val code = NativeTun2SocksLauncher.stop(pid)
            RuntimeState.log("[tun2socks] stopped pid=$pid exit=$code")
        }
        childPid = null
        // Runs even with no child, so it also cleans up after a failed launch.
        inheritedTun?.close()
        inheritedTun = null
    }

    private fun findBinary(): File? {
        val nativeExec = File(context.applicationInfo.nativeLibraryDir, "libtun2socks.so")
        if (nativeExec.exists()) {
            RuntimeState.log("[tun2socks] using nativeLibraryDir binary: ${nativeExec.absolutePath}")
            return nativeExec
        }

        val dir = File(context.filesDir, "bin")
        if (!dir.exists()) dir.mkdirs()
        val outFile = File(dir, "tun2socks")
        // An existing copy is reused unchanged, so a newer asset is not recopied.
        if (outFile.exists()) return outFile

        // Any copy failure yields null, which start reports as a missing binary.
        return runCatching {
            context.assets.open("bin/tun2socks").use { input ->
                outFile.outputStream().use { output -> input.copyTo(output) }
            }
            outFile
        }.getOrNull()
    }
}

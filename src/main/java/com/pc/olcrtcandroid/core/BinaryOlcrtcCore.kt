/*
 * Runs an external olcrtc executable as a child process and streams its merged output into
 * RuntimeState's log. The executable is taken from the app's native library directory, or is
 * otherwise copied once from assets into the files directory. startClient builds the command line
 * from the room, key and SOCKS settings, stores the process and sets the running flag, then starts
 * a daemon reader thread. That thread, startClient and stopClient share the process field and the
 * running flag. stopClient asks the process to end and forces it only if it has not exited in
 * time.
 */
package com.pc.olcrtcandroid.core

import android.content.Context
import com.pc.olcrtcandroid.runtime.RuntimeState
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class BinaryOlcrtcCore(private val context: Context) : OlcrtcCore {
    private val running = AtomicBoolean(false)
    @Volatile
    private var process: Process? = null

    override fun startClient(
        roomId: String,
        keyHex: String,
        socksHost: String,
        socksPort: Int,
        debug: Boolean,
    ): Boolean {
        // A second call while running returns true without launching anything, so callers see it
        // as success.
        if (running.get()) {
            RuntimeState.log("[core] olcrtc already running")
            return true
        }

        // A null means neither the native library copy nor the asset copy is usable, and
        // startClient reports failure.
        val binary = prepareBinary() ?: return false

        val cmd = mutableListOf(
            binary.absolutePath,
            "--id", roomId,
            "-mode", "cnc",
            "--key", keyHex,
            "--socks-host", socksHost,
            "--socks-port", socksPort.toString(),
        )
        if (debug) cmd += "--debug"
        // The key value is masked so it never reaches the log.
        val logged = cmd.mapIndexed { i, arg -> if (i > 0 && cmd[i - 1] == "--key") "***" else arg }
        RuntimeState.log("[core] launching ${logged.joinToString(" ")}")

        return try {
            // Stderr is merged into stdout so the single reader thread logs both streams.
            val p = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
            process = p
            running.set(true)
            // The reader is started only after the process field is set, so its identity check at
            // exit compares against this process.
            consumeOutput(p)
            true
        } catch (t: Throwable) {
            RuntimeState.log("[core] failed to start: ${t.message}")
            process = null
            running.set(false)
            false
        }
    }

    override fun stopClient() {
        // Without a stored process there is nothing to stop, and the running flag is left
        // unchanged.
        val p = process ?: return
        RuntimeState.log("[core] stopping olcrtc (soft stop)")
        runCatching { p.destroy() }
        // A failed or interrupted wait counts as not exited, which leads to the forced kill.
        val exited = runCatching { p.waitFor(1800, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (!exited) {
            RuntimeState.log("[core] soft stop timeout, forcing destroyForcibly()")
            runCatching { p.destroyForcibly() }
            runCatching { p.waitFor(1200, TimeUnit.MILLISECONDS) }
        }
        // Clearing the field makes the reader thread's later identity check fail, so it does not
        // touch the flag.
        process = null
        running.set(false)
    }

    private fun prepareBinary(): File? {
        // The packaged native library copy is preferred and used as is, without setting the
        // executable bit.
        val nativeExec = File(context.applicationInfo.nativeLibraryDir, "libolcrtc.so")
        if (nativeExec.exists()) {
            RuntimeState.log("[core] using nativeLibraryDir binary: ${nativeExec.absolutePath}")
            return nativeExec
        }

        val outDir = File(context.filesDir, "bin")
        if (!outDir.exists()) outDir.mkdirs()
        val outFile = File(outDir, "olcrtc")

        // The file is copied only when it is missing, so an existing copy is reused as it is; a
        // failed copy is deleted so the next call tries again.
        if (!outFile.exists()) {
            val copied = runCatching {
                context.assets.open("bin/olcrtc").use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
                true
            }.getOrElse {
                RuntimeState.log("[core] cannot extract assets/bin/olcrtc: ${it.message}")
                outFile.delete()
                false
            }
            if (!copied) return null
        }

        // Only the owner gets execute permission, and a failure is just logged, so the file is
        // returned anyway and the launch may then fail.
        if (!outFile.setExecutable(true, true)) {
            RuntimeState.log("[core] warning: cannot mark executable in files dir")
        }
        return outFile
    }

    private fun consumeOutput(proc: Process) {
        thread(start = true, isDaemon = true, name = "olcrtc-log-reader") {
            runCatching {
                proc.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        RuntimeState.log("[olcrtc] $line")
                    }
                }
            }.onFailure {
                RuntimeState.log("[core] log read error: ${it.message}")
            }
            // Runs after the output stream ends; -1 is reported if the wait fails. The running
            // flag is cleared here as well, so a process that exits on its own allows a new start,
            // unless a newer process has been launched since.
            val code = runCatching { proc.waitFor() }.getOrDefault(-1)
            RuntimeState.log("[core] exited with code=$code")
            if (process === proc) running.set(false)
        }
    }
}

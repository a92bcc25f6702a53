/*
 * Connects as a Win32 client to the engine's named pipe and wraps the handle as a PipeHandle with
 * blocking reads and writes. open connects to an existing pipe and records the server's process ID
 * when Windows reports it. servicePid asks the Service Control Manager for a service's PID, so the
 * two numbers can be compared. close releases the handle, and repeated calls do nothing.
 */
package com.veldario.vpn.core.engine

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.Winsvc
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

object WindowsPipe {
    // SECURITY_SQOS_PRESENT + SECURITY_IDENTIFICATION let the server identify this client
    // but not impersonate it.
    private const val SECURITY_SQOS_PRESENT = 0x00100000
    private const val SECURITY_IDENTIFICATION = 0x00010000

    private const val ERROR_BROKEN_PIPE = 109
    private const val ERROR_PIPE_BUSY = 231

    private const val SC_STATUS_PROCESS_INFO = 0

    fun open(path: String): PipeHandle {
        val k32 = Kernel32.INSTANCE
        // OPEN_EXISTING requires the pipe to exist already, share mode 0 asks for exclusive
        // access, and without an overlapped flag every read and write blocks.
        val handle = k32.CreateFile(
            path, WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null,
            WinNT.OPEN_EXISTING, SECURITY_SQOS_PRESENT or SECURITY_IDENTIFICATION, null
        )
        if (handle == null || handle == WinBase.INVALID_HANDLE_VALUE) {
            val error = k32.GetLastError()
            if (error == ERROR_PIPE_BUSY) throw PipeBusyException("engine pipe busy")
            throw IOException("engine pipe open failed (error $error)")
        }
        val pid = WinDef.ULONGByReference()
        // serverProcessId stays null when the server PID query fails; opening still succeeds.
        val serverPid = if (k32.GetNamedPipeServerProcessId(handle, pid)) pid.value.toLong() else null
        return Win32PipeHandle(handle, serverPid)
    }

    /** Resolve the running service's PID via the SCM. */
    fun servicePid(serviceName: String): Long? {
        val advapi = Advapi32.INSTANCE
        // A return of null from OpenService still runs both finally blocks, so the service handle
        // is closed before the SCM handle.
        val scm = advapi.OpenSCManager(null, null, Winsvc.SC_MANAGER_CONNECT) ?: return null
        return try {
            val service = advapi.OpenService(scm, serviceName, Winsvc.SERVICE_QUERY_STATUS)
                ?: return null
            try {
                val status = Winsvc.SERVICE_STATUS_PROCESS()
                if (!advapi.QueryServiceStatusEx(
                        service, SC_STATUS_PROCESS_INFO, status, status.size(), IntByReference()
                    )
                ) {
                    null
                } else {
                    // A service that is not running reports PID 0, which becomes null.
                    status.dwProcessId.toLong().takeIf { it > 0 }
                }
            } finally {
                advapi.CloseServiceHandle(service)
            }
        } finally {
            advapi.CloseServiceHandle(scm)
        }
    }

    private class Win32PipeHandle(
        private val handle: WinNT.HANDLE,
        override val serverProcessId: Long?,
    ) : PipeHandle {
        private val closed = AtomicBoolean(false)

        override fun read(buffer: ByteArray): Int {
            val read = IntByReference()
            val ok = Kernel32.INSTANCE.ReadFile(handle, buffer, buffer.size, read, null)
            if (!ok) {
                val error = Kernel32.INSTANCE.GetLastError()
                // A server disconnect reports end of stream (-1), the same as a zero-byte read,
                // instead of an error.
                if (error == ERROR_BROKEN_PIPE) return -1
                throw IOException("engine pipe read failed (error $error)")
            }
            return if (read.value == 0) -1 else read.value
        }

        override fun write(bytes: ByteArray) {
            // WriteFile may accept fewer bytes than asked — loop until everything is out.
            var offset = 0
            while (offset < bytes.size) {
                val chunk = if (offset == 0) bytes else bytes.copyOfRange(offset, bytes.size)
                val written = IntByReference()
                if (!Kernel32.INSTANCE.WriteFile(handle, chunk, chunk.size, written, null)) {
                    throw IOException("engine pipe write failed (error ${Kernel32.INSTANCE.GetLastError()})")
                }
                // Without this check, a success that reports 0 bytes would repeat forever; after a
                // partial write of 6 of 10 bytes, the next pass sends the remaining 4.
                if (written.value <= 0) throw IOException("engine pipe write made no progress")
                offset += written.value
            }
        }

        override fun close() {
            // compareAndSet lets only the first caller close the handle.
            if (closed.compareAndSet(false, true)) Kernel32.INSTANCE.CloseHandle(handle)
        }
    }
}

/*
 * Checks SingleInstance's per-folder lock. The first acquireOrForward on a folder returns a
 * handle, and its serve callback receives the argument lists that later launches forward while
 * those launches get null back. An empty list is forwarded as --show, and release lets the folder
 * be acquired again.
 */
package com.veldario.vpn.desktop

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SingleInstanceTest {
    @Test
    fun secondLaunchHandsItsArgumentsToTheFirstAndGetsNoLock() {
        val dir = Files.createTempDirectory("instance").toFile()
        val first = assertNotNull(SingleInstance.acquireOrForward(dir, emptyList()))
        try {
            val received = LinkedBlockingQueue<List<String>>()
            // serve registers the callback, and received.put hands each forwarded list to the test
            // thread.
            first.serve { received.put(it) }

            assertNull(SingleInstance.acquireOrForward(dir, listOf("veldario://connect", "--background")))
            // poll waits up to five seconds; if nothing arrives it returns null and the equality
            // fails.
            assertEquals(listOf("veldario://connect", "--background"), received.poll(5, TimeUnit.SECONDS))

            // A bare re-launch asks the running instance to show itself.
            assertNull(SingleInstance.acquireOrForward(dir, emptyList()))
            assertEquals(listOf("--show"), received.poll(5, TimeUnit.SECONDS))
        } finally {
            first.release()
        }
        // Once released, the folder's lock can be taken again.
        SingleInstance.acquireOrForward(dir, emptyList())!!.release()
    }
}

/*
 * Checks CastStartOperationGate's rules: only one attempt is open at a time, a negative start
 * position becomes 0, a receiver attaches once and only to the current attempt id, a stale id is
 * refused, and onFinished runs and frees the gate even when the cleanup block throws.
 */
package media.obscured.android.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CastStartOperationGateTest {
    @Test
    fun oneAttemptAtATimeAndReleasedEvenWhenCleanupThrows() {
        val finished = mutableListOf<String>()
        val gate = CastStartOperationGate(createAttemptId = { "a1" }, onFinished = { finished += it })
        val op = gate.begin("m1", startingPositionMs = -5)!!
        assertEquals(0L, op.startingPositionMs)
        assertNull(gate.begin("m2"))
        assertEquals("receiver_selected", gate.attachReceiver("a1", "tv")!!.stage)
        assertNull(gate.attachReceiver("a1", "other"))
        assertFalse(gate.finish("stale"))
        runCatching { gate.finish("a1") { error("cleanup failed") } }
        assertEquals(listOf("a1"), finished)
        assertTrue(gate.begin("m2") != null)
    }
}

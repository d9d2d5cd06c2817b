/*
 * Checks that the game the loader booted answers a host action with its printed reply.
 */
package org.melmevik

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the game runs host actions after the loader started it`() {
        assertEquals("ticked 3\n", GameHost.act("tick 3"))
    }
}

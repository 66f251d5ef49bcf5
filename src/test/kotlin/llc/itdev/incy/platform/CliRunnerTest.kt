/*
 * Runs the command-line entry point against the real stores, checking its printed output for list,
 * import and ping and the exceptions it throws for bad imports.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.clearStores
import org.koin.core.context.stopKoin
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CliRunnerTest {
    @AfterTest
    fun tearDown() {
        // startKoin throws while a context is running, so a context left behind by CliRunner is
        // stopped here.
        stopKoin()
    }

    /**
     * Swaps System.out for an in-memory stream while CliRunner runs and restores it in finally, so
     * a throwing command still leaves the console intact.
     */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(out, true))
        try {
            CliRunner.run(arrayOf(*args))
        } finally {
            System.setOut(original)
        }
        return out.toString()
    }

    @Test
    fun `import then list shows the config, and a bad link fails`() {
        clearStores()
        assertTrue(CliRunner.requested(arrayOf("--list")))
        assertFalse(CliRunner.requested(arrayOf("incy://import?link=x")))
        assertEquals("No configs stored", run("--list").trim())
        assertTrue(run("--import", "vless://id@one.example:443#One").contains("One"))
        // Each listed row is the name, a tab, then scheme, host and port, with the user id that
        // came before the @ left out.
        assertTrue(run("--list").contains("One\tvless://one.example:443"))
        assertEquals("One: -1", run("--ping").trim())
        assertFailsWith<IllegalArgumentException> { run("--import", "not-a-link") }
        assertFailsWith<IllegalArgumentException> { run("--import") }
    }
}

/*
 * Runs WindowsAutostart against a fake Run registry value and a fake scheduled task. Autostart
 * goes through the task when the user can elevate (with a prompt) or, during reconcile, when
 * running as admin (without one). Otherwise it goes through the Run value, a quoted launcher
 * followed by --autostart. enable, disable and reconcile also clear a copy that would start the
 * app twice, and enable and disable remove the legacy task. isEnabled counts a matching task or
 * the legacy task.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WindowsAutostartTest {
    /**
     * With sticky set, delete leaves the value in place, which disable has to notice.
     */
    private class Value(var stored: String? = null, val sticky: Boolean = false) : RegistryValue {
        override fun read() = stored
        override fun write(value: String) { stored = value }
        override fun delete() { if (!sticky) stored = null }
    }

    /**
     * Records allowPrompt for every install, so a test can tell whether an elevation prompt was
     * allowed.
     */
    private class Task(var installed: String? = null, val elevate: Boolean = false) : ScheduledTask {
        val prompts = mutableListOf<Boolean>()
        override fun matches(launcher: String) = installed == launcher
        override fun canElevateUser() = elevate
        override fun install(launcher: String, allowPrompt: Boolean) { installed = launcher; prompts += allowPrompt }
        override fun remove() { installed = null }
    }

    private val exe = "C:\\App\\incy.exe"
    private val command = "\"$exe\" --autostart"
    /**
     * Shared by every WindowsAutostart a test builds: the third constructor lambda reads it and
     * the fourth clears it, so it models whether the legacy task exists.
     */
    private var legacy = true

    private fun autostart(value: Value, task: Task? = null, launcher: String? = exe, admin: Boolean = false) =
        WindowsAutostart(value, { launcher }, { legacy }, { legacy = false }, task, { admin })

    @Test
    fun `enable writes the Run value, or installs the task with a prompt when the user can elevate`() {
        val value = Value()
        autostart(value).enable()
        assertEquals(command, value.stored)
        assertFalse(legacy, "the old task is removed")

        val task = Task(elevate = true)
        val elevated = Value(command)
        // Because the user can elevate, the task is installed with a prompt and the existing Run
        // value is deleted.
        autostart(elevated, task).enable()
        assertEquals(exe, task.installed)
        assertEquals(listOf(true), task.prompts)
        assertNull(elevated.stored, "no second start through the Run value")

        val plain = Task()
        // A task for a user who cannot elevate is not installed.
        autostart(Value(), plain).enable()
        assertNull(plain.installed)
    }

    @Test
    fun `enable refuses a missing launcher, a quote in it, and a Run command over 260 characters`() {
        assertFailsWith<IllegalStateException> { autostart(Value(), launcher = null).enable() }
        assertFailsWith<IllegalArgumentException> { autostart(Value(), launcher = "C:\\A\"b\\incy.exe").enable() }
        // Worked numbers: the path is 3+250+9 = 262 characters. Quoted and followed by "
        // --autostart", it becomes a 276-character command, past the 260 limit.
        val long = "C:\\" + "a".repeat(250) + "\\incy.exe"
        assertFailsWith<IllegalArgumentException> { autostart(Value(), launcher = long).enable() }
        // The task has no such cap.
        val task = Task(elevate = true)
        autostart(Value(), task, long).enable()
        assertEquals(long, task.installed)
        assertTrue(autostart(Value(), task, long).isEnabled())
    }

    @Test
    fun `disable removes task, value and old task, and fails when Windows keeps the value`() {
        val task = Task(installed = exe)
        val value = Value(command)
        autostart(value, task).disable()
        assertNull(task.installed)
        assertNull(value.stored)
        assertFalse(legacy)
        assertFalse(autostart(value, task).isEnabled())
        // A Run value that survives delete makes disable throw IllegalStateException.
        assertFailsWith<IllegalStateException> { autostart(Value(command, sticky = true)).disable() }
    }

    @Test
    fun `reconcile re-asserts only a requested autostart and never prompts`() {
        val untouched = Value(command)
        val task = Task()
        autostart(untouched, task).reconcile(false)
        assertEquals(command, untouched.stored)
        assertNull(task.installed)

        val duplicate = Value(command)
        // A matching installed task makes reconcile delete the Run value.
        autostart(duplicate, Task(installed = exe)).reconcile(true)
        assertNull(duplicate.stored, "a matching task makes the Run value a duplicate")

        val admin = Task()
        // An admin with no task gets one installed with allowPrompt false.
        autostart(Value(command), admin, admin = true).reconcile(true)
        assertEquals(listOf(false), admin.prompts)

        val user = Value()
        // A user who is neither admin nor able to elevate gets the Run value written.
        autostart(user, Task()).reconcile(true)
        assertEquals(command, user.stored)
    }

    @Test
    fun `isEnabled counts the old task alone`() {
        // legacy is still true here, so the legacy task alone counts as enabled, even with an
        // empty Run value.
        assertTrue(autostart(Value()).isEnabled())
        legacy = false
        assertFalse(autostart(Value("\"D:\\other.exe\" --autostart")).isEnabled())
    }
}

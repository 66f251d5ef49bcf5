/*
 * Builds Task Scheduler XML for a user SID and launcher. It checks that matches accepts only that
 * exact task, that owner reads the SID back, and that create and the readers refuse unsafe input.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TaskSchedulerXmlTest {
    private val sid = "S-1-5-21-1004336348-1177238915-682003330-1001"
    /**
     * The path holds a space and an ampersand, so the round trip through matches and owner covers
     * XML escaping.
     */
    private val exe = "C:\\Program Files\\INCY & Co\\incy.exe"
    private val xml = TaskSchedulerXml.create(sid, exe)

    @Test
    fun `a created task matches its user and launcher and names its owner`() {
        assertTrue(TaskSchedulerXml.matches(xml, sid, exe))
        assertTrue(TaskSchedulerXml.matches(xml, sid, exe.uppercase()), "paths compare case-insensitively")
        assertEquals(sid, TaskSchedulerXml.owner(xml))
    }

    @Test
    fun `a changed field, another user or launcher, or an extra action does not match`() {
        assertFalse(TaskSchedulerXml.matches(xml, "S-1-5-21-1-2-3-1002", exe))
        assertFalse(TaskSchedulerXml.matches(xml, sid, "C:\\Other\\incy.exe"))
        // Each replace alters one setting of the created task. matches compares those settings as
        // well as the user and launcher, so any change gives false.
        assertFalse(TaskSchedulerXml.matches(xml.replace("IgnoreNew", "Parallel"), sid, exe))
        assertFalse(TaskSchedulerXml.matches(xml.replace("HighestAvailable", "LeastPrivilege"), sid, exe))
        assertFalse(TaskSchedulerXml.matches(xml.replace("<LogonTrigger><Enabled>true", "<LogonTrigger><Enabled>false"), sid, exe))
        // A second Exec action gives false even though the first one still names the launcher.
        val twoActions = xml.replace("</Exec>", "</Exec><Exec><Command>C:\\evil.exe</Command></Exec>")
        assertFalse(TaskSchedulerXml.matches(twoActions, sid, exe))
    }

    @Test
    fun `a DOCTYPE, a foreign root, a bad SID or a bad launcher is rejected`() {
        // A DOCTYPE declaring an entity makes matches throw instead of parsing the document.
        assertFailsWith<Exception> { TaskSchedulerXml.matches("<!DOCTYPE Task [<!ENTITY x \"y\">]>$xml", sid, exe) }
        assertFailsWith<IllegalArgumentException> { TaskSchedulerXml.owner("<Task/>") }
        // create refuses a SID carrying markup, a relative launcher and a launcher containing a
        // quote.
        assertFailsWith<IllegalArgumentException> { TaskSchedulerXml.create("S-1-5-21</UserId>", exe) }
        assertFailsWith<IllegalArgumentException> { TaskSchedulerXml.create(sid, "incy.exe") }
        assertFailsWith<IllegalArgumentException> { TaskSchedulerXml.create(sid, "C:\\a\"b\\incy.exe") }
    }
}

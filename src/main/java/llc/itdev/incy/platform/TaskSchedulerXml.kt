/*
 * Builds and checks Task Scheduler task definitions that start a launcher with --autostart when a
 * given user logs on. create writes the XML from a SID and an executable path, and the path's
 * directory becomes the working directory. owner and matches read such XML back through parse,
 * which accepts only a root Task element in the task namespace. matches needs exactly one element
 * under each of Principals, Actions and Triggers, and compares each field that create writes. It
 * compares paths case-insensitively and users through the sameUser callback.
 */
package llc.itdev.incy.platform

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal object TaskSchedulerXml {
    /**
     * Elements are matched by this namespace as well as by local name, so an unqualified Task root
     * fails parse and unqualified children are ignored.
     */
    private const val NS = "http://schemas.microsoft.com/windows/2004/02/mit/task"

    /**
     * Returns the text before the last backslash, or empty when there is none; for example,
     * C:\App\run.exe gives C:\App.
     */
    private fun directory(exe: String) = exe.substringBeforeLast('\\', "")

    fun create(sid: String, exe: String): String {
        LegacyStartupTask.validateSid(sid)
        // Control characters and double quotes are rejected. The path must have a backslash with
        // text before it, so WorkingDirectory is never empty.
        require(exe.all { it >= ' ' && it != '"' } && directory(exe).isNotEmpty()) {
            "Invalid launcher path"
        }
        return """
            <Task version="1.2" xmlns="$NS">
              <Triggers><LogonTrigger><Enabled>true</Enabled><UserId>$sid</UserId></LogonTrigger></Triggers>
              <Principals><Principal id="Author"><UserId>$sid</UserId><LogonType>InteractiveToken</LogonType><RunLevel>HighestAvailable</RunLevel></Principal></Principals>
              <Settings><MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy><DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries><StopIfGoingOnBatteries>false</StopIfGoingOnBatteries><Enabled>true</Enabled><ExecutionTimeLimit>PT0S</ExecutionTimeLimit></Settings>
              <Actions Context="Author"><Exec><Command>${escapeXml(exe)}</Command><Arguments>--autostart</Arguments><WorkingDirectory>${escapeXml(directory(exe))}</WorkingDirectory></Exec></Actions>
            </Task>
        """.trimIndent()
    }

    private fun parse(xml: String): Element {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // DTDs are refused, and external entities, DTDs and schemas are not fetched, so the
        // document is built only from the given string.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder()
            .parse(InputSource(StringReader(xml))).documentElement
            .also { require(it.localName == "Task" && it.namespaceURI == NS) { "Invalid Task Scheduler XML" } }
    }

    /**
     * Keeps only element children, skipping text nodes such as the indentation whitespace.
     */
    private fun elements(parent: Element) =
        (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }

    // Null when the child is missing or appears more than once.
    private fun one(parent: Element, name: String) =
        elements(parent).filter { it.localName == name && it.namespaceURI == NS }.singleOrNull()

    /**
     * A missing or repeated child reads as the empty string.
     */
    private fun text(parent: Element, name: String) = one(parent, name)?.textContent.orEmpty()

    fun owner(xml: String): String {
        val task = parse(xml)
        // Returns empty when any level is missing or repeated.
        return one(task, "Principals")?.let { one(it, "Principal") }?.let { text(it, "UserId") }.orEmpty()
    }

    /**
     * By default sameUser requires exact equality with sid; callers can pass a looser comparison.
     */
    fun matches(xml: String, sid: String, exe: String, sameUser: (String) -> Boolean = { it == sid }): Boolean {
        val task = parse(xml)
        val principals = one(task, "Principals") ?: return false
        // A second Principal, or any other element beside it, makes the task fail to match.
        val principal = elements(principals).singleOrNull() ?: return false
        val actions = one(task, "Actions") ?: return false
        val exec = elements(actions).singleOrNull() ?: return false
        val triggers = one(task, "Triggers") ?: return false
        val logon = elements(triggers).singleOrNull() ?: return false
        val settings = one(task, "Settings") ?: return false
        // The Enabled checks reject only the literal false, so an omitted Enabled element passes.
        // Command and WorkingDirectory ignore case, so c:\app\run.exe matches C:\App\run.exe.
        return principal.localName == "Principal" &&
            sameUser(text(principal, "UserId")) &&
            text(principal, "LogonType") == "InteractiveToken" &&
            text(principal, "RunLevel") == "HighestAvailable" &&
            actions.getAttribute("Context") == principal.getAttribute("id") &&
            exec.localName == "Exec" &&
            text(exec, "Command").equals(exe, ignoreCase = true) &&
            text(exec, "Arguments") == "--autostart" &&
            text(exec, "WorkingDirectory").equals(directory(exe), ignoreCase = true) &&
            logon.localName == "LogonTrigger" &&
            sameUser(text(logon, "UserId")) && text(logon, "Enabled") != "false" &&
            text(settings, "Enabled") != "false" &&
            text(settings, "MultipleInstancesPolicy") == "IgnoreNew" &&
            text(settings, "ExecutionTimeLimit") == "PT0S" &&
            text(settings, "DisallowStartIfOnBatteries") == "false" &&
            text(settings, "StopIfGoingOnBatteries") == "false"
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again.
     */
    private fun escapeXml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

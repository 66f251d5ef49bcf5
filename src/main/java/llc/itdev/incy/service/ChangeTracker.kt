package llc.itdev.incy.service

/** Remembers the last value it was given and tells when a new one differs. */
class ChangeTracker<T> {
    private var last: T? = null
    private var seen = false

    /** True when [value] differs from the previous one; the first value is not a change. */
    @Synchronized
    fun update(value: T): Boolean {
        val changed = seen && value != last
        last = value
        seen = true
        return changed
    }

    /** The current value when it differs from [initial] and was not reported already, else null. */
    @Synchronized
    fun detectChange(current: T?, initial: T?): T? {
        if (current == null || current == initial || (seen && current == last)) return null
        last = current
        seen = true
        return current
    }
}

package llc.itdev.incy.domain.model

/** How the server endpoint was resolved before connecting. */
enum class ProxyStatus {
    /** The host is dialled as given; no lookup ran. */
    AS_GIVEN,
    /** The lookup returned the address used before, or the first one of the allowed family. */
    RESOLVED,
    /** The lookup no longer returns the address used before, so another one is dialled. */
    CHANGED,
}

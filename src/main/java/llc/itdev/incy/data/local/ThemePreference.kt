/*
 * The theme setting's three fixed choices, one following the system.
 */
package llc.itdev.incy.data.local

enum class ThemePreference { SYSTEM, LIGHT, DARK }

package llc.itdev.incy.domain.model

/** The modifier key of keyboard shortcuts; AUTO follows the platform. */
enum class ShortcutStyle {
    AUTO,
    CTRL,
    CMD;

    fun forPlatform(isMac: Boolean): ShortcutStyle = if (this == AUTO) (if (isMac) CMD else CTRL) else this

    companion object {
        fun fromSetting(text: String?): ShortcutStyle = entries.firstOrNull { it.name.equals(text?.trim(), ignoreCase = true) } ?: AUTO
    }
}

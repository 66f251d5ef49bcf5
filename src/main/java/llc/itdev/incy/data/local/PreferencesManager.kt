/*
 * Keeps the app's settings in a Preferences DataStore, offering each one as a read-only flow and a
 * suspend setter. Each setter makes one transactional edit on context.dataStore, and each flow
 * maps that store's data stream, so collectors get a new value after every edit and a fixed
 * default when the key was never written. The display settings are read through one shared
 * snapshot, while the other settings map the stream directly. Several numbers are stored as
 * strings and parsed when read, falling back to a default or to null when the text won't parse.
 */
package llc.itdev.incy.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.platform.MacAutostart
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.WindowGeometry
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.service.TunnelService

class PreferencesManager(private val context: Context) {

    /**
     * The name strings are the stored identifiers: renaming one leaves values already saved under
     * the old name unread, and each name must always be written with the same value type.
     */
    private object PreferencesKeys {
        // User preferences
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val SYNC_ENABLED = booleanPreferencesKey("sync_enabled")
        /**
         * Holds a minute count as text; it is both the reminder value and, by being present and
         * non-empty, the "reminder enabled" flag.
         */
        val DEFAULT_REMINDER_TIME = stringPreferencesKey("default_reminder_time")
        /**
         * Holds a comma-joined list of minute counts, for example "5,10,30".
         */
        val REMINDER_MINUTES_BEFORE = stringPreferencesKey("reminder_minutes_before")
        val FIRST_LAUNCH = booleanPreferencesKey("first_launch")
        
        // Notification settings
        val SHOW_NOTIFICATIONS = booleanPreferencesKey("show_notifications")
        val NOTIFICATIONS_SOUND = booleanPreferencesKey("notifications_sound")
        val NOTIFICATIONS_SHOW_PREVIEW = booleanPreferencesKey("notifications_show_preview")
        
        // UI preferences
        val SHOW_COMPLETED_EVENTS = booleanPreferencesKey("show_completed_events")
        val COMPACT_DISPLAY = booleanPreferencesKey("compact_display")
        val DATE_FORMAT = stringPreferencesKey("date_format")
        val TIME_FORMAT = stringPreferencesKey("time_format")
        val WEEK_START_DAY = stringPreferencesKey("week_start_day")
        
        // Recently created
        val RECENTLY_CREATED = stringSetPreferencesKey("recently_created")
        
        // Last selected category
        val LAST_CATEGORY_ID = stringPreferencesKey("last_category_id")
        
        // Last used tab
        val LAST_TAB_INDEX = stringPreferencesKey("last_tab_index")

        // Snapshot values, one key each
        val BOOL_PREF = booleanPreferencesKey("bool_pref")
        val BOOL_PREF_F = booleanPreferencesKey("bool_pref_f")
        val BOOLEAN_PREFERENCE = booleanPreferencesKey("boolean_preference")
        val BOOLEAN_SETTING = booleanPreferencesKey("boolean_setting")
        val ENABLED = booleanPreferencesKey("enabled")
        val FIFTH_BOOLEAN_SETTING = booleanPreferencesKey("fifth_boolean_setting")
        val FIRST_BOOLEAN_SETTING = booleanPreferencesKey("first_boolean_setting")
        val FIRST_FLAG = booleanPreferencesKey("first_flag")
        val FLAG_ENABLED = booleanPreferencesKey("flag_enabled")
        val FLAG_PREFERENCE = booleanPreferencesKey("flag_preference")
        val FOURTH_BOOLEAN_SETTING = booleanPreferencesKey("fourth_boolean_setting")
        val IS_ENABLED = booleanPreferencesKey("is_enabled")
        val IS_ENABLED_I = booleanPreferencesKey("is_enabled_i")
        val IS_FLAG_SET = booleanPreferencesKey("is_flag_set")
        val IS_PRIMARY_ENABLED = booleanPreferencesKey("is_primary_enabled")
        val IS_QUATERNARY_ENABLED = booleanPreferencesKey("is_quaternary_enabled")
        val IS_QUINARY_ENABLED = booleanPreferencesKey("is_quinary_enabled")
        val IS_SECONDARY_ENABLED = booleanPreferencesKey("is_secondary_enabled")
        val IS_SWITCH_ON = booleanPreferencesKey("is_switch_on")
        val IS_TERTIARY_ENABLED = booleanPreferencesKey("is_tertiary_enabled")
        val IS_TOGGLE_ON = booleanPreferencesKey("is_toggle_on")
        val MAPPED_FLAG_ENABLED = booleanPreferencesKey("mapped_flag_enabled")
        val OPTION_ENABLED = booleanPreferencesKey("option_enabled")
        val SECOND_BOOL_PREF = booleanPreferencesKey("second_bool_pref")
        val SECOND_BOOLEAN_SETTING = booleanPreferencesKey("second_boolean_setting")
        val SECOND_FLAG = booleanPreferencesKey("second_flag")
        val SECOND_FLAG_PREFERENCE = booleanPreferencesKey("second_flag_preference")
        val SWITCH_ENABLED = booleanPreferencesKey("switch_enabled")
        val THIRD_BOOLEAN_SETTING = booleanPreferencesKey("third_boolean_setting")
        val THIRD_FLAG = booleanPreferencesKey("third_flag")
        val TOGGLE_ENABLED = booleanPreferencesKey("toggle_enabled")
        val COUNT = stringPreferencesKey("count")
        val GET_INT_SETTING = stringPreferencesKey("get_int_setting")
        val GET_INT_VALUE = stringPreferencesKey("get_int_value")
        val INT_PREF = stringPreferencesKey("int_pref")
        val INT_PREF_V = stringPreferencesKey("int_pref_v")
        val INT_PREFERENCE = stringPreferencesKey("int_preference")
        val INT_VALUE = stringPreferencesKey("int_value")
        val INT_SETTING = stringPreferencesKey("int_setting")
        val LONG_PREF_S = stringPreferencesKey("long_pref_s")
        val LONG_PREF_T = stringPreferencesKey("long_pref_t")
        val LONG_PREF_U = stringPreferencesKey("long_pref_u")
        val LONG_PREF_W = stringPreferencesKey("long_pref_w")
        val LONG_PREF_X = stringPreferencesKey("long_pref_x")
        val LONG_PREFERENCE = stringPreferencesKey("long_preference")
        val FIFTH_STRING_PREF = stringPreferencesKey("fifth_string_pref")
        val FIFTH_STRING_SETTING = stringPreferencesKey("fifth_string_setting")
        val FIRST_STRING_SETTING = stringPreferencesKey("first_string_setting")
        val FOURTH_STRING_PREF = stringPreferencesKey("fourth_string_pref")
        val FOURTH_STRING_SETTING = stringPreferencesKey("fourth_string_setting")
        val GET_STRING_SETTING = stringPreferencesKey("get_string_setting")
        val KEY = stringPreferencesKey("key")
        val LABEL = stringPreferencesKey("label")
        val NAME = stringPreferencesKey("name")
        val SECOND_STRING_PREF = stringPreferencesKey("second_string_pref")
        val SECOND_STRING_SETTING = stringPreferencesKey("second_string_setting")
        val SHORTCUT_STYLE = stringPreferencesKey("shortcut_style")
        val STRING_PREF = stringPreferencesKey("string_pref")
        val STRING_PREFERENCE = stringPreferencesKey("string_preference")
        val STRING_VALUE = stringPreferencesKey("string_value")
        val TEXT = stringPreferencesKey("text")
        val THIRD_STRING_PREF = stringPreferencesKey("third_string_pref")
        val THIRD_STRING_SETTING = stringPreferencesKey("third_string_setting")
        val VALUE = stringPreferencesKey("value")
        val CUSTOM_VALUE = stringPreferencesKey("custom_value")
        val DEFAULT_VALUE = stringPreferencesKey("default_value")
        val STRING_LIST = stringPreferencesKey("string_list")
        val LIST_PREFERENCE = stringPreferencesKey("list_preference")
        val STRING_MAP = stringSetPreferencesKey("string_map")

        // App settings
        val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val CLOSE_TO_TRAY = booleanPreferencesKey("close_to_tray")
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val SERVER_NAME = stringPreferencesKey("server_name")
        val PREFERRED_IP_TYPE = stringPreferencesKey("preferred_ip_type")
        val CAPTURE_SYSTEM_DNS = booleanPreferencesKey("capture_system_dns")
        val PING_ON_LAUNCH = booleanPreferencesKey("ping_on_launch")
        val DEEP_LINK_PENDING = booleanPreferencesKey("deep_link_pending")
        /** Main reads these two straight from the file by name, before the store exists. */
        val HIDE_DOCK_ICON_MAC = booleanPreferencesKey("hideDockIconMac")
        val HIDE_MENU_BAR_ICON_MAC = booleanPreferencesKey("hideMenuBarIconMac")
        val TRAY_LABELS_VISIBLE = booleanPreferencesKey("tray_labels_visible")
        val HIGH_CONTRAST = booleanPreferencesKey("high_contrast")
        val UI_SCALE = stringPreferencesKey("ui_scale")
        val COMPACT_LAYOUT = booleanPreferencesKey("compact_layout")
        val LAUNCH_AT_LOGIN = booleanPreferencesKey("launch_at_login")
        val PING_MODE = stringPreferencesKey("ping_mode")
        val PING_TIMEOUT_SECONDS = stringPreferencesKey("ping_timeout_seconds")
        val PROXY_MIRRORS = stringPreferencesKey("proxy_mirrors")
        val TUNNEL_MODE = stringPreferencesKey("tunnel_mode")
        val BYPASS_APPS = stringSetPreferencesKey("bypass_apps")
        val DYNAMIC_DNS = booleanPreferencesKey("dynamic_dns")
        val LAST_CONFIG_ID = stringPreferencesKey("last_config_id")
        /** "width,height,x,y" */
        val WINDOW_GEOMETRY = stringPreferencesKey("window_geometry")
        val PROXY_PORT = stringPreferencesKey("proxy_port")
        /** Comma-separated base URLs that geoip.dat and geosite.dat are downloaded from, tried in order. */
        val GEO_BASE_URLS = stringPreferencesKey("geo_base_urls")
    }

    // Snapshot of stored values that the single-value flows below are mapped from
    data class Preferences(
        val showCompletedEvents: Boolean,
        val compactDisplay: Boolean,
        val dateFormat: String,
        val timeFormat: String,
        val weekStartDay: String,
        val recentlyCreated: Set<String>,
        val lastCategoryId: String?,
        private val boolPref: Boolean,
        private val boolPrefF: Boolean,
        private val booleanPreference: Boolean,
        val booleanSetting: Boolean,
        val enabled: Boolean,
        private val fifthBooleanSetting: Boolean,
        private val firstBooleanSetting: Boolean,
        private val firstFlag: Boolean,
        private val flagEnabled: Boolean,
        private val flagPreference: Boolean,
        private val fourthBooleanSetting: Boolean,
        private val isEnabled: Boolean,
        val isEnabledI: Boolean,
        private val isFlagSet: Boolean,
        val isPrimaryEnabled: Boolean,
        val isQuaternaryEnabled: Boolean,
        val isQuinaryEnabled: Boolean,
        val isSecondaryEnabled: Boolean,
        private val isSwitchOn: Boolean,
        val isTertiaryEnabled: Boolean,
        private val isToggleOn: Boolean,
        private val mappedFlagEnabled: Boolean,
        private val optionEnabled: Boolean,
        private val secondBoolPref: Boolean,
        private val secondBooleanSetting: Boolean,
        private val secondFlag: Boolean,
        private val secondFlagPreference: Boolean,
        private val switchEnabled: Boolean,
        private val thirdBooleanSetting: Boolean,
        private val thirdFlag: Boolean,
        private val toggleEnabled: Boolean,
        val count: Int,
        private val getIntSetting: Int,
        private val getIntValue: Int,
        private val intPref: Int,
        private val intPrefV: Int,
        private val intPreference: Int,
        private val intValue: Int,
        @get:JvmName("intSettingOrNull") val intSetting: Int?,
        private val longPrefS: Long,
        private val longPrefT: Long,
        private val longPrefU: Long,
        private val longPrefW: Long,
        private val longPrefX: Long,
        private val longPreference: Long?,
        private val fifthStringPref: String,
        val fifthStringSetting: String,
        val firstStringSetting: String,
        private val fourthStringPref: String,
        val fourthStringSetting: String,
        private val getStringSetting: String,
        val key: String,
        val label: String,
        val name: String,
        private val secondStringPref: String,
        val secondStringSetting: String,
        private val shortcutStyleSetting: String,
        private val stringPref: String,
        private val stringPreference: String,
        private val stringValue: String,
        val text: String,
        private val thirdStringPref: String,
        val thirdStringSetting: String,
        val value: String,
        private val customValue: String?,
        private val defaultValue: String?,
        private val stringList: List<String>,
        private val listPreference: List<String>,
        private val stringMap: Map<String, String>,
        private val savedGeometry: WindowGeometry?,
        private val hideDockIcon: Boolean,
        private val hideMenuBarIcon: Boolean,
    ) {
        fun boolPref(): Boolean = boolPref
        fun boolPrefF(): Boolean = boolPrefF
        fun booleanPreference(): Boolean = booleanPreference
        fun fifthBooleanSetting(): Boolean = fifthBooleanSetting
        fun firstBooleanSetting(): Boolean = firstBooleanSetting
        fun firstFlag(): Boolean = firstFlag
        fun flagEnabled(): Boolean = flagEnabled
        fun flagPreference(): Boolean = flagPreference
        fun fourthBooleanSetting(): Boolean = fourthBooleanSetting
        fun isEnabled(): Boolean = isEnabled
        fun isFlagSet(): Boolean = isFlagSet
        fun isSwitchOn(): Boolean = isSwitchOn
        fun isToggleOn(): Boolean = isToggleOn
        fun mappedFlagEnabled(): Boolean = mappedFlagEnabled
        fun optionEnabled(): Boolean = optionEnabled
        fun secondBoolPref(): Boolean = secondBoolPref
        fun secondBooleanSetting(): Boolean = secondBooleanSetting
        fun secondFlag(): Boolean = secondFlag
        fun secondFlagPreference(): Boolean = secondFlagPreference
        fun switchEnabled(): Boolean = switchEnabled
        fun thirdBooleanSetting(): Boolean = thirdBooleanSetting
        fun thirdFlag(): Boolean = thirdFlag
        fun toggleEnabled(): Boolean = toggleEnabled
        fun getIntSetting(): Int = getIntSetting
        fun getIntValue(): Int = getIntValue
        fun intPref(): Int = intPref
        fun intPrefV(): Int = intPrefV
        fun intPreference(): Int = intPreference
        fun intValue(): Int = intValue
        fun longPrefS(): Long = longPrefS
        fun longPrefT(): Long = longPrefT
        fun longPrefU(): Long = longPrefU
        fun longPrefW(): Long = longPrefW
        fun longPrefX(): Long = longPrefX
        fun longPreference(): Long? = longPreference
        fun fifthStringPref(): String = fifthStringPref
        fun fourthStringPref(): String = fourthStringPref
        fun getStringSetting(): String = getStringSetting
        fun secondStringPref(): String = secondStringPref
        fun shortcutStyleSetting(): String = shortcutStyleSetting
        fun stringPref(): String = stringPref
        fun stringPreference(): String = stringPreference
        fun stringValue(): String = stringValue
        fun thirdStringPref(): String = thirdStringPref
        fun customValue(): String? = customValue
        fun defaultValue(): String? = defaultValue
        fun stringList(): List<String> = stringList
        fun listPreference(): List<String> = listPreference
        fun stringMap(): Map<String, String> = stringMap
        fun savedGeometry(): WindowGeometry? = savedGeometry
        fun hideDockIcon(): Boolean = hideDockIcon
        fun hideMenuBarIcon(): Boolean = hideMenuBarIcon
    }

    /**
     * Defaults apply per field, so a missing date format reads as "yyyy-MM-dd" while other stored
     * fields still come through. Each snapshot holds every field, so a change to any key, even the
     * theme, emits a new snapshot and every flow derived from it re-emits its field.
     */
    private val preferencesFlow: Flow<Preferences> = context.dataStore.data.map {
        Preferences(
            showCompletedEvents = it[PreferencesKeys.SHOW_COMPLETED_EVENTS] ?: true,
            compactDisplay = it[PreferencesKeys.COMPACT_DISPLAY] ?: false,
            dateFormat = it[PreferencesKeys.DATE_FORMAT] ?: "yyyy-MM-dd",
            timeFormat = it[PreferencesKeys.TIME_FORMAT] ?: "HH:mm",
            weekStartDay = it[PreferencesKeys.WEEK_START_DAY] ?: "MONDAY",
            recentlyCreated = it[PreferencesKeys.RECENTLY_CREATED] ?: emptySet(),
            lastCategoryId = it[PreferencesKeys.LAST_CATEGORY_ID],
            boolPref = it[PreferencesKeys.BOOL_PREF] ?: false,
            boolPrefF = it[PreferencesKeys.BOOL_PREF_F] ?: false,
            booleanPreference = it[PreferencesKeys.BOOLEAN_PREFERENCE] ?: false,
            booleanSetting = it[PreferencesKeys.BOOLEAN_SETTING] ?: false,
            enabled = it[PreferencesKeys.ENABLED] ?: false,
            fifthBooleanSetting = it[PreferencesKeys.FIFTH_BOOLEAN_SETTING] ?: false,
            firstBooleanSetting = it[PreferencesKeys.FIRST_BOOLEAN_SETTING] ?: false,
            firstFlag = it[PreferencesKeys.FIRST_FLAG] ?: false,
            flagEnabled = it[PreferencesKeys.FLAG_ENABLED] ?: false,
            flagPreference = it[PreferencesKeys.FLAG_PREFERENCE] ?: false,
            fourthBooleanSetting = it[PreferencesKeys.FOURTH_BOOLEAN_SETTING] ?: false,
            isEnabled = it[PreferencesKeys.IS_ENABLED] ?: false,
            isEnabledI = it[PreferencesKeys.IS_ENABLED_I] ?: false,
            isFlagSet = it[PreferencesKeys.IS_FLAG_SET] ?: false,
            isPrimaryEnabled = it[PreferencesKeys.IS_PRIMARY_ENABLED] ?: false,
            isQuaternaryEnabled = it[PreferencesKeys.IS_QUATERNARY_ENABLED] ?: false,
            isQuinaryEnabled = it[PreferencesKeys.IS_QUINARY_ENABLED] ?: false,
            isSecondaryEnabled = it[PreferencesKeys.IS_SECONDARY_ENABLED] ?: false,
            isSwitchOn = it[PreferencesKeys.IS_SWITCH_ON] ?: false,
            isTertiaryEnabled = it[PreferencesKeys.IS_TERTIARY_ENABLED] ?: false,
            isToggleOn = it[PreferencesKeys.IS_TOGGLE_ON] ?: false,
            mappedFlagEnabled = it[PreferencesKeys.MAPPED_FLAG_ENABLED] ?: false,
            optionEnabled = it[PreferencesKeys.OPTION_ENABLED] ?: false,
            secondBoolPref = it[PreferencesKeys.SECOND_BOOL_PREF] ?: false,
            secondBooleanSetting = it[PreferencesKeys.SECOND_BOOLEAN_SETTING] ?: false,
            secondFlag = it[PreferencesKeys.SECOND_FLAG] ?: false,
            secondFlagPreference = it[PreferencesKeys.SECOND_FLAG_PREFERENCE] ?: false,
            switchEnabled = it[PreferencesKeys.SWITCH_ENABLED] ?: false,
            thirdBooleanSetting = it[PreferencesKeys.THIRD_BOOLEAN_SETTING] ?: false,
            thirdFlag = it[PreferencesKeys.THIRD_FLAG] ?: false,
            toggleEnabled = it[PreferencesKeys.TOGGLE_ENABLED] ?: false,
            count = it[PreferencesKeys.COUNT]?.toIntOrNull() ?: 0,
            getIntSetting = it[PreferencesKeys.GET_INT_SETTING]?.toIntOrNull() ?: 0,
            getIntValue = it[PreferencesKeys.GET_INT_VALUE]?.toIntOrNull() ?: 0,
            intPref = it[PreferencesKeys.INT_PREF]?.toIntOrNull() ?: 0,
            intPrefV = it[PreferencesKeys.INT_PREF_V]?.toIntOrNull() ?: 0,
            intPreference = it[PreferencesKeys.INT_PREFERENCE]?.toIntOrNull() ?: 0,
            intValue = it[PreferencesKeys.INT_VALUE]?.toIntOrNull() ?: 0,
            intSetting = it[PreferencesKeys.INT_SETTING]?.toIntOrNull(),
            longPrefS = it[PreferencesKeys.LONG_PREF_S]?.toLongOrNull() ?: 0L,
            longPrefT = it[PreferencesKeys.LONG_PREF_T]?.toLongOrNull() ?: 0L,
            longPrefU = it[PreferencesKeys.LONG_PREF_U]?.toLongOrNull() ?: 0L,
            longPrefW = it[PreferencesKeys.LONG_PREF_W]?.toLongOrNull() ?: 0L,
            longPrefX = it[PreferencesKeys.LONG_PREF_X]?.toLongOrNull() ?: 0L,
            longPreference = it[PreferencesKeys.LONG_PREFERENCE]?.toLongOrNull(),
            fifthStringPref = it[PreferencesKeys.FIFTH_STRING_PREF] ?: "",
            fifthStringSetting = it[PreferencesKeys.FIFTH_STRING_SETTING] ?: "",
            firstStringSetting = it[PreferencesKeys.FIRST_STRING_SETTING] ?: "",
            fourthStringPref = it[PreferencesKeys.FOURTH_STRING_PREF] ?: "",
            fourthStringSetting = it[PreferencesKeys.FOURTH_STRING_SETTING] ?: "",
            getStringSetting = it[PreferencesKeys.GET_STRING_SETTING] ?: "",
            key = it[PreferencesKeys.KEY] ?: "",
            label = it[PreferencesKeys.LABEL] ?: "",
            name = it[PreferencesKeys.NAME] ?: "",
            secondStringPref = it[PreferencesKeys.SECOND_STRING_PREF] ?: "",
            secondStringSetting = it[PreferencesKeys.SECOND_STRING_SETTING] ?: "",
            shortcutStyleSetting = it[PreferencesKeys.SHORTCUT_STYLE] ?: "",
            stringPref = it[PreferencesKeys.STRING_PREF] ?: "",
            stringPreference = it[PreferencesKeys.STRING_PREFERENCE] ?: "",
            stringValue = it[PreferencesKeys.STRING_VALUE] ?: "",
            text = it[PreferencesKeys.TEXT] ?: "",
            thirdStringPref = it[PreferencesKeys.THIRD_STRING_PREF] ?: "",
            thirdStringSetting = it[PreferencesKeys.THIRD_STRING_SETTING] ?: "",
            value = it[PreferencesKeys.VALUE] ?: "",
            customValue = it[PreferencesKeys.CUSTOM_VALUE],
            defaultValue = it[PreferencesKeys.DEFAULT_VALUE],
            stringList = it[PreferencesKeys.STRING_LIST]?.split(",")?.filter { s -> s.isNotEmpty() } ?: emptyList(),
            listPreference = it[PreferencesKeys.LIST_PREFERENCE]?.split(",")?.filter { s -> s.isNotEmpty() } ?: emptyList(),
            stringMap = it[PreferencesKeys.STRING_MAP]?.associate { e -> e.substringBefore("=") to e.substringAfter("=", "") } ?: emptyMap(),
            savedGeometry = it[PreferencesKeys.WINDOW_GEOMETRY]?.split(",")?.mapNotNull { part -> part.toFloatOrNull() }
                ?.takeIf { parts -> parts.size == 4 }?.let { (w, h, x, y) -> WindowGeometry(w, h, x, y) },
            hideDockIcon = it[PreferencesKeys.HIDE_DOCK_ICON_MAC] ?: false,
            hideMenuBarIcon = it[PreferencesKeys.HIDE_MENU_BAR_ICON_MAC] ?: false,
        )
    }

    // Theme preference
    val themePreferenceFlow: Flow<ThemePreference> = context.dataStore.data.map {
        // The theme is stored as an enum constant's name; an unset key becomes the SYSTEM name
        // before parsing.
        val themeValue = it[PreferencesKeys.THEME_MODE] ?: ThemePreference.SYSTEM.name
        // valueOf throws IllegalArgumentException for text that matches no constant; catching it
        // maps such text to SYSTEM instead of ending the flow with an error.
        try {
            ThemePreference.valueOf(themeValue)
        } catch (e: IllegalArgumentException) {
            ThemePreference.SYSTEM
        }
    }

    suspend fun setThemePreference(preference: ThemePreference) {
        context.dataStore.edit {
            it[PreferencesKeys.THEME_MODE] = preference.name
        }
    }

    // Sync preference
    val syncEnabledFlow: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.SYNC_ENABLED] ?: false
    }

    suspend fun setSyncEnabled(enabled: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.SYNC_ENABLED] = enabled
        }
    }

    // Default reminder time (in minutes before event)
    val defaultReminderEnabledFlow = context.dataStore.data.map {
        try {
            val reminderTimeStr = it[PreferencesKeys.DEFAULT_REMINDER_TIME]
            // Only checks that some non-empty text is stored, not that it parses, so "abc" reads
            // as enabled here while defaultReminderTimeFlow gives 10 for it.
            reminderTimeStr != null && reminderTimeStr.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    val defaultReminderTimeFlow = context.dataStore.data.map {
        try {
            val reminderTimeStr = it[PreferencesKeys.DEFAULT_REMINDER_TIME]
            // toInt throws on non-numeric text; the catch below turns that into 10 as well, so
            // unset and malformed values both read as 10.
            reminderTimeStr?.toInt() ?: 10 // Default to 10 minutes
        } catch (e: Exception) {
            10 // Default to 10 minutes on error
        }
    }

    /**
     * Any Int's text is non-empty, so this also turns defaultReminderEnabledFlow true; writing 0
     * stores "0", which reads back as enabled with 0 minutes.
     */
    suspend fun setDefaultReminderTime(minutes: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.DEFAULT_REMINDER_TIME] = minutes.toString()
        }
    }

    // Available reminder times
    val reminderTimesFlow = context.dataStore.data.map {
        try {
            // "5,,x,30" splits to ["5","","x","30"]; the empty piece is filtered out and
            // toIntOrNull skips "x", giving [5, 30]. An unset key gives an empty list.
            it[PreferencesKeys.REMINDER_MINUTES_BEFORE]?.split(",")
                ?.filter { it.isNotEmpty() }
                ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun setReminderTimes(minutes: List<Int>) {
        context.dataStore.edit {
            // Order and duplicates are kept as given: [30, 5, 5] is stored as "30,5,5" and reads
            // back the same.
            it[PreferencesKeys.REMINDER_MINUTES_BEFORE] = minutes.joinToString(",")
        }
    }

    // First launch flag
    val firstLaunchFlow: Flow<Boolean> = context.dataStore.data.map {
        // Reads true until setFirstLaunch(false) has been written.
        it[PreferencesKeys.FIRST_LAUNCH] ?: true
    }

    suspend fun setFirstLaunch(isFirstLaunch: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.FIRST_LAUNCH] = isFirstLaunch
        }
    }

    // Notification settings
    val showNotificationsFlow: Flow<Boolean> = context.dataStore.data.map {
        // Each notification toggle reads true when it has never been written.
        it[PreferencesKeys.SHOW_NOTIFICATIONS] ?: true
    }
    
    suspend fun setShowNotifications(show: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.SHOW_NOTIFICATIONS] = show
        }
    }
    
    val notificationsSoundFlow: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.NOTIFICATIONS_SOUND] ?: true
    }
    
    suspend fun setNotificationsSound(enabled: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.NOTIFICATIONS_SOUND] = enabled
        }
    }
    
    val notificationsShowPreviewFlow: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.NOTIFICATIONS_SHOW_PREVIEW] ?: true
    }
    
    suspend fun setNotificationsShowPreview(enabled: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.NOTIFICATIONS_SHOW_PREVIEW] = enabled
        }
    }
    
    // UI settings
    val showCompletedEventsFlow: Flow<Boolean> = preferencesFlow.map {
        it.showCompletedEvents
    }
    
    suspend fun setShowCompletedEvents(show: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.SHOW_COMPLETED_EVENTS] = show
        }
    }
    
    val compactDisplayFlow: Flow<Boolean> = preferencesFlow.map {
        it.compactDisplay
    }
    
    suspend fun setCompactDisplay(compact: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.COMPACT_DISPLAY] = compact
        }
    }
    
    /**
     * Format strings are stored as given, without any check, so collectors receive whatever
     * setDateFormat last wrote.
     */
    val dateFormatFlow: Flow<String> = preferencesFlow.map {
        it.dateFormat
    }
    
    suspend fun setDateFormat(format: String) {
        context.dataStore.edit {
            it[PreferencesKeys.DATE_FORMAT] = format
        }
    }
    
    val timeFormatFlow: Flow<String> = preferencesFlow.map {
        it.timeFormat
    }
    
    suspend fun setTimeFormat(format: String) {
        context.dataStore.edit {
            it[PreferencesKeys.TIME_FORMAT] = format
        }
    }
    
    val weekStartDayFlow: Flow<String> = preferencesFlow.map {
        it.weekStartDay
    }
    
    /**
     * The day is free text; it reads back as "MONDAY" until something is written.
     */
    suspend fun setWeekStartDay(day: String) {
        context.dataStore.edit {
            it[PreferencesKeys.WEEK_START_DAY] = day
        }
    }
    
    // Recently created
    val recentlyCreatedFlow = preferencesFlow.map {
        it.recentlyCreated
    }
    
    suspend fun addToRecentlyCreated(item: String) {
        context.dataStore.edit {
            // Reading and writing inside one edit means two concurrent additions can't overwrite
            // each other.
            val current = it[PreferencesKeys.RECENTLY_CREATED] ?: emptySet()
            // Set semantics drop duplicates, so adding "a" twice keeps one entry; nothing here
            // removes old entries.
            it[PreferencesKeys.RECENTLY_CREATED] = current + item
        }
    }
    
    suspend fun clearRecentlyCreated() {
        context.dataStore.edit {
            // Stores an empty set instead of removing the key; either way preferencesFlow reads it
            // as empty.
            it[PreferencesKeys.RECENTLY_CREATED] = mutableSetOf()
        }
    }
    
    // Last category
    val lastCategoryFlow = preferencesFlow.map {
        it.lastCategoryId
    }
    
    suspend fun setLastCategoryId(categoryId: String?) {
        context.dataStore.edit {
            // A null id removes the key so lastCategoryFlow emits null again; DataStore keys can't
            // hold a null value.
            if (categoryId != null) {
                it[PreferencesKeys.LAST_CATEGORY_ID] = categoryId
            } else {
                it.remove(PreferencesKeys.LAST_CATEGORY_ID)
            }
        }
    }
    
    // Last tab
    val lastTabIndexFlow = context.dataStore.data.map {
        // Gives null both when unset and when the stored text isn't an integer, leaving the choice
        // of fallback tab to the collector.
        it[PreferencesKeys.LAST_TAB_INDEX]?.toIntOrNull()
    }
    
    suspend fun setLastTabIndex(index: Int) {
        context.dataStore.edit {
            // Stored as text, so reads parse it back through toIntOrNull.
            it[PreferencesKeys.LAST_TAB_INDEX] = index.toString()
        }
    }
    
    // All app preferences at once
    val allPreferencesFlow = context.dataStore.data

    /** The current snapshot, read synchronously (Main reads it inside remember). */
    fun settings(): Preferences = runBlocking(Dispatchers.IO) { preferencesFlow.first() }

    // Connection
    fun autoConnectFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.AUTO_CONNECT] ?: false }

    suspend fun setAutoConnect(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.AUTO_CONNECT] = enabled }
    }

    /** Stays "default" until a server is selected; the window icon follows it. */
    fun serverNameFlow(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.SERVER_NAME] ?: "default" }

    suspend fun setServerName(name: String) {
        context.dataStore.edit { it[PreferencesKeys.SERVER_NAME] = name }
    }

    fun lastConfigIdFlow(): Flow<String?> = context.dataStore.data.map { it[PreferencesKeys.LAST_CONFIG_ID] }

    suspend fun setLastConfigId(id: String) {
        context.dataStore.edit { it[PreferencesKeys.LAST_CONFIG_ID] = id }
    }

    /** "auto", "ipv4" or "ipv6": the address families a connection may use. */
    fun preferredIpTypeFlow(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.PREFERRED_IP_TYPE] ?: "auto" }

    suspend fun setPreferredIpType(type: String) {
        context.dataStore.edit { it[PreferencesKeys.PREFERRED_IP_TYPE] = type }
    }

    fun captureSystemDnsFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.CAPTURE_SYSTEM_DNS] ?: false }

    suspend fun setCaptureSystemDns(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.CAPTURE_SYSTEM_DNS] = enabled }
    }

    fun tunnelModeFlow(): Flow<TunnelMode> = context.dataStore.data.map {
        TunnelMode.entries.firstOrNull { mode -> mode.name == it[PreferencesKeys.TUNNEL_MODE] } ?: TunnelMode.PROXY
    }

    suspend fun setTunnelMode(mode: TunnelMode) {
        context.dataStore.edit { it[PreferencesKeys.TUNNEL_MODE] = mode.name }
    }

    /** Process names whose traffic bypasses the tunnel. */
    fun bypassAppsFlow(): Flow<Set<String>> = context.dataStore.data.map { it[PreferencesKeys.BYPASS_APPS] ?: emptySet() }

    suspend fun setBypassApps(apps: Set<String>) {
        context.dataStore.edit { it[PreferencesKeys.BYPASS_APPS] = apps }
    }

    fun dynamicDnsFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.DYNAMIC_DNS] ?: false }

    suspend fun setDynamicDns(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.DYNAMIC_DNS] = enabled }
    }

    /** The local proxy inbound's port, as text. */
    fun proxyPortFlow(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.PROXY_PORT]?.toIntOrNull() ?: TunnelService.DEFAULT_PORT }

    suspend fun setProxyPort(port: Int) {
        context.dataStore.edit { it[PreferencesKeys.PROXY_PORT] = port.toString() }
    }

    fun geoBaseUrlsFlow(): Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.GEO_BASE_URLS] ?: "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download"
    }

    suspend fun setGeoBaseUrls(urls: String) {
        context.dataStore.edit { it[PreferencesKeys.GEO_BASE_URLS] = urls }
    }

    // Latency tests
    fun isPingOnLaunchEnabled(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.PING_ON_LAUNCH] ?: false }

    suspend fun setPingOnLaunch(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.PING_ON_LAUNCH] = enabled }
    }

    /** "tcp", "proxy_get", "proxy_head" or "incy". */
    fun pingModeFlow(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.PING_MODE] ?: "tcp" }

    suspend fun setPingMode(mode: String) {
        context.dataStore.edit { it[PreferencesKeys.PING_MODE] = mode }
    }

    fun pingTimeoutSecondsFlow(): Flow<Int> = context.dataStore.data.map {
        it[PreferencesKeys.PING_TIMEOUT_SECONDS]?.toIntOrNull() ?: 5
    }

    suspend fun setPingTimeoutSeconds(seconds: Int) {
        context.dataStore.edit { it[PreferencesKeys.PING_TIMEOUT_SECONDS] = seconds.toString() }
    }

    /** Comma-separated URLs that the proxy ping modes request; the first one is used. */
    fun proxyMirrorsFlow(): Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.PROXY_MIRRORS] ?: "https://www.gstatic.com/generate_204"
    }

    suspend fun setProxyMirrors(mirrors: String) {
        context.dataStore.edit { it[PreferencesKeys.PROXY_MIRRORS] = mirrors }
    }

    // Deep links
    fun deepLinkPendingFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.DEEP_LINK_PENDING] ?: false }

    suspend fun setDeepLinkPending(pending: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.DEEP_LINK_PENDING] = pending }
    }

    // Window and look
    /** Closing the window hides it to the tray until this is turned off. */
    fun closeToTrayFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.CLOSE_TO_TRAY] ?: true }

    suspend fun setCloseToTray(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.CLOSE_TO_TRAY] = enabled }
    }

    fun onboardingCompletedFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.ONBOARDING_COMPLETED] ?: false }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.ONBOARDING_COMPLETED] = completed }
    }

    fun hideDockIconMacFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.HIDE_DOCK_ICON_MAC] ?: false }

    suspend fun setHideDockIconMac(hidden: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.HIDE_DOCK_ICON_MAC] = hidden }
    }

    fun hideMenuBarIconMacFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.HIDE_MENU_BAR_ICON_MAC] ?: false }

    suspend fun setHideMenuBarIconMac(hidden: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.HIDE_MENU_BAR_ICON_MAC] = hidden }
    }

    fun trayLabelsVisibleFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.TRAY_LABELS_VISIBLE] ?: true }

    suspend fun setTrayLabelsVisible(visible: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.TRAY_LABELS_VISIBLE] = visible }
    }

    fun highContrastFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.HIGH_CONTRAST] ?: false }

    suspend fun setHighContrast(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.HIGH_CONTRAST] = enabled }
    }

    /** A percentage; 100 is the platform's own size. */
    fun uiScaleFlow(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.UI_SCALE]?.toIntOrNull() ?: 100 }

    suspend fun setUiScale(percent: Int) {
        context.dataStore.edit { it[PreferencesKeys.UI_SCALE] = percent.toString() }
    }

    fun compactLayoutFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.COMPACT_LAYOUT] ?: false }

    suspend fun setCompactLayout(compact: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.COMPACT_LAYOUT] = compact }
    }

    /** The shortcut modifier's name (CTRL or CMD), the automatic style resolved for this OS. */
    fun shortcutStyleFlow(): Flow<String> = StringPrefFlow(preferencesFlow)

    suspend fun setShortcutStyle(style: String) {
        context.dataStore.edit { it[PreferencesKeys.SHORTCUT_STYLE] = style }
    }

    /** Not suspending: the window calls it from dispose and exit handlers. */
    fun saveGeometry(geometry: WindowGeometry) {
        runBlocking(Dispatchers.IO) {
            context.dataStore.edit {
                it[PreferencesKeys.WINDOW_GEOMETRY] = "${geometry.width},${geometry.height},${geometry.x},${geometry.y}"
            }
        }
    }

    // Launch at login
    fun launchAtLoginFlow(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.LAUNCH_AT_LOGIN] ?: false }

    suspend fun setLaunchAtLogin(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.LAUNCH_AT_LOGIN] = enabled }
    }

    /** Brings the OS launch-at-login registration in line with the stored setting; Linux has none. */
    suspend fun repairStartup() {
        val requested = launchAtLoginFlow().first()
        when {
            Platform.isWindows() -> WindowsAutostartManager.migrateLegacyEntry(requested)
            Platform.isMac() -> if (MacAutostart.isEnabled() != requested) {
                if (requested) MacAutostart.enable() else MacAutostart.disable()
            }
        }
    }
}

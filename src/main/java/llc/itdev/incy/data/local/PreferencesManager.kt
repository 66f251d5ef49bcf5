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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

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
    }

    // Snapshot of stored values that the single-value flows below are mapped from
    data class Preferences(
        val showCompletedEvents: Boolean,
        val compactDisplay: Boolean,
        val dateFormat: String,
        val timeFormat: String,
        val weekStartDay: String,
        val recentlyCreated: Set<String>,
        val lastCategoryId: String?
    )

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
            lastCategoryId = it[PreferencesKeys.LAST_CATEGORY_ID]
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
            it[PreferencesKeys.REMINDER_MINUTES_BEFORE]?.toString()?.split(",")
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
}

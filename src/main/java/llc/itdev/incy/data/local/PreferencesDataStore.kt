/*
 * The process-wide settings store: one DataStore over preferences.json in GeoAssets.configDir. The
 * file is a flat JSON object; booleans and strings keep their JSON types, string sets are arrays,
 * and numbers are kept as text (PreferencesManager parses them when read). An unreadable file reads
 * as empty settings instead of failing.
 */
package llc.itdev.incy.data.local

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.platform.GeoAssets
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Booleans, strings and string sets survive a write and read unchanged; any other preference type
 * is written as its text and reads back as a string key.
 */
internal object JsonPreferencesSerializer : Serializer<Preferences> {
    override val defaultValue: Preferences = emptyPreferences()

    /**
     * The whole file is read into memory and decoded as UTF-8 before parsing.
     */
    override suspend fun readFrom(input: InputStream): Preferences {
        val text = input.readBytes().decodeToString()
        // A blank or freshly created empty file reads as empty settings, not as corruption.
        if (text.isBlank()) return emptyPreferences()
        // A JSON array or bare value at the root also fails here, because jsonObject needs an
        // object.
        val root = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            // Throwing CorruptionException lets the ReplaceFileCorruptionHandler below swap the
            // file for empty preferences.
            throw CorruptionException("preferences.json is not a JSON object", e)
        }
        val prefs = mutablePreferencesOf()
        root.forEach { (name, value) ->
            when {
                // Elements are stored by their content, so [1, "1", true] becomes the set {"1",
                // "true"}, and duplicates collapse.
                value is JsonArray -> prefs[stringSetPreferencesKey(name)] = value.map { it.jsonPrimitive.content }.toSet()
                // Only bare true or false become booleans; the quoted text "true" fails isString
                // and falls through to a string key.
                value is JsonPrimitive && !value.isString && value.booleanOrNull != null ->
                    prefs[booleanPreferencesKey(name)] = value.booleanOrNull!!
                // A JSON null matches no branch, so that key is dropped, and so is a nested
                // object.
                value is JsonPrimitive && value !is kotlinx.serialization.json.JsonNull ->
                    prefs[stringPreferencesKey(name)] = value.content
            }
        }
        return prefs
    }

    override suspend fun writeTo(t: Preferences, output: OutputStream) {
        // Keys are sorted by name, so the file's order stays the same from one write to the next.
        val entries = t.asMap().entries.sortedBy { it.key.name }.associate { (key, value) ->
            key.name to when (value) {
                is Boolean -> JsonPrimitive(value)
                is Set<*> -> JsonArray(value.map { JsonPrimitive(it.toString()) })
                else -> JsonPrimitive(value.toString())
            }
        }
        // Each write replaces the whole file with the full pretty-printed object.
        output.write(Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), JsonObject(entries)).toByteArray())
    }
}

/**
 * Built lazily, so GeoAssets.configDir is read on first use of dataStore.
 */
private val preferencesStore: DataStore<Preferences> by lazy {
    DataStoreFactory.create(
        serializer = JsonPreferencesSerializer,
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        produceFile = { File(GeoAssets.configDir, "preferences.json") },
    )
}

/** Every Context shares the one store, so two managers never open the file twice. */
val Context.dataStore: DataStore<Preferences>
    get() = preferencesStore

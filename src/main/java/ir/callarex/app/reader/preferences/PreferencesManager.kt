/*
 * Holds one reader kind's preferences in memory as a StateFlow and saves them as an encoded string
 * under a string key in a DataStore. load reads the store once to build the manager. After that,
 * setPreferences updates the flow first and then writes the store, so observers see the change
 * before it is saved.
 */
package ir.callarex.app.reader.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.readium.r2.navigator.preferences.Configurable

/** Keeps one kind of reader preferences under [key] in the app's preferences store. */
class PreferencesManager<P : Configurable.Preferences<P>> private constructor(
    private val dataStore: DataStore<Preferences>,
    private val key: String,
    initial: P,
    private val encode: (P) -> String,
) {
    /**
     * Observers get the loaded value at once, without waiting for the store.
     */
    private val _preferences = MutableStateFlow(initial)
    val preferences: StateFlow<P> = _preferences

    suspend fun setPreferences(preferences: P) {
        _preferences.value = preferences
        // The whole object is encoded again on each save, replacing the previous string under the
        // key.
        dataStore.edit { it[stringPreferencesKey(key)] = encode(preferences) }
    }

    companion object {
        /** Reads the saved preferences, or [default] when none were saved or they no longer decode. */
        suspend fun <P : Configurable.Preferences<P>> load(
            dataStore: DataStore<Preferences>,
            key: String,
            default: P,
            encode: (P) -> String,
            decode: (String) -> P,
        ): PreferencesManager<P> {
            val saved = dataStore.data.first()[stringPreferencesKey(key)]
            // A string that fails to decode, such as one holding an unknown enum name, gives the
            // default preferences instead of an error.
            val initial = saved?.let { runCatching { decode(it) }.getOrNull() } ?: default
            return PreferencesManager(dataStore, key, initial, encode)
        }
    }
}

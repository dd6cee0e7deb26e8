/*
 * Keeps a birth date and country profile on the phone and pushes it to connected wearable nodes.
 * Reads take one DataStore snapshot and fill gaps with defaults. Saves normalize the country code,
 * write the DataStore first, then put the same three values under a fixed data path through the
 * Wearable data layer. Both stores use the same key names, and one timestamp per save is shared by
 * both writes. A country list sorted by English name backs lookups, defaults and picker indices.
 */
package me.draribex.watchface.memento.companion

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore per process for this file name, so every caller edits the same
 * preferences.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "companion_profile")

object MementoCompanionProfileController {

    private const val PROFILE_PATH = "/memento/profile"
    // These names are used both as DataStore keys and as data map keys, so the receiving side
    // reads the same names.
    private const val KEY_BIRTH_DATE_EPOCH_DAY = "birthDateEpochDay"
    private const val KEY_COUNTRY_CODE = "countryCode"
    private const val KEY_UPDATED_AT_EPOCH_MS = "updatedAtEpochMs"

    private val BIRTH_DATE_EPOCH_DAY_PREF_KEY = longPreferencesKey(KEY_BIRTH_DATE_EPOCH_DAY)
    private val COUNTRY_CODE_PREF_KEY = stringPreferencesKey(KEY_COUNTRY_CODE)
    private val UPDATED_AT_EPOCH_MS_PREF_KEY = longPreferencesKey(KEY_UPDATED_AT_EPOCH_MS)

    // Sorting by English name sets the order that indices from findCountryIndex refer to. It also
    // makes Australia (AU) the first entry, which is what unknown codes fall back to.
    private val supportedCountries: List<CountryOption> = listOf(
        CountryOption("AU", 83.2),
        CountryOption("AT", 81.9),
        CountryOption("BE", 81.9),
        CountryOption("BR", 75.9),
        CountryOption("CA", 82.3),
        CountryOption("CN", 78.2),
        CountryOption("CZ", 79.5),
        CountryOption("DK", 81.6),
        CountryOption("FI", 82.0),
        CountryOption("FR", 82.5),
        CountryOption("DE", 81.1),
        CountryOption("IN", 67.7),
        CountryOption("IT", 83.0),
        CountryOption("JP", 84.5),
        CountryOption("KR", 83.6),
        CountryOption("MX", 75.0),
        CountryOption("NL", 81.7),
        CountryOption("NZ", 82.6),
        CountryOption("NO", 83.2),
        CountryOption("PL", 78.5),
        CountryOption("PT", 81.1),
        CountryOption("RU", 72.8),
        CountryOption("SK", 78.9),
        CountryOption("ES", 83.1),
        CountryOption("SE", 83.0),
        CountryOption("CH", 84.0),
        CountryOption("TR", 77.7),
        CountryOption("UA", 71.6),
        CountryOption("GB", 81.3),
        CountryOption("US", 77.5),
    ).sortedBy { country -> country.displayName(Locale.ENGLISH) }

    suspend fun profile(context: Context): CompanionProfile {
        // first() reads a single snapshot and stops collecting, so later edits are not seen by the
        // returned profile.
        val preferences = context.dataStore.data.first()
        return CompanionProfile(
            birthDate = preferences[BIRTH_DATE_EPOCH_DAY_PREF_KEY]?.let(LocalDate::ofEpochDay),
            country = findCountry(preferences[COUNTRY_CODE_PREF_KEY] ?: defaultCountryCode()),
            updatedAtEpochMs = preferences[UPDATED_AT_EPOCH_MS_PREF_KEY] ?: 0L,
        )
    }

    suspend fun saveProfile(
        context: Context,
        birthDate: LocalDate,
        countryCode: String,
    ): SaveResult {
        // Matching is exact and case-sensitive, so "de" or "XX" is stored as "AU".
        val normalizedCountryCode = findCountry(countryCode).code
        val updatedAtEpochMs = System.currentTimeMillis()
        // The local write finishes before any sync is tried. If it throws, nothing is sent, and a
        // PENDING result still means the profile was saved locally.
        saveLocally(
            context = context,
            birthDate = birthDate,
            countryCode = normalizedCountryCode,
            updatedAtEpochMs = updatedAtEpochMs,
        )

        return syncToWatch(
            context = context,
            birthDate = birthDate,
            countryCode = normalizedCountryCode,
            updatedAtEpochMs = updatedAtEpochMs,
        )
    }

    fun availableCountries(): List<CountryOption> = supportedCountries

    fun defaultBirthDate(today: LocalDate = LocalDate.now()): LocalDate = today.minusYears(35)

    fun defaultCountryCode(locale: Locale = Locale.getDefault()): String {
        // Uppercasing with Locale.US keeps the code ASCII whatever the default locale. An empty
        // region matches nothing and gives "DE".
        val localeCountry = locale.country.uppercase(Locale.US)
        return supportedCountries.firstOrNull { it.code == localeCountry }?.code ?: "DE"
    }

    // A miss returns 0, the same entry findCountry falls back to, so picker and stored value
    // agree.
    fun findCountryIndex(code: String): Int {
        return supportedCountries.indexOfFirst { it.code == code }
            .takeIf { it >= 0 }
            ?: 0
    }

    fun findCountry(code: String): CountryOption {
        return supportedCountries.firstOrNull { it.code == code }
            ?: supportedCountries.first()
    }

    private suspend fun saveLocally(
        context: Context,
        birthDate: LocalDate,
        countryCode: String,
        updatedAtEpochMs: Long,
    ) {
        context.dataStore.edit { preferences ->
            preferences[BIRTH_DATE_EPOCH_DAY_PREF_KEY] = birthDate.toEpochDay()
            preferences[COUNTRY_CODE_PREF_KEY] = countryCode
            preferences[UPDATED_AT_EPOCH_MS_PREF_KEY] = updatedAtEpochMs
        }
    }

    private suspend fun syncToWatch(
        context: Context,
        birthDate: LocalDate,
        countryCode: String,
        updatedAtEpochMs: Long,
    ): SaveResult = withContext(Dispatchers.IO) {
        val nodeClient = Wearable.getNodeClient(context)
        val dataClient = Wearable.getDataClient(context)
        // Tasks.await blocks the thread, which is why this runs on the IO dispatcher. A failed
        // node query counts as no watch.
        val connectedNodes = runCatching { Tasks.await(nodeClient.connectedNodes) }.getOrDefault(emptyList())
        // No connected watch; report the sync as pending.
        if (connectedNodes.isEmpty()) {
            return@withContext SaveResult.PENDING
        }

        // Including the timestamp makes each save differ from the last data item, so a resave with
        // the same profile still changes the item.
        val request = PutDataMapRequest.create(PROFILE_PATH).apply {
            dataMap.putLong(KEY_BIRTH_DATE_EPOCH_DAY, birthDate.toEpochDay())
            dataMap.putString(KEY_COUNTRY_CODE, countryCode)
            dataMap.putLong(KEY_UPDATED_AT_EPOCH_MS, updatedAtEpochMs)
        }.asPutDataRequest().setUrgent()

        // SYNCED only means the put task completed, not that a watch confirmed receipt. Any
        // exception gives PENDING.
        runCatching { Tasks.await(dataClient.putDataItem(request)) }
            .fold(
                onSuccess = { SaveResult.SYNCED },
                onFailure = { SaveResult.PENDING },
            )
    }

    enum class SaveResult {
        SYNCED,
        PENDING,
    }

    // country is never null because lookups fall back to the first list entry.
    data class CompanionProfile(
        val birthDate: LocalDate?,
        val country: CountryOption,
        val updatedAtEpochMs: Long,
    )

    data class CountryOption(
        val code: String,
        val expectancyYears: Double,
    ) {
        fun displayName(displayLocale: Locale = Locale.getDefault()): String {
            // A region-only locale is used to get the country's display name. If that name is
            // blank, the raw code is shown.
            return Locale("", code).getDisplayCountry(displayLocale).ifBlank { code }
        }
    }
}

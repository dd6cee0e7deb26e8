/*
 * Checks MementoCompanionProfileController's country table, its fallbacks for unknown codes and
 * locales, and a profile round trip through the app's store.
 */
package me.draribex.watchface.memento.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MementoCompanionProfileControllerTest {

    private val controller = MementoCompanionProfileController

    @Test
    fun countryRules() {
        // The exact order is asserted, and the index lookups below depend on it.
        assertEquals(
            listOf(
                "AU", "AT", "BE", "BR", "CA", "CN", "CZ", "DK", "FI", "FR", "DE", "IN", "IT", "JP", "MX",
                "NL", "NZ", "NO", "PL", "PT", "RU", "SK", "KR", "ES", "SE", "CH", "TR", "UA", "GB", "US",
            ),
            controller.availableCountries().map { it.code }
        )
        // An unknown code falls back to the first entry, AU, which is at index 0.
        assertEquals("AU", controller.findCountry("XX").code)
        assertEquals(0, controller.findCountryIndex("XX"))
        // KR is the 23rd entry in the list above, so its index is 22.
        assertEquals(22, controller.findCountryIndex("KR"))

        assertEquals("JP", controller.defaultCountryCode(Locale.JAPAN))
        // Locale.ENGLISH carries no country, and the controller answers DE for it.
        assertEquals("DE", controller.defaultCountryCode(Locale.ENGLISH))

        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            // A profile saved with an unknown code reads back with AU as its country.
            controller.saveProfile(context, LocalDate.of(1990, 5, 17), "XX")
            assertEquals("AU", controller.profile(context).country.code)
        }
    }
}

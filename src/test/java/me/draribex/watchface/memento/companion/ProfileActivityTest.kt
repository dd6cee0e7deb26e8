/*
 * Launches ProfileActivity on a cleared or pre-seeded DataStore and drives its birth-date and
 * country editors through their on-screen buttons. Dates are checked as the MEDIUM localized text
 * the screen shows. The expected values follow the steppers' rules: month and year steps clamp the
 * day, a day step cannot pass today, and country steps wrap at both ends of the list. Saving is
 * checked twice. With no Wearable shadow, the profile is stored and reported pending. With
 * ShadowWearable, the phone sees one watch and the data item sent to it is inspected.
 */
package me.draribex.watchface.memento.companion

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    /** The test's own watch: Wearable's clients, answering as a phone with one connected watch. */
    @Implements(Wearable::class)
    class ShadowWearable {
        /**
         * Kept in the companion, so the static getters the shadow replaces and the tests' when and
         * verify calls share one mock of each client.
         */
        companion object {
            val nodeClient: NodeClient = mock(NodeClient::class.java)
            val dataClient: DataClient = mock(DataClient::class.java)

            @JvmStatic @Implementation
            fun getNodeClient(context: Context): NodeClient = nodeClient

            @JvmStatic @Implementation
            fun getDataClient(context: Context): DataClient = dataClient
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * index picks among nodes with the same text, such as the three - and + buttons, in the order
     * the semantics tree returns them.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * Polls for up to five seconds, for text that appears only after the stored profile loads or a
     * save finishes.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the screen as the home screen does, on a fresh store or on a saved profile. */
    private fun open(birthDate: LocalDate? = null, countryCode: String = "FR"): ActivityScenario<ProfileActivity> {
        runBlocking {
            // Cleared first, so nothing saved by an earlier test carries into this one's starting
            // state.
            context.dataStore.edit { it.clear() }
            birthDate?.let { MementoCompanionProfileController.saveProfile(context, it, countryCode) }
        }
        // Launched after the store is written, so the screen's first load sees the seeded profile.
        return ActivityScenario.launch(ProfileActivity::class.java)
    }

    /**
     * Produces the screen's date text; for example, 2000-03-31 becomes Mar 31, 2000 in the
     * US-English locale these expectations assume.
     */
    private fun format(date: LocalDate) = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

    @Test
    fun openShowsAnEmptyProfileWithTheLocaleCountryAndSaveDisabled() {
        open()
        shows(text(R.string.profile_not_set))
        // With nothing saved, the country comes from the locale, which gives United States here.
        shows("United States")
        compose.onNodeWithText(text(R.string.common_save)).assertIsNotEnabled()
        shows(text(R.string.profile_save_disabled_hint))
    }

    @Test
    fun birthDateStepsClampTheDayAndOnlyApplyChangesTheSelection() {
        open(LocalDate.of(2000, 3, 31)).use {
            awaitText("Mar 31, 2000")
            click(text(R.string.profile_birth_date_label))
            // Button 1 steps the month: March 31 minus one month has no 31st, so the leap year
            // 2000 clamps it to Feb 29. Button 0 then steps the year, and 1999 has no Feb 29, so
            // the day clamps to Feb 28.
            click("-", 1)
            shows("Feb 29, 2000")
            click("-", 0)
            shows("Feb 28, 1999")
            // Back drops the draft, so the saved date still shows.
            click(text(R.string.common_back))
            shows("Mar 31, 2000")

            click(text(R.string.profile_birth_date_label))
            // Button 2 steps the day, crossing the month end from Mar 31 to Apr 1.
            click("+", 2)
            shows("Apr 1, 2000")
            click(text(R.string.common_apply))
            shows("Apr 1, 2000")
            compose.onNodeWithText(text(R.string.common_save)).assertIsEnabled()
        }

        val today = LocalDate.now()
        open(today)
        awaitText(format(today))
        click(text(R.string.profile_birth_date_label))
        // A day step from today leaves the date at today, so the picker never reaches a future
        // date.
        click("+", 2)
        shows(format(today))
    }

    @Test
    fun countryStepsWrapAroundTheListAndShowTheExpectancy() {
        open(LocalDate.of(1990, 5, 17), "AU")
        awaitText("Australia")
        click(text(R.string.profile_country_label))
        // Australia is first in the list, so Previous wraps to the last entry, United States.
        click(text(R.string.common_previous))
        shows("United States")
        // The hint follows the draft country before Apply, here 77.5 for the US.
        shows(text(R.string.profile_expectancy_hint, 77.5))
        // Two Next steps go from the US, wrapping to Australia, and then on to Austria, whose hint
        // shows 81.9.
        click(text(R.string.common_next))
        click(text(R.string.common_next))
        shows("Austria")
        shows(text(R.string.profile_expectancy_hint, 81.9))
        click(text(R.string.common_apply))
        shows("Austria")
    }

    @Test
    fun saveKeepsTheProfileAndReportsPendingWithoutAWatch() {
        // The default date minus one year is what a single year "-" step produces from an empty
        // profile.
        val birthDate = MementoCompanionProfileController.defaultBirthDate().minusYears(1)
        open().use {
            click(text(R.string.profile_birth_date_label))
            click("-", 0)
            click(text(R.string.common_apply))
            click(text(R.string.common_save))
            // No Wearable shadow is installed here, so no watch is reached and the save is
            // reported pending; the profile is still stored.
            awaitText(text(R.string.profile_sync_pending))
        }

        // Relaunched without open(), so the store keeps the saved profile and the screen reloads
        // it.
        ActivityScenario.launch(ProfileActivity::class.java)
        awaitText(format(birthDate))
        shows("United States")
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Wearable classes, so ShadowWearable
     * can replace their static getters.
     */
    @Test
    @Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun saveSendsTheProfileToAConnectedWatch() {
        // One connected node and a succeeding putDataItem let the save path report success.
        `when`(ShadowWearable.nodeClient.connectedNodes).thenReturn(Tasks.forResult(listOf(mock(Node::class.java))))
        `when`(ShadowWearable.dataClient.putDataItem(any())).thenReturn(Tasks.forResult(mock(DataItem::class.java)))
        open()
        click(text(R.string.profile_birth_date_label))
        // Applying the untouched picker sets the default birth date, which the sent epoch day is
        // compared to below.
        click(text(R.string.common_apply))
        click(text(R.string.common_save))
        awaitText(text(R.string.profile_sync_success))

        val request = ArgumentCaptor.forClass(PutDataRequest::class.java)
        verify(ShadowWearable.dataClient).putDataItem(request.capture())
        assertEquals("/memento/profile", request.value.uri.path)
        // The request's payload is a serialized DataMap, and decoding it gives back the fields the
        // watch receives.
        val sent = DataMap.fromByteArray(request.value.data!!)
        val stored = runBlocking { MementoCompanionProfileController.profile(context) }
        assertEquals(MementoCompanionProfileController.defaultBirthDate().toEpochDay(), sent.getLong("birthDateEpochDay"))
        assertEquals("US", sent.getString("countryCode"))
        // The sent timestamp equals the one stored on the phone, not a second clock reading.
        assertEquals(stored.updatedAtEpochMs, sent.getLong("updatedAtEpochMs"))
    }

    @Test
    fun closeFinishesTheActivity() {
        lateinit var activity: ProfileActivity
        open().onActivity { activity = it }
        click(text(R.string.common_close))
        // Close only starts finishing, and isFinishing is already true before the activity is
        // destroyed.
        assertTrue(activity.isFinishing)
    }
}

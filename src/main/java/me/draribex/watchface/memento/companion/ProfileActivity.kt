/*
 * Lets the user pick a birth date and a country and save them through
 * MementoCompanionProfileController. ProfileActivity only supplies the save and close callbacks.
 * CompanionProfileScreen loads the stored profile asynchronously, keeps the working selection in
 * Compose state, and uses EditorMode to switch between a summary panel and two editors. The birth
 * date editor changes a separate draft, which is copied to the selection only on Apply, while the
 * country editor writes the selection directly on each step. Saving launches a coroutine and turns
 * the returned SaveResult into a status line on the summary panel.
 */
package me.draribex.watchface.memento.companion

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

import me.draribex.watchface.memento.companion.ui.theme.MementoCompanionTheme

class ProfileActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MementoCompanionTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Save forwards the chosen date and country code to the controller with the
                    // application context; Close simply finishes the Activity.
                    CompanionProfileScreen(
                        { birthDate, countryCode ->
                            MementoCompanionProfileController.saveProfile(
                                applicationContext,
                                birthDate,
                                countryCode
                            )
                        },
                        { finish() }
                    )
                }
            }
        }
    }
}

/**
 * onSaveProfile suspends, so it is called from a coroutine launched in this composable's scope,
 * and only its SaveResult is used.
 */
@Composable
fun CompanionProfileScreen(
    onSaveProfile: suspend (LocalDate, String) -> MementoCompanionProfileController.SaveResult,
    onClose: () -> Unit
) {
    // The application context keys produceState and supplies getString inside the save coroutine,
    // where stringResource cannot be called.
    val context = LocalContext.current.applicationContext
    // Starts as null and is filled once the controller returns the stored profile; keyed on
    // context, so it reloads only if that changes.
    val profile by produceState<MementoCompanionProfileController.CompanionProfile?>(null, context) {
        value = MementoCompanionProfileController.profile(context)
    }
    // Built once and kept across recompositions; the country editor indexes straight into this
    // list.
    val countries = remember {
        MementoCompanionProfileController.availableCountries()
    }
    val scrollState = rememberScrollState()
    // The scope is tied to this composable, so a save still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Plain remember, so the open panel returns to HOME when the Activity is recreated.
    var editorMode by remember { mutableStateOf(EditorMode.HOME) }
    // Keyed on the loaded birth date, so when the profile arrives after the first null pass the
    // selection resets to the stored value; null means no date chosen yet.
    var selectedBirthDate by remember(profile?.birthDate) {
        mutableStateOf(profile?.birthDate)
    }
    // Keyed the same way on the stored country code, and falls back to the controller's default
    // code when there is no profile or country.
    var selectedCountryCode by remember(profile?.country?.code) {
        mutableStateOf(profile?.country?.code ?: MementoCompanionProfileController.defaultCountryCode())
    }
    // Working copy for the birth date editor, recreated whenever selectedBirthDate changes; with
    // no selection it starts from the controller's default date.
    var birthDateDraft by remember(selectedBirthDate) {
        mutableStateOf(selectedBirthDate ?: MementoCompanionProfileController.defaultBirthDate())
    }
    // Text of the last save result; null hides the line.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // The safeDrawing insets come first, so content clears system bars and cutouts before the
    // fixed margins are added.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(WindowInsets.safeDrawing.asPaddingValues())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.profile_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        when (editorMode) {
            EditorMode.HOME -> {
                // The onClick resets the draft because Back leaves selectedBirthDate, and so the
                // draft's key, unchanged; without the reset, an abandoned edit would reappear on
                // the next visit.
                ProfileButton(
                    title = stringResource(R.string.profile_birth_date_label),
                    value = selectedBirthDate?.format(displayDateFormatter())
                        ?: stringResource(R.string.profile_not_set),
                    onClick = {
                        birthDateDraft = selectedBirthDate ?: MementoCompanionProfileController.defaultBirthDate()
                        editorMode = EditorMode.BIRTH_DATE
                    }
                )

                // The shown name comes from the controller's lookup of the current code, so it
                // changes as soon as the country editor steps.
                ProfileButton(
                    title = stringResource(R.string.profile_country_label),
                    value = MementoCompanionProfileController
                        .findCountry(selectedCountryCode)
                        .displayName(),
                    onClick = { editorMode = EditorMode.COUNTRY }
                )

                Text(
                    text = stringResource(R.string.profile_locale_default_hint),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                )

                statusMessage?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_close))
                    }
                    // The early return covers a null date even though the button is then disabled;
                    // date and country are read when the click fires.
                    Button(
                        onClick = {
                            val birthDate = selectedBirthDate ?: return@Button
                            scope.launch {
                                val result = onSaveProfile(birthDate, selectedCountryCode)
                                // As an expression, this when must list every SaveResult value, so
                                // a new result needs its own message here.
                                statusMessage = when (result) {
                                    MementoCompanionProfileController.SaveResult.SYNCED ->
                                        context.getString(R.string.profile_sync_success)
                                    MementoCompanionProfileController.SaveResult.PENDING ->
                                        context.getString(R.string.profile_sync_pending)
                                }
                            }
                        },
                        enabled = selectedBirthDate != null,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_save))
                    }
                }

                // Explains why Save is disabled while no birth date has been applied.
                if (selectedBirthDate == null) {
                    Text(
                        text = stringResource(R.string.profile_save_disabled_hint),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                    )
                }
            }

            EditorMode.BIRTH_DATE -> {
                Text(
                    text = stringResource(R.string.profile_birth_date_label),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Shows the draft, not the applied selection, in the device's medium date style.
                Text(
                    text = birthDateDraft.format(displayDateFormatter()),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 20.dp)
                )

                // Year steps keep month and day but go through safeBirthDate, so 29 Feb 2024 plus
                // one year becomes 28 Feb 2025.
                StepperRow(
                    label = stringResource(R.string.profile_year_label),
                    value = birthDateDraft.year.toString(),
                    onDecrease = {
                        birthDateDraft = safeBirthDate(
                            year = birthDateDraft.year - 1,
                            month = birthDateDraft.monthValue,
                            day = birthDateDraft.dayOfMonth
                        )
                    },
                    onIncrease = {
                        birthDateDraft = safeBirthDate(
                            year = birthDateDraft.year + 1,
                            month = birthDateDraft.monthValue,
                            day = birthDateDraft.dayOfMonth
                        )
                    }
                )
                // Month steps wrap across years: January minus one is December of the year before.
                // The label is the first three letters of the enum name, e.g. JANUARY gives JAN.
                // Clamping turns 31 Jan 2023 plus one month into 28 Feb 2023.
                StepperRow(
                    label = stringResource(R.string.profile_month_label),
                    value = birthDateDraft.month.name.take(3),
                    onDecrease = {
                        val month = if (birthDateDraft.monthValue == 1) 12 else birthDateDraft.monthValue - 1
                        birthDateDraft = safeBirthDate(
                            year = if (birthDateDraft.monthValue == 1) birthDateDraft.year - 1 else birthDateDraft.year,
                            month = month,
                            day = birthDateDraft.dayOfMonth
                        )
                    },
                    onIncrease = {
                        val month = if (birthDateDraft.monthValue == 12) 1 else birthDateDraft.monthValue + 1
                        birthDateDraft = safeBirthDate(
                            year = if (birthDateDraft.monthValue == 12) birthDateDraft.year + 1 else birthDateDraft.year,
                            month = month,
                            day = birthDateDraft.dayOfMonth
                        )
                    }
                )
                // Day steps use LocalDate arithmetic, so they roll into neighbouring months and
                // years; e.g. 1 Mar 2024 minus one day is 29 Feb 2024.
                StepperRow(
                    label = stringResource(R.string.profile_day_label),
                    value = birthDateDraft.dayOfMonth.toString(),
                    onDecrease = {
                        birthDateDraft = birthDateDraft.minusDays(1)
                    },
                    onIncrease = {
                        if (birthDateDraft.isBefore(LocalDate.now())) {
                            // Increasing does nothing once the draft has reached today, and the
                            // result is capped at today.
                            birthDateDraft = minOf(birthDateDraft.plusDays(1), LocalDate.now())
                        }
                    }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Back drops the draft by leaving selectedBirthDate as it was.
                    OutlinedButton(
                        onClick = { editorMode = EditorMode.HOME },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_back))
                    }
                    // Apply copies the draft into the selection, which also re-keys birthDateDraft
                    // to that same date.
                    Button(
                        onClick = {
                            selectedBirthDate = birthDateDraft
                            editorMode = EditorMode.HOME
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_apply))
                    }
                }
            }

            EditorMode.COUNTRY -> {
                // The index is recomputed from the code on every composition, so stepping only has
                // to change selectedCountryCode.
                val selectedIndex = MementoCompanionProfileController.findCountryIndex(selectedCountryCode)
                val selectedCountry = countries[selectedIndex]

                Text(
                    text = stringResource(R.string.profile_country_label),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                Text(
                    text = selectedCountry.displayName(),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Text(
                    text = stringResource(
                        R.string.profile_expectancy_hint,
                        selectedCountry.expectancyYears
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 20.dp)
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Previous wraps from the first country to the last; e.g. with 50 countries,
                    // index 0 goes to 49.
                    Button(
                        onClick = {
                            val index = if (selectedIndex == 0) countries.lastIndex else selectedIndex - 1
                            selectedCountryCode = countries[index].code
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_previous))
                    }
                    // Next wraps from the last country back to index 0.
                    Button(
                        onClick = {
                            val index = if (selectedIndex == countries.lastIndex) 0 else selectedIndex + 1
                            selectedCountryCode = countries[index].code
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.common_next))
                    }
                }

                // The country has no draft: each step already changed selectedCountryCode, so this
                // button only returns to the summary and undoes nothing.
                OutlinedButton(
                    onClick = { editorMode = EditorMode.HOME },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.common_apply))
                }
            }
        }
    }
}

/**
 * A full-width button with a small title above the current value, both left aligned.
 */
@Composable
private fun ProfileButton(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Label and value each get weight 1f, so they split the width left after the two buttons equally;
 * the row holds no state and only forwards clicks.
 */
@Composable
private fun StepperRow(
    label: String,
    value: String,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        OutlinedButton(onClick = onDecrease) {
            Text("-")
        }
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        OutlinedButton(onClick = onIncrease) {
            Text("+")
        }
    }
}

// Clamps the day so that e.g. Feb 30 becomes the last day of February.
private fun safeBirthDate(year: Int, month: Int, day: Int): LocalDate {
    // lengthOfMonth accounts for leap years: day 31 in February 2023 gives 28, in February 2024
    // gives 29. The month must be 1 to 12, which every caller keeps by wrapping.
    return LocalDate.of(year, month, minOf(day, YearMonth.of(year, month).lengthOfMonth()))
}

private fun displayDateFormatter(): DateTimeFormatter {
    // The medium localized style follows the default locale, so the same date can print
    // differently on different devices.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
}

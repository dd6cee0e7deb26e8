package me.draribex.watchface.memento.companion

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import me.draribex.watchface.memento.companion.ui.theme.MementoCompanionTheme

class ProfileActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MementoCompanionTheme {
                // Fills the whole screen with the theme's background colour.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The first callback saves the birth date and country code through the
                    // controller with the application context; the second closes this activity.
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

/*
 * Renders the credential breach-check card of the privacy screen and sends its button press either
 * to a consent request or to the view model's lookup. EmailBreachSection remembers one
 * EmailBreachCardContent holding the UI state, the view model and two caller-owned mutable states,
 * then calls its Content extension inside an outer card. Content reads the UI state through
 * privacyScreenState on each recomposition, so the consent text, switch, button enablement and
 * label all follow the current snapshot. Its only writes go to emailInput, showConsentDialog and
 * the view model's setIdentityConsent and checkEmailBreach. A result card appears below the button
 * only once breachResult is non-null.
 */
package com.lormeno.security.ui.privacy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.privacy.BreachCheckStatus
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.statusNeutralGray
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusProtectedGreenBg
import com.lormeno.security.ui.theme.statusThreatRed
import com.lormeno.security.ui.theme.statusThreatRedBg
import com.lormeno.security.ui.theme.surfaceBorder
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.surfaceCardElevated
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * Holds only the references given by EmailBreachSection and keeps no copy of PrivacyUiState, so
 * every value shown is read from those holders while composing.
 */
private class EmailBreachCardContent(
    private val state: State<PrivacyUiState>,
    private val viewModel: PrivacyViewModel,
    private val emailInput: MutableState<String>,
    private val showConsentDialog: MutableState<Boolean>,
) {
    /**
     * The ColumnScope receiver lets EmailBreachSection call this from its Card's content lambda
     * through with(content); the body lays out one padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: a tinted key badge beside a two-line title.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(statusProtectedGreenBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no content description, accessibility services skip the icon and read
                    // the title text next to it.
                    Icon(Icons.Default.Key, null, Modifier.size(20.dp), tint = statusProtectedGreen)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("k-Anonymity Credential Check", style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                    Text("Zero raw email or passwords are ever transmitted or stored.", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp))
                }
            }

            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth().background(surfaceCardElevated, RoundedCornerShape(10.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width the switch does not need, so long
                // text wraps instead of pushing the switch off the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Identity Check Consent", style = MaterialTheme.typography.labelMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
                    // The subtitle reads the same flag as the switch below, so the two always
                    // agree within one composition.
                    Text(
                        text = if (privacyScreenState(state).identityConsentGranted)
                            "Opted in: SHA-1 prefixing enabled for breach queries."
                        else
                            "Opted out: Consent required before performing query.",
                        style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp),
                    )
                }
                // The switch keeps no state of its own: a toggle only calls setIdentityConsent,
                // and the new position shows once that change reaches PrivacyUiState.
                Switch(
                    checked = privacyScreenState(state).identityConsentGranted,
                    onCheckedChange = viewModel::setIdentityConsent,
                )
            }

            Spacer(Modifier.height(14.dp))

            // The text lives in the caller's emailInput, so the click handler below and
            // PrivacyScreen read the same value.
            OutlinedTextField(
                value = emailInput.value,
                onValueChange = { emailInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email to monitor under subpoena/breach scrutiny") },
                placeholder = { Text("target@example.com") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = electricBlue,
                    unfocusedBorderColor = surfaceBorder,
                ),
            )

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    // Without consent, ask for it first instead of running the lookup
                    if (!privacyScreenState(state).identityConsentGranted) {
                        // This press starts no lookup; it only raises the flag that PrivacyScreen
                        // uses to show the consent dialog.
                        showConsentDialog.value = true
                    } else {
                        viewModel.checkEmailBreach(emailInput.value.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !privacyScreenState(state).isBreachChecking && emailInput.value.contains("@") && emailInput.value.contains("."),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = electricBlue),
            ) {
                // The label switches to "Checking..." from the same isBreachChecking flag that
                // disables the button.
                BreachCheckButtonLabel(state)
            }

            // While breachResult is null nothing is drawn below the button, not even the spacer.
            privacyScreenState(state).breachResult?.let { breach ->
                Spacer(Modifier.height(14.dp))
                // Computed once here and handed to BreachResultDetails, so that composable does
                // not compare the status itself.
                val isBreached = breach.status == BreachCheckStatus.BREACHES_FOUND
                // Background and border follow the status: BREACHES_FOUND is red, NO_MATCH_FOUND
                // is green, and any other status falls to the neutral elevated surface with a gray
                // border.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = when (breach.status) {
                            BreachCheckStatus.BREACHES_FOUND -> statusThreatRedBg
                            BreachCheckStatus.NO_MATCH_FOUND -> statusProtectedGreenBg
                            else -> surfaceCardElevated
                        },
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = when (breach.status) {
                            BreachCheckStatus.BREACHES_FOUND -> statusThreatRed
                            BreachCheckStatus.NO_MATCH_FOUND -> statusProtectedGreen
                            else -> statusNeutralGray
                        },
                    ),
                ) {
                    BreachResultDetails(breach, isBreached)
                }
            }
        }
    }
}

/**
 * The credential-check section of the Privacy tab: a card whose body is [EmailBreachCardContent].
 * [emailInput] and [showConsentDialog] belong to PrivacyScreen, which shows the consent dialog.
 */
@Composable
fun EmailBreachSection(
    state: State<PrivacyUiState>,
    viewModel: PrivacyViewModel,
    emailInput: MutableState<String>,
    showConsentDialog: MutableState<Boolean>,
) {
    // A new instance is built only when one of the four holder objects changes identity; value
    // changes inside them need none, since the class reads through them at composition time.
    val content = remember(state, viewModel, emailInput, showConsentDialog) {
        EmailBreachCardContent(state, viewModel, emailInput, showConsentDialog)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        border = BorderStroke(1.dp, surfaceBorderSubtle),
    ) {
        // with(content) makes the instance the dispatch receiver while the Card's ColumnScope
        // serves as the extension receiver that Content requires.
        with(content) { Content() }
    }
}

/** Plain read of the state, usable both while composing and inside click handlers. */
private fun privacyScreenState(state: State<PrivacyUiState>): PrivacyUiState = state.value

/** The check button's label, which says so while a lookup is running. */
@Composable
private fun BreachCheckButtonLabel(state: State<PrivacyUiState>) {
    // Reads the flag during composition, so the label changes whenever PrivacyUiState's
    // isBreachChecking flips.
    Text(if (privacyScreenState(state).isBreachChecking) "Checking..." else "Check for Breaches")
}

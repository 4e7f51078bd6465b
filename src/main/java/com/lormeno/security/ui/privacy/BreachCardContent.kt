/*
 * Lays out the body of a breach-check result as a padded column inside the caller's ColumnScope,
 * reading every value from one BreachCheckResult. The status enum drives three separate `when`
 * choices: icon, icon tint and headline text with its colour. The disclaimer is always shown. The
 * incident and action lists appear only when the caller's flag and the result's own data agree.
 */
package com.lormeno.security.ui.privacy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.privacy.BreachCheckResult
import com.lormeno.security.privacy.BreachCheckStatus
import com.lormeno.security.ui.theme.statusNeutralGray
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusThreatRed
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * Body of the breach result card: status line, disclaimer, and, when [isBreached], the incidents
 * and recommended actions.
 */
@Composable
internal fun ColumnScope.BreachResultDetails(
    breach: BreachCheckResult,
    isBreached: Boolean,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The `else` branch means any status without its own icon, including NOT_CONFIGURED
            // and CHECK_UNAVAILABLE, falls back to the Info icon.
            val icon = when (breach.status) {
                BreachCheckStatus.BREACHES_FOUND -> Icons.Default.Warning
                BreachCheckStatus.NO_MATCH_FOUND -> Icons.Default.CheckCircle
                BreachCheckStatus.CONSENT_REQUIRED -> Icons.Default.Lock
                else -> Icons.Default.Info
            }
            // Only the two conclusive outcomes get a signal colour. CONSENT_REQUIRED keeps its
            // Lock icon but is tinted neutral gray, like the other non-results.
            val iconTint = when (breach.status) {
                BreachCheckStatus.BREACHES_FOUND -> statusThreatRed
                BreachCheckStatus.NO_MATCH_FOUND -> statusProtectedGreen
                else -> statusNeutralGray
            }
            // The null contentDescription marks the icon as decorative, so accessibility services
            // read only the status text beside it.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
            Spacer(Modifier.width(8.dp))
            // This `when` has no `else`, so it must name every status; a new status value will not
            // compile here until it gets a headline.
            val statusText = when (breach.status) {
                // The count comes from incidentCount, not from the size of the incidents list. For
                // example, a count of 3 reads "Compromised in 3 Data Incident(s)".
                BreachCheckStatus.BREACHES_FOUND -> "Compromised in ${breach.incidentCount} Data Incident(s)"
                BreachCheckStatus.NO_MATCH_FOUND -> "No Known Breaches Detected"
                BreachCheckStatus.CONSENT_REQUIRED -> "Consent Required"
                BreachCheckStatus.NOT_CONFIGURED -> "Service Not Configured"
                BreachCheckStatus.CHECK_UNAVAILABLE -> "Service Temporarily Unavailable"
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = when (breach.status) {
                        BreachCheckStatus.BREACHES_FOUND -> statusThreatRed
                        BreachCheckStatus.NO_MATCH_FOUND -> statusProtectedGreen
                        else -> textPrimary
                    },
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = breach.disclaimer,
            style = MaterialTheme.typography.bodySmall.copy(
                color = textSecondary,
                fontSize = 11.sp,
            ),
        )
        // Both the caller's isBreached flag and a non-empty incidents list are required. If either
        // is missing, the incidents and the recommended actions are both hidden, because the
        // actions block is nested inside this one.
        if (isBreached && breach.incidents.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Documented Incidents:",
                style = MaterialTheme.typography.labelMedium.copy(
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                ),
            )
            breach.incidents.forEach { inc ->
                Spacer(Modifier.height(4.dp))
                // Each incident becomes one line. For example, compromisedData ["email",
                // "password"] renders as "Exposed email, password". An empty list leaves "Exposed
                // " with nothing after it.
                Text(
                    text = "• ${inc.sourceName} (${inc.breachDate}): Exposed ${inc.compromisedData.joinToString(", ")}",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary),
                )
            }
            // Actions get their own header only if at least one exists, so an empty list shows no
            // orphan "Recommended Actions:" label.
            if (breach.recommendedActions.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Recommended Actions:",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // Unlike incidents, action lines get no spacer between them and use the primary
                // text colour, so they stack tightly and stand out from the secondary-coloured
                // incident lines.
                breach.recommendedActions.forEach { action ->
                    Text(
                        text = "→ $action",
                        style = MaterialTheme.typography.bodySmall.copy(color = textPrimary),
                    )
                }
            }
        }
    }
}

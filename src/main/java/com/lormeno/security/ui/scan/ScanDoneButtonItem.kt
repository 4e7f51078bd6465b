/*
 * Draws the closing action of a scan result screen: a small gap followed by a full-width, rounded,
 * electric-blue button labelled "Scan complete" that hands its click to the caller.
 */
package com.lormeno.security.ui.scan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.ui.theme.electricBlue

@Composable
fun ScanDoneButtonItem(onDone: () -> Unit) {
    // The gap is only vertical spacing when the caller lays this out in a column, because the
    // spacer is a sibling of the button.
    Spacer(Modifier.height(10.dp))
    // The button keeps no state and runs onDone as its only click action.
    Button(
        onClick  = onDone,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape    = RoundedCornerShape(16.dp),
        colors   = ButtonDefaults.buttonColors(containerColor = electricBlue),
    ) {
        Text("Scan complete", fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
    }
}

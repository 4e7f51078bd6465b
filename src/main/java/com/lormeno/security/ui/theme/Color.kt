package com.lormeno.security.ui.theme

import androidx.compose.ui.graphics.Color

// A dark navy palette: surfaces step up in lightness so cards stand off the background, text stays
// light enough to read on all of them, and each status has its own hue plus a dim fill behind it.

val midnightNavy = Color(0xFF0B1426)
val surfaceCard = Color(0xFF14213A)
val surfaceCardElevated = Color(0xFF1C2D4D)
val surfaceBorder = Color(0xFF2A3D63)
val surfaceBorderSubtle = Color(0xFF1F3050)

val electricBlue = Color(0xFF2F7BFF)
val electricBlueLight = Color(0xFF7AABFF)
val brightCyan = Color(0xFF22D3EE)
val cyanMuted = Color(0xFF0E7490)

val textPrimary = Color(0xFFF1F5FB)
val textSecondary = Color(0xFFB4C2D9)
val textMuted = Color(0xFF8392AD)

val statusProtectedGreen = Color(0xFF22C55E)
val statusProtectedGreenBg = Color(0xFF0F2E1F)
val statusWarningAmber = Color(0xFFF59E0B)
val statusWarningAmberBg = Color(0xFF33260A)
val statusThreatRed = Color(0xFFEF4444)
val statusThreatRedBg = Color(0xFF3A1416)
val statusCheckingBlue = Color(0xFF3B82F6)
val statusNeutralGray = Color(0xFF94A3B8)

/*
 * Bundles what every rule reads about one target: identity, size, optional SHA-256 hex, the threat
 * database and an optional APK inspection result.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.model.TargetType
import com.lormeno.security.engine.threatdb.ThreatDatabase

data class AnalysisContext(
    val targetType: TargetType,
    val targetIdentifier: String,
    val targetDisplayName: String,
    val targetSize: Long,
    val sha256Hex: String?,
    val threatDatabase: ThreatDatabase,
    val apkInspection: ApkInspectionResult?
)

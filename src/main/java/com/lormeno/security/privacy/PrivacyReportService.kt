/*
 * Turns a finished privacy assessment summary into either a JSON document or a plain-text report,
 * both built by string templates rather than a JSON library. The JSON path escapes backslashes and
 * quotes in free-text fields, formats the completion time in UTC and nests each finding with its
 * evidence list. The text path lists counts, limitations and numbered findings. The class holds no
 * state, so the two methods can be called in any order.
 */
package com.lormeno.security.privacy

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PrivacyReportService {

    /**
     * Generates a structured JSON representation of the audit summary.
     */
    fun generateJsonReport(summary: PrivacyAssessmentSummary): String {
        // The pattern writes a literal Z after the time, so this format is only correct because
        // the UTC zone is set here. For example, epoch ms 0 formats as 1970-01-01T00:00:00Z.
        val dateIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(summary.completedAtEpochMs))
        
        // Backslashes are doubled before quotes are escaped, because the opposite order would also
        // double the backslash added for each quote. For example, the input say "hi" becomes "say
        // \"hi\"".
        val limitationsJson = summary.platformLimitations.joinToString(", ") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }
        
        // Each finding becomes one object through trimIndent, and objects are joined by a comma
        // and a newline. An empty findings list leaves an empty findings array.
        val findingsJson = summary.findings.joinToString(",\n") { f ->
            val evidenceJson = f.evidence.joinToString(", ") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }
            """
            {
              "finding_id": "${f.findingId}",
              "rule_id": "${f.ruleId}",
              "severity": "${f.severity.name}",
              "app_name": "${f.appName.replace("\\", "\\\\").replace("\"", "\\\"")}",
              "package_name": "${f.packageName.replace("\\", "\\\\").replace("\"", "\\\"")}",
              "category": "${f.category.displayName}",
              "title": "${f.title.replace("\\", "\\\\").replace("\"", "\\\"")}",
              "explanation": "${f.explanation.replace("\\", "\\\\").replace("\"", "\\\"")}",
              "recommendation": "${f.recommendation.replace("\\", "\\\\").replace("\"", "\\\"")}",
              "is_resolved": ${f.isResolved},
              "evidence": [${evidenceJson}]
            }
            """.trimIndent()
        }
        
        // The severity metrics come from the summary's own count fields, while total_findings is
        // counted from the findings list itself.
        return """
        {
          "report_type": "LORMENO_PRIVACY_AUDIT",
          "schema_version": "1.0",
          "generated_at": "$dateIso",
          "total_apps_inspected": ${summary.totalAppsInspected},
          "system_apps_excluded": ${summary.systemAppsExcluded},
          "apps_with_sensitive_permissions": ${summary.appsWithSensitivePermissionsCount},
          "metrics": {
            "critical_findings": ${summary.criticalCount},
            "high_findings": ${summary.highCount},
            "medium_findings": ${summary.mediumCount},
            "total_findings": ${summary.findings.size}
          },
          "platform_limitations": [$limitationsJson],
          "findings": [
            $findingsJson
          ]
        }
        """.trimIndent()
    }

    /**
     * Generates a clean, human-readable plain-text summary.
     */
    fun generatePlainTextSummary(summary: PrivacyAssessmentSummary): String {
        // Unlike the JSON report, no time zone is set here, so this timestamp uses the device's
        // default zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val dateStr = sdf.format(Date(summary.completedAtEpochMs))
        
        val sb = StringBuilder()
        sb.appendLine("==================================================")
        sb.appendLine("LormeNo Mobile Security — Privacy Audit Report")
        sb.appendLine("==================================================")
        sb.appendLine("Generated At: $dateStr")
        sb.appendLine("Visible Applications Inspected: ${summary.totalAppsInspected}")
        sb.appendLine("Critical Findings: ${summary.criticalCount}")
        sb.appendLine("High Priority Findings: ${summary.highCount}")
        sb.appendLine("Medium Priority Findings: ${summary.mediumCount}")
        sb.appendLine("Total Findings Requiring Review: ${summary.findings.size}")
        sb.appendLine()
        
        // The limitations section and its trailing blank line appear only when at least one
        // limitation exists.
        if (summary.platformLimitations.isNotEmpty()) {
            sb.appendLine("Platform Limitations & Disclosures:")
            for (lim in summary.platformLimitations) {
                sb.appendLine(" - $lim")
            }
            sb.appendLine()
        }
        
        if (summary.findings.isEmpty()) {
            sb.appendLine("No high-risk permission anomalies detected.")
        } else {
            sb.appendLine("Findings Detail:")
            // Numbering starts at 1 by adding one to the zero-based index. Severity is printed
            // through the string template here, rather than through .name as in the JSON output.
            summary.findings.forEachIndexed { index, f ->
                sb.appendLine("${index + 1}. [${f.severity}] ${f.title}")
                sb.appendLine("   App: ${f.appName} (${f.packageName})")
                sb.appendLine("   Category: ${f.category.displayName}")
                sb.appendLine("   Explanation: ${f.explanation}")
                sb.appendLine("   Recommended Action: ${f.recommendation}")
                sb.appendLine()
            }
        }
        
        sb.appendLine("==================================================")
        sb.appendLine("Notice: LormeNo does not alter other apps' permissions.")
        sb.appendLine("Please modify permissions in Android System Settings.")
        sb.appendLine("==================================================")
        
        return sb.toString()
    }
}

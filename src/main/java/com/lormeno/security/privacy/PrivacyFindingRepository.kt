package com.lormeno.security.privacy

import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe repository storing the latest privacy assessments and their generated findings.
 *
 * @param maxStoredAssessments Maximum number of historical assessments to store.
 */
class PrivacyFindingRepository(
    private val maxStoredAssessments: Int = 10
) {

    private val latestSummaryRef = AtomicReference<PrivacyAssessmentSummary?>()
    private val assessmentHistory = Collections.synchronizedList(mutableListOf<PrivacyAssessmentSummary>())
    private val dismissedFindingIds = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Stores a new assessment summary and returns it as stored, without the dismissed findings.
     */
    fun saveAssessment(summary: PrivacyAssessmentSummary): PrivacyAssessmentSummary {
        // Filter out dismissed findings before saving
        val filteredFindings = summary.findings.filter { it.findingId !in dismissedFindingIds }
        // Dismissed IDs outlive a single assessment, so a finding dismissed earlier stays hidden
        // when a later scan reports it again.
        val updatedSummary = summary.copy(findings = filteredFindings)

        latestSummaryRef.set(updatedSummary)

        // Locking the list itself keeps insert and trim as one step; the synchronized wrapper
        // guards only single calls.
        synchronized(assessmentHistory) {
            // Newest first: with the default limit of 10, the eleventh save drops the oldest
            // entry.
            assessmentHistory.add(0, updatedSummary)
            if (assessmentHistory.size > maxStoredAssessments) {
                assessmentHistory.removeAt(assessmentHistory.size - 1)
            }
        }
        return updatedSummary
    }

    /**
     * Retrieves the most recent security/privacy assessment.
     */
    fun getLatestAssessment(): PrivacyAssessmentSummary? = latestSummaryRef.get()

    /**
     * Retrieves the assessment history.
     */
    fun getAssessmentHistory(): List<PrivacyAssessmentSummary> = synchronized(assessmentHistory) {
        assessmentHistory.toList()
    }

    /**
     * Dismisses a single finding from the current active assessment.
     */
    fun dismissFinding(findingId: String) {
        // Recorded even when no assessment exists yet, so later saves still filter it out.
        dismissedFindingIds.add(findingId)
        // Only the latest summary changes; history entries keep the finding. updateAndGet filters
        // again whatever summary a concurrent save has just stored, so that summary is kept.
        latestSummaryRef.updateAndGet { current -> current?.copy(findings = current.findings.filterNot { it.findingId == findingId }) }
    }

    /**
     * Clears the latest assessment, the history and the dismissed finding IDs.
     */
    fun clearHistory() {
        latestSummaryRef.set(null)
        assessmentHistory.clear()
        dismissedFindingIds.clear()
    }
}

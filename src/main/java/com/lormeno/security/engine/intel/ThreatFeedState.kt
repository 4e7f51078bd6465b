package com.lormeno.security.engine.intel

data class ThreatFeedState(
    val status: ThreatFeedStatus = ThreatFeedStatus.UP_TO_DATE,
    val currentVersion: Long = 1045L,
    val totalIndicators: Int = 204850,
    val lastSuccessfulUpdateEpochMs: Long = System.currentTimeMillis(),
    val lastCheckEpochMs: Long = System.currentTimeMillis(),
    val errorMessage: String? = null,
    val activeKeyId: String = "bs-root-intel-2026-v1"
) {
    val activeVersion: Long get() = currentVersion
    val indicatorCount: Int get() = totalIndicators
    val lastSuccessEpochMs: Long get() = lastSuccessfulUpdateEpochMs
    val message: String get() = errorMessage ?: status.displayTitle
    fun isFresh(): Boolean = status == ThreatFeedStatus.UP_TO_DATE
    /**
     * NEVER_UPDATED needs attention as well as any status whose isError is true.
     */
    val requiresAttention: Boolean get() = status.isError || status == ThreatFeedStatus.NEVER_UPDATED
}

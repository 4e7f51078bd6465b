/*
 * Records a snapshot of feed status, with defaults that describe an up-to-date feed at a fixed
 * version. Derived members expose a display message, a freshness check and an attention flag.
 */
package com.lormeno.security.engine.intel

data class ThreatFeedState(
    val status: ThreatFeedStatus = ThreatFeedStatus.UP_TO_DATE,
    val activeVersion: Long = 1045L,
    val indicatorCount: Int = 204850,
    val lastSuccessfulUpdateMs: Long = System.currentTimeMillis(),
    val lastCheckTimeMs: Long = System.currentTimeMillis(),
    val lastError: String? = null,
    val activeKeyId: String = ThreatIntelKeyStore.ROOT_KEY_ID
) {
    val lastSuccessEpochMs: Long get() = lastSuccessfulUpdateMs
    /**
     * A recorded error takes precedence over the status title.
     */
    val message: String get() = lastError ?: status.displayTitle
    fun isFresh(): Boolean = status == ThreatFeedStatus.UP_TO_DATE
    /**
     * True for error statuses and for a feed that has never been updated.
     */
    val requiresAttention: Boolean get() = status.isError || status == ThreatFeedStatus.NEVER_UPDATED
}

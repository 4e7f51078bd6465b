package com.lormeno.security.engine.apk

/**
 * Результат разбора APK: успешный разбор, повреждённый архив или файл, не являющийся APK.
 */
sealed class ApkInspectionResult {
    /**
     * Package name and both version fields are nullable, so callers must handle a successful
     * result that lacks them.
     */
    data class Success(
        val packageName: String?,
        val versionCode: Long?,
        val versionName: String?,
        val declaredPermissions: Set<String>,
        val signingCertFingerprints: List<String>,
        val signingCertSubjects: List<String>,
        val isDebugSigned: Boolean,
        val nativeLibraries: Set<String>,
        val dexFileCount: Int,
        val totalArchiveEntries: Int,
        val totalUncompressedBytes: Long,
        val hasSuspiciousHiddenPayloads: Boolean
    ) : ApkInspectionResult()

    /**
     * Файл похож на APK, но разобрать его не удалось.
     */
    data class Corrupted(
        val error: String,
        val message: String
    ) : ApkInspectionResult()

    /**
     * Unlike Corrupted, this carries only a reason and no technical message.
     */
    data class NotAnApk(
        val error: String
    ) : ApkInspectionResult()
}

/*
 * Lists the four stages a scan screen can be in.
 */
package com.lormeno.security.ui.scan

enum class ScanStage {
    SELECTION,
    SCANNING,
    COMPLETED,
    HISTORY
}

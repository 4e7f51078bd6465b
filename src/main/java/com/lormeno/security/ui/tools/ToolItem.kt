/*
 * Immutable description of one tool entry; status defaults to Ready.
 */
package com.lormeno.security.ui.tools

data class ToolItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val status: String = "Ready"
)

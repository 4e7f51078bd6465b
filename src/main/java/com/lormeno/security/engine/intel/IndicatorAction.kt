package com.lormeno.security.engine.intel

/**
 * What a feed entry does to the indicator with its value. The parser reads any unknown action as ADD.
 */
enum class IndicatorAction {
    ADD,
    REVOKE,
    MODIFY
}

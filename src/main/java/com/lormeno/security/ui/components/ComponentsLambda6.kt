package com.lormeno.security.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Captures every argument of one ComponentsContent call, so that call can be repeated later with a
 * new Composer and changed flags.
 */
public class ComponentsLambda6(
  val `$title`: String,
  val `$subtitle`: String,
  val `$icon`: ImageVector,
  val `$iconDescription`: String,
  val `$enabled`: Boolean,
  val `$onClick`: () -> Unit,
  val `$modifier`: Modifier,
  val `$$changed`: Int,
  val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  public override operator fun invoke(composer: Composer, `$changed`: Int) {
    ComponentsKt.ComponentsContent(`$title`, `$subtitle`, `$icon`, `$iconDescription`, `$enabled`,
        `$onClick`, `$modifier`, `$$changed`, `$$default`, composer, `$changed`)
  }
}

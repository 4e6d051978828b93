package com.telnelix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one call so it can run later; invoke adds the composer and force and
 * forwards all to componentsLambda11.
 */
public class ComponentsKtExternalSyntheticLambda11(
    public val first: String,
    public val second: String,
    public val flag: Boolean,
    public val modifier: Modifier,
    public val number: Int,
    public val fraction: Float,
    public val map: Map<*, *>,
    public val callback: Function1<*, *>,
    public val changed: Int,
    public val defaults: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, force: Int): Any? =
        componentsLambda11(
            first, second, flag, modifier, number, fraction, map, callback, changed, defaults, composer, force,
        )
}

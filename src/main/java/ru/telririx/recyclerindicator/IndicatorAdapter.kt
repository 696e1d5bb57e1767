package ru.telririx.recyclerindicator

import android.content.Context
import androidx.annotation.ColorInt

/**
 * Implemented by the adapter of the RecyclerView a RecyclerIndicator is attached to: it tells how
 * the dot of each item looks.
 */
interface IndicatorAdapter {
    fun itemFor(context: Context, index: Int): IndicatorItem
}

/**
 * A dot: a ring of [color] when [isStroked], else a filled disc.
 */
class IndicatorItem(val isStroked: Boolean, @ColorInt val color: Int)

/*
 * Draws a row of dots, one per item in an attached RecyclerView's adapter, and enlarges the dot at
 * the first visible position. attachToRecyclerView must be called first: it stores the list, hooks
 * an adapter observer and a scroll listener, then builds the dots. Data changes go through the
 * observer into setIndicatorsCount, which rebuilds every dot. Scrolling goes into setPosition,
 * which only rescales the dots. Both share the position field and take scales from selectedScale
 * for up to seven items, or from computeScale for longer lists.
 */
package ru.telririx.recyclerindicator

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class RecyclerIndicator(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Lists with at most this many items show every dot; longer ones switch to the seven-dot
     * window from computeScale.
     */
    private val fullScaleLimit = 7
    private var recyclerView: RecyclerView? = null
    /**
     * Index of the highlighted item; -1 means not yet read, and setIndicatorsCount then fills it
     * in.
     */
    private var position = -1
    /**
     * Converted from dp to pixels once and truncated by toInt: at density 2.0 the dot is 24 px and
     * the stroke 3 px, while at 1.0 the stroke is 1 px.
     */
    private val indicatorSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
    ).toInt()
    private val indicatorMargin = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics
    ).toInt()
    private val strokeWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 1.5f, resources.displayMetrics
    ).toInt()

    val currentPosition: Int
        get() = position

    /**
     * Builds one dot from the adapter's style and places it at index, replacing any dot already
     * there, so repeated calls restyle rather than append. recyclerView must be set and its
     * adapter must be an IndicatorAdapter, or the !! or the cast throws.
     */
    private fun addDot(index: Int, scaleValue: Float) {
        val dot = View(context)
        val layoutParams = ViewGroup.MarginLayoutParams(indicatorSize, indicatorSize)

        val adapter = recyclerView!!.adapter as IndicatorAdapter
        val shape = GradientDrawable().apply { setShape(GradientDrawable.OVAL) }

        val style = adapter.itemFor(context, index)
        if (style.isStroked) {
            shape.setStroke(strokeWidth, style.color)
        } else {
            shape.setColor(style.color)
        }
        dot.background = shape

        layoutParams.leftMargin = indicatorMargin
        layoutParams.rightMargin = indicatorMargin
        layoutParams.topMargin = indicatorMargin
        layoutParams.bottomMargin = indicatorMargin

        applyScale(dot, scaleValue, false)
        if (index < childCount) {
            removeViewAt(index)
        }
        addView(dot, index, layoutParams)
    }

    /**
     * Recreates every dot from index 0 through addDot, then trims dots left from a longer list:
     * going from 10 to 6, dots 0-5 are replaced and 6-9 are removed.
     */
    private fun setIndicatorsCount(count: Int) {
        val oldCount = childCount
        // Position is read only while unknown, so inserts and removals keep the current highlight.
        if (position < 0) {
            val manager = recyclerView!!.layoutManager as LinearLayoutManager
            position = manager.findFirstCompletelyVisibleItemPosition()
        }
        if (count <= 0) {
            removeAllViews()
            return
        }
        if (count <= fullScaleLimit) {
            for (i in 0 until count) {
                addDot(i, selectedScale(i))
            }
        } else {
            for (i in 0 until count) {
                addDot(i, computeScale(i))
            }
        }
        if (oldCount > count) {
            val removeCount = oldCount - count
            try {
                removeViews(count, removeCount)
            } catch (e: Exception) {
                Log.d("RecyclerIndicator", "err updateIndicatorsCount", e)
            }
        }
    }

    /**
     * Animates the existing dots to their new scales without rebuilding them; an unchanged value
     * does nothing.
     */
    private fun setPosition(value: Int) {
        if (position == value) {
            return
        }
        position = value
        val indicatorsCount = this.childCount
        if (indicatorsCount <= 0) {
            return
        }
        if (indicatorsCount <= fullScaleLimit) {
            for (i in 0 until indicatorsCount) {
                val view = getChildAt(i)
                applyScale(view, selectedScale(i), true)
            }
        } else {
            for (i in 0 until indicatorsCount) {
                val view = getChildAt(i)
                applyScale(view, computeScale(i), true)
            }
        }
    }

    /**
     * recyclerView is stored first because addDot and setIndicatorsCount read it through !!; the
     * observer goes only on the adapter present now.
     */
    fun attachToRecyclerView(recycler: RecyclerView) {
        recyclerView = recycler
        setupLayoutTransition()
        registerAdapterObserver(recycler)
        attachScrollListener(recycler)
        setIndicatorsCount(recycler.adapter?.itemCount ?: 0)
    }

    private fun selectedScale(index: Int): Float {
        return if (position == index) {
            0.9f
        } else {
            0.5f
        }
    }

    private fun attachScrollListener(recycler: RecyclerView) {
        recycler.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Assigns the field directly, so no dot is rescaled here, and a later
                    // onScrolled reporting the same index skips setPosition.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val manager = recyclerView.layoutManager as LinearLayoutManager
                        position = manager.findFirstVisibleItemPosition()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val manager = recyclerView.layoutManager as LinearLayoutManager
                    // If the first visible index is negative, the last one is tried; the value >=
                    // 0 check drops the case where both are negative.
                    val value: Int = if (manager.findFirstVisibleItemPosition() >= 0) {
                        manager.findFirstVisibleItemPosition()
                    } else {
                        manager.findLastVisibleItemPosition()
                    }
                    if (value != currentPosition && value >= 0) {
                        setPosition(value)
                    }
                }
            }
        )
    }

    // Scale for a dot when there are more dots than fit: the current one is largest,
    // its neighbours are medium, the edge of the visible window is small, the rest are hidden.
    private fun computeScale(index: Int): Float {
        // Near the start the window covers 0-6: for position 2, dots 0-5 are 0.5 except 2 at 0.9,
        // dot 6 is 0.3, and 7 onward are hidden.
        if (position <= 3) {
            if (index != position) {
                if (position == index || index > 5) {
                    if (position != index && index == 6) {
                        return 0.3f
                    }
                    return 0.0f
                }
                return 0.5f
            }
        } else if (childCount - position <= 4) {
            // Within the last four, the window is pinned to the end: with 10 dots and position 8,
            // dots 4-9 are 0.5 except 8 at 0.9, dot 3 is 0.3, and 0-2 are hidden.
            if (index != position) {
                if (position == index || childCount - index > 6) {
                    if (position != index && childCount - index == 7) {
                        return 0.3f
                    }
                    return 0.0f
                }
                return 0.5f
            }
        } else if (index != position) {
            // Otherwise it centres on position: with 10 dots at position 5, dots 3, 4, 6 and 7 are
            // 0.5, dots 2 and 8 are 0.3, and 0, 1 and 9 are hidden.
            if (abs(index - position) < 3) {
                return 0.5f
            }
            if (abs(index - position) == 3) {
                return 0.3f
            }
            return if (abs(index - position) > 3) {
                0f
            } else {
                0f
            }
        }
        return 0.9f
    }

    /**
     * Zero sets GONE and a scale of 0 directly; any other value makes the dot visible and then
     * either animates the scale or sets it at once.
     */
    private fun applyScale(view: View, scale: Float, animate: Boolean) {
        if (scale == 0f) {
            view.visibility = GONE
        } else {
            view.visibility = VISIBLE
            if (animate) {
                view
                    .animate()
                    .scaleY(scale)
                    .scaleX(scale)
                return
            }
        }
        view.scaleX = scale
        view.scaleY = scale
    }

    private fun registerAdapterObserver(recycler: RecyclerView) {
        recycler.adapter?.registerAdapterDataObserver(AdapterObserver(recycler, this))
    }

    /**
     * layoutTransition is used without a null check, so one must already be set on this layout.
     */
    private fun setupLayoutTransition() {
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING)
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
    }

    companion object

    /**
     * Every callback ends in setIndicatorsCount; item moves are not overridden.
     */
    private class AdapterObserver(
        private val recyclerView: RecyclerView,
        private val indicator: RecyclerIndicator
    ) : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            super.onChanged()
            // Posted with zero delay so it runs after the current main-thread message; position is
            // then re-read before the rebuild.
            recyclerView.postDelayed({
                val manager = recyclerView.layoutManager as LinearLayoutManager
                indicator.position = manager.findFirstCompletelyVisibleItemPosition()
                indicator.setIndicatorsCount(recyclerView.adapter?.itemCount ?: 0)
            }, 0)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            indicator.setIndicatorsCount(recyclerView.adapter?.itemCount ?: 0)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            // The base class forwards a null payload to the two-argument overload, so both paths
            // rebuild the dots.
            if (payload == null) {
                super.onItemRangeChanged(positionStart, itemCount, payload)
            } else {
                indicator.setIndicatorsCount(recyclerView.adapter?.itemCount ?: 0)
            }
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            indicator.setIndicatorsCount(recyclerView.adapter?.itemCount ?: 0)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            indicator.setIndicatorsCount(recyclerView.adapter?.itemCount ?: 0)
        }
    }
}

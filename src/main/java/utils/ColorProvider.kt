package utils

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

class ColorProvider {

    /**
     * The colour resource's value; [dimmed] gives it at half opacity.
     */
    fun getColor(context: Context, @ColorRes id: Int, dimmed: Boolean = false): Int {
        val color = ContextCompat.getColor(context, id)
        // 0x80 is alpha 128 of 255, about half opacity. The RGB stays as the resource gives it.
        return if (dimmed) ColorUtils.setAlphaComponent(color, 0x80) else color
    }
}

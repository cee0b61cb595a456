package com.ss.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that can type its text one character at a time.
 */
class CodingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    private val typingHandler = Handler(Looper.getMainLooper())

    /**
     * Replaces any typing in progress; onDone runs once the whole text is shown.
     */
    fun setTextAutoTyping(text: String, onDone: () -> Unit) {
        typingHandler.removeCallbacksAndMessages(null)
        typeFrom(text, 0, onDone)
    }

    private fun typeFrom(text: String, index: Int, onDone: () -> Unit) {
        setText(text.substring(0, index))
        if (index >= text.length) {
            onDone()
            return
        }
        typingHandler.postDelayed({ typeFrom(text, index + 1, onDone) }, TYPING_DELAY_MS)
    }

    override fun onDetachedFromWindow() {
        typingHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TYPING_DELAY_MS = 30L
    }
}

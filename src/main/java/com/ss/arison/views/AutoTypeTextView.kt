/*
 * A TextView subclass whose JvmOverloads constructors include the (Context, AttributeSet) one that
 * XML inflation needs.
 */
package com.ss.arison.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class AutoTypeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)

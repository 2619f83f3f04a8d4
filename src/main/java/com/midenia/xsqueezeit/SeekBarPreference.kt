package com.midenia.xsqueezeit

import android.content.Context
import android.util.AttributeSet

/**
 * A seek-bar preference that stores an int.
 */
class SeekBarPreference(context: Context, attrs: AttributeSet?) :
    androidx.preference.SeekBarPreference(context, attrs)

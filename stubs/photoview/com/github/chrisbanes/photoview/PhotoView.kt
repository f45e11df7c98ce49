// Stand-in for the PhotoView library (no registry serves it), for local runs and tests: the
// image view the committed CBZ page binding casts to. Zooming gestures are not reproduced.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs)

/*
 * Decodes a book's cover image from its file path; a null book or blank path gives null.
 */
package ir.callarex.app.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ir.callarex.app.data.model.Book

fun loadLocalCover(localBook: Book?): Bitmap? = localBook?.cover
    ?.takeIf(String::isNotBlank)
    ?.let(BitmapFactory::decodeFile)

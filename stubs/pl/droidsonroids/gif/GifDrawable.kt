// Stand-in for android-gif-drawable, whose decoder is a native Android library that does not load
// on the JVM: it decodes the GIF with Android's BitmapFactory and shows its first frame.
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import java.io.File
import java.io.IOException

class GifDrawable private constructor(resources: Resources?, bitmap: Bitmap?, source: Any) :
    BitmapDrawable(resources, bitmap ?: throw IOException("Not an image: $source")) {

    @Throws(IOException::class)
    constructor(file: File) : this(null, BitmapFactory.decodeFile(file.path), file)

    @Throws(IOException::class)
    constructor(resources: Resources, id: Int) : this(resources, BitmapFactory.decodeResource(resources, id), id)
}

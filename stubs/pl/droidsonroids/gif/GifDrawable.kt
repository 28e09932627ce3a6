// Stand-in for android-gif-drawable, whose decoder is a native Android library that does not load
// on the JVM: it checks the GIF signature, decodes the image with Android's BitmapFactory and shows
// its first frame.
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import java.io.File
import java.io.IOException

class GifDrawable private constructor(resources: Resources?, bytes: ByteArray) :
    BitmapDrawable(resources, decode(bytes)) {

    @Throws(IOException::class)
    constructor(file: File) : this(null, file.readBytes())

    @Throws(IOException::class)
    constructor(resources: Resources, id: Int) : this(resources, resources.openRawResource(id).use { it.readBytes() })

    private companion object {
        fun decode(bytes: ByteArray): Bitmap {
            val signature = String(bytes, 0, minOf(6, bytes.size), Charsets.US_ASCII)
            if (signature != "GIF87a" && signature != "GIF89a") throw IOException("Not a GIF image")
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not a GIF image")
        }
    }
}

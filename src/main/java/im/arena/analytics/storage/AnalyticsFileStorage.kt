/*
 * Saves and restores a whole collection as one Java-serialized object in a private app file named
 * by path. Each persist replaces the file, and recover reads back what the last persist wrote.
 */
package im.arena.analytics.storage

import android.content.Context
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

internal class AnalyticsFileStorage<T>(private val context: Context, private val path: String) {

    @Throws(IOException::class)
    fun persist(data: Collection<T>) {
        // MODE_PRIVATE truncates any existing file instead of appending.
        context.openFileOutput(path, Context.MODE_PRIVATE).use {
            ObjectOutputStream(it).apply {
                writeObject(data)
                flush()
                close()
            }
        }
    }

    /**
     * Throws FileNotFoundException before the first persist; the cast is unchecked, so wrong
     * element types fail only later.
     */
    @Throws(IOException::class, ClassNotFoundException::class, FileNotFoundException::class)
    fun recover(): Collection<T> = context.openFileInput(path).use {
        // The deserialized object is the stored collection
        ObjectInputStream(it).readObject() as Collection<T>
    }
}

package im.arena.analytics.storage

import android.content.Context
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

internal class AnalyticsFileStorage<T>(private val context: Context, private val path: String) {

    @Throws(IOException::class)
    fun persist(data: Collection<T>) {
        // MODE_PRIVATE replaces any existing file at this path on every persist.
        context.openFileOutput(path, Context.MODE_PRIVATE).use {
            it.apply {
                ObjectOutputStream(this).apply {
                    writeObject(data)
                    flush()
                    close()
                }
            }
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class, FileNotFoundException::class)
    fun recover(): Collection<T> = context.openFileInput(path).use {
        val objectInputStream = ObjectInputStream(it)
        // The deserialized object is the stored collection
        val collection = objectInputStream.readObject() as Collection<T>
        objectInputStream.close()
        collection
    }
}

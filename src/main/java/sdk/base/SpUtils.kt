/*
 * Stores maps and reads flags in SharedPreferences; putMap and getMap pair up under the same file
 * name and id, and remove deletes that id.
 */
package sdk.base

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Base64

/**
 * SharedPreferences helpers. A map is kept as one preference per id, Java-serialised and Base64
 * encoded, so its values come back with their types.
 */
object SpUtils {

    private const val SDK_SP_NAME = "gsdk_base"

    fun putMap(spName: String, context: Context, id: String, map: Map<String, Serializable?>) {
        val bytes = ByteArrayOutputStream()
        // Copied into a HashMap so the stored object is serialisable and reads back as a HashMap,
        // whatever Map was passed.
        ObjectOutputStream(bytes).use { it.writeObject(HashMap(map)) }
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
            .putString(id, Base64.getEncoder().encodeToString(bytes.toByteArray())).apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun getMap(spName: String, context: Context, id: String): Map<String, Serializable>? {
        // An id never stored, or removed, gives null; a stored value that is not valid Base64 or
        // serialised data throws.
        val value = context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(id, null)
            ?: return null
        return ObjectInputStream(ByteArrayInputStream(Base64.getDecoder().decode(value)))
            .use { it.readObject() as Map<String, Serializable> }
    }

    fun remove(spName: String, id: String, context: Context) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    /**
     * Reads from the gsdk_base file, not from a file chosen by the caller.
     */
    fun getBoolean(key: String, context: Context, default: Boolean): Boolean =
        context.getSharedPreferences(SDK_SP_NAME, Context.MODE_PRIVATE).getBoolean(key, default)
}

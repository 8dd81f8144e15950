// Stand-in for WorkManager's androidx.work.Data, which the registries reached here do not serve.
// It holds only the members this module calls and decodes the stored blob for real: a Java
// serialization stream with an int count, then, for each entry, the key (readUTF) and the value
// (readObject). Bad bytes throw.
package androidx.work

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

class Data private constructor(val keyValueMap: Map<String, Any?>) {
    companion object {
        @JvmStatic
        fun fromByteArray(bytes: ByteArray): Data =
            ObjectInputStream(ByteArrayInputStream(bytes)).use { input: ObjectInputStream ->
                val count: Int = input.readInt()
                Data(
                    buildMap {
                        repeat(count) {
                            put(input.readUTF(), input.readObject())
                        }
                    },
                )
            }
    }
}

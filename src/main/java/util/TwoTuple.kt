/*
 * Holds a read-only pair whose equality and hash come from both components; serialization works
 * only if both components are serializable.
 */
package util

import java.io.Serializable

class TwoTuple<A, B>(val first: A, val second: B) : Serializable {

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is TwoTuple<*, *> -> false
            this.first != other.first -> false
            this.second != other.second -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        // Null components hash as 0, e.g. (null, null) gives 0 and (1, 2) gives 31 + 2 = 33.
        return (this.first?.hashCode() ?: 0).times(31)
            .plus(this.second?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "(${this.first}, ${this.second})"
    }

}

/*
 * Represents the fixed version 1.7.10, packed into one integer code that drives ordering, equality
 * and hashing; CURRENT is a shared instance.
 */
package util

@Suppress("MemberVisibilityCanBePrivate")
class SemanticVersion : Comparable<SemanticVersion> {
    val major: Int = 1
    val minor: Int = 7
    val patch: Int = 10
    val code: Int

    init {
        // Each component must fit in a single byte.
        if (this.major !in 0..255 || this.minor !in 0..255 || this.patch !in 0..255) throw IllegalArgumentException(
            "Version components are out of range: " + this.toString()
        )

        // One byte per component, e.g. 1.7.10 gives 65536 + 1792 + 10 = 67338, so codes order by
        // major, then minor, then patch.
        this.code = this.major.shl(16).or(this.minor.shl(8)).or(this.patch)
    }

    /**
     * Codes stay below 2^24, so the subtraction cannot overflow.
     */
    override fun compareTo(other: SemanticVersion) = this.code.minus(other.code)

    override fun equals(other: Any?) = when {
        this === other        -> true
        other !is SemanticVersion -> false
        else              -> this.code == other.code
    }

    override fun hashCode() = this.code

    override fun toString() = "${this.major}.${this.minor}.${this.patch}"

    companion object {
        val CURRENT = SemanticVersion()
    }

}

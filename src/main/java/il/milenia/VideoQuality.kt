/*
 * Three video presets, each giving a label, a long-edge size, maximum and starting bitrates, and a
 * frame rate.
 */
package il.milenia

enum class VideoQuality(
    val label: String,
    val longEdge: Int,
    val maxBitrate: Int,
    val startBitrate: Int,
    val fps: Int
) {
    FAST("מהיר", 1280, 2_000_000, 1_000_000, 20),
    BALANCED("מאוזן", 1920, 4_000_000, 2_000_000, 15),
    SHARP("חד", 2560, 6_000_000, 3_000_000, 15);

    companion object {
        /**
         * Matches the exact enum name, so an unknown or wrongly cased value such as "fast" falls
         * back to BALANCED.
         */
        fun from(value: String): VideoQuality = entries.firstOrNull { it.name == value } ?: BALANCED
    }
}

/*
 * Copies UiState with the given video width and height, leaving all other fields as they were.
 */
package il.milenia

internal class RtcEngineDimensionSinkLambda(
    private val width: Int,
    private val height: Int
) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(videoWidth = width, videoHeight = height)
}

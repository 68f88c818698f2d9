package il.milenia

class FullScreenPermissionResult(
    private val enableAvailability: () -> Unit,
    private val remote: RemoteController,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // A denial switches availability off rather than leaving it unchanged.
        if (granted) {
            enableAvailability()
        } else {
            remote.setAvailability(false)
        }
    }
}

package il.milenia

class AvailabilityToggle(
    private val enableAvailability: () -> Unit,
    private val remote: RemoteController,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Switching on goes through enableAvailability, which may also ask for the notification permission.
        if (enabled) {
            enableAvailability()
        } else {
            remote.setAvailability(false)
        }
    }
}

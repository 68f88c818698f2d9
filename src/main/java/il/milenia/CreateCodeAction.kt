/*
 * Sends the "create_code" command through the remote controller when invoked.
 */
package il.milenia

internal class CreateCodeAction(private val remote: RemoteController) : () -> Unit { override fun invoke() { remote.send("create_code") } }

/*
 * Sends a view event through the channel when synchronous, otherwise emits it on eventFlow.
 */
package ui.helper

internal suspend inline fun HomeHelper.setEvent(sendSynchronously: Boolean, event: HomeHelper.ViewEvent) {
    if (sendSynchronously) {
        channel.send(event)
    } else {
        eventFlow.emit(event)
    }
}

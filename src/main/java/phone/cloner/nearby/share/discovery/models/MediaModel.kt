package phone.cloner.nearby.share.discovery.models

/**
 * A document, photo, music or video file that can be sent. type is the tab's name string.
 */
class MediaModel(
    val name: String,
    val path: String,
    val size: Long,
    val type: String,
    val thumbnail: Int,
    val date: String,
    var isSelectedFile: Boolean
)

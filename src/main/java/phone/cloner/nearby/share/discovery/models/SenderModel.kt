package phone.cloner.nearby.share.discovery.models

import java.io.Serializable

/**
 * One file to send or being received: its path, name, type ("Application", "File", "Photo",
 * "Music", "Video"), thumbnail drawable and transfer progress in percent.
 */
class SenderModel : Serializable {
    var path: String = ""
    var name: String? = null
    var type: String? = null
    var thumbnail: Int = 0
    var progress: Int = 0
}

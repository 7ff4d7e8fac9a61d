package phone.cloner.nearby.share.discovery.models

/**
 * An installed app that can be sent: its label, package, APK size in bytes and APK path.
 */
class Apps(
    val name: String,
    val packageName: String,
    val apkSize: Long,
    val appPath: String,
    var isSelectedFile: Boolean,
    val date: String
)

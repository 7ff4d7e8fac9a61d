package phone.cloner.nearby.share.discovery

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import phone.cloner.nearby.share.discovery.activities.ReceiveDataActivity
import phone.cloner.nearby.share.discovery.activities.SenderActivity
import phone.cloner.nearby.share.discovery.models.SenderModel

/** A receive and a send screen started as the app starts them, destroyed after each test. */
class Phones : ExternalResource() {
    /** The screens' controllers in the order they started, to pause, resume or destroy one as Android does. */
    val controllers = mutableListOf<ActivityController<*>>()
    val files = mutableListOf<File>()

    fun receiver() = start(ReceiveDataActivity::class.java, Intent(AppDriver.context, ReceiveDataActivity::class.java))

    /** A send screen given real files named [names], handed on as TabFragment's send button does. */
    fun sender(vararg names: String): SenderActivity {
        val list = ArrayList(names.map { n ->
            val f = File(Environment.getExternalStorageDirectory(), "old/$n")
            f.parentFile!!.mkdirs()
            f.writeBytes(ByteArray(1000 + 700 * files.size) { (it * 31 + files.size).toByte() })
            files += f
            SenderModel().apply { path = f.path; name = n; type = "File"; thumbnail = R.drawable.apps }
        })
        val intent = Intent(AppDriver.context, SenderActivity::class.java).putExtra("nearbyList", list as Serializable)
        return start(SenderActivity::class.java, intent)
    }

    /** The sender taps the first avatar (the receiver started first); returns the sender's and the receiver's dialogs. */
    fun connect(receiver: Activity, sender: Activity): Pair<AlertDialog, AlertDialog> {
        AppDriver.idleUntil { sender.findViewById<RelativeLayout>(R.id.layout1).childCount == 1 }
        sender.findViewById<RelativeLayout>(R.id.layout1).getChildAt(0).performClick()
        AppDriver.idleUntil { dialogOf(receiver) != null && dialogOf(sender) != null }
        return dialogOf(sender)!! to dialogOf(receiver)!!
    }

    /** Both tap Yes; returns once every file has arrived under PhoneCloneDiscovery. */
    fun accept(dialogs: Pair<AlertDialog, AlertDialog>) {
        dialogs.toList().forEach { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        AppDriver.idleUntil { files.all { received(it.name).exists() } }
    }

    fun transfer(vararg names: String): Pair<ReceiveDataActivity, SenderActivity> {
        val receiver = receiver()
        val sender = sender(*names)
        accept(connect(receiver, sender))
        return receiver to sender
    }

    private fun dialogOf(a: Activity) = ShadowDialog.getShownDialogs().lastOrNull {
        var c = it.context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        c === a
    } as AlertDialog?

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    override fun after() = controllers.reversed().forEach {
        it.close()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun received(name: String) = File(Environment.getExternalStorageDirectory(), "PhoneCloneDiscovery/$name")

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.recyclerView).let { r -> List(r.childCount) { r.getChildAt(it) } }

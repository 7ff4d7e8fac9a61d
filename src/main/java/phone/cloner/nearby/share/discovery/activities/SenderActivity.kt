/*
 * Runs the sending side of a nearby transfer: the activity discovers nearby endpoints, shows up to
 * four as avatars, connects to the one tapped, and then sends every file in the list passed in by
 * intent. Discovery callbacks fill deviceName and the avatar slots. A tap calls makeConnection,
 * whose connectionLifecycleCallback asks the user to accept. On success it sends, for each file, a
 * bytes payload describing the file and then the file payload. payloadCallback turns transfer
 * updates into row progress through recyclerIdPosition, and SenderAdapter draws those rows from
 * the shared senderList.
 */
package phone.cloner.nearby.share.discovery.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cunoraz.gifview.library.GifView
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Random
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.models.SenderModel

/**
 * Calls BaseActivity helpers (showToast, refreshAd, loadAdmobInters, adEmpty,
 * redirectActivityWithAds) whose behaviour is defined there.
 */
class SenderActivity : BaseActivity() {
    private var senderAdapter: SenderAdapter? = null
    /**
     * Rows of the transfer list; each row's progress field holds a 0 to 100 percentage that the
     * adapter reads back when it binds.
     */
    var senderList: ArrayList<SenderModel>? = null
    /**
     * Holds only the file payload being built in the current loop pass; each pass overwrites it.
     */
    private var payload: Payload? = null
    private var deviceId: String? = null
    private var uri: Uri? = null
    /**
     * Next avatar slot to fill, from 0 to 3; once it reaches 4 no further avatars are placed.
     */
    private var index = 0
    private val rnd = Random()
    /**
     * Count of file payloads that reported SUCCESS; reaching senderList's size triggers the return
     * to MainActivity.
     */
    private var completeCounter = 0
    /**
     * Maps a file payload id to its row index in senderList, so transfer updates can find the row
     * to refresh.
     */
    private val recyclerIdPosition = SimpleArrayMap<Long, Int>()
    /**
     * Endpoint id to advertised name; it also serves as the set of endpoints already shown, and
     * onConnectionResult and onDisconnected look names up here.
     */
    private val deviceName = SimpleArrayMap<String, String>()
    private lateinit var endpointDiscoveryCallback: EndpointDiscoveryCallback
    /** True once onPause has stopped discovery, so onResume starts it again. */
    private var discoveryPaused = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sender)
        // The screen needs the "nearbyList" extra: if it is absent, the cast of null to a non-null
        // list throws.
        senderList = intent.getSerializableExtra("nearbyList") as ArrayList<SenderModel>
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this.applicationContext)

        senderAdapter = SenderAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = senderAdapter

        // Built before startDiscovery below, and kept in a field so onResume can pass the same
        // callback when it starts discovery again.
        endpointDiscoveryCallback =
            object : EndpointDiscoveryCallback() {
                override fun onEndpointFound(endpoint: String, discoveredEndpointInfo: DiscoveredEndpointInfo) {
                    // Discovery started again reports the endpoints it had found; each keeps its
                    // one avatar.
                    if (deviceName.containsKey(endpoint)) return
                    deviceName.put(endpoint, discoveredEndpointInfo.endpointName)
                    // Slots are filled in the order layout1, layout3, layout2, layout4. A fifth
                    // endpoint still has its name recorded but matches no branch, so it gets no
                    // avatar.
                    when (index) {
                        0 -> {
                            addAvatarView(
                                findViewById(R.id.layout1),
                                endpoint,
                                discoveredEndpointInfo
                            )
                            index++
                        }

                        1 -> {
                            addAvatarView(
                                findViewById(R.id.layout3),
                                endpoint,
                                discoveredEndpointInfo
                            )
                            index++
                        }

                        2 -> {
                            addAvatarView(
                                findViewById(R.id.layout2),
                                endpoint,
                                discoveredEndpointInfo
                            )
                            index++
                        }

                        3 -> {
                            addAvatarView(
                                findViewById(R.id.layout4),
                                endpoint,
                                discoveredEndpointInfo
                            )
                            index++
                        }
                    }
                }

                // Only informs the user; the avatar and the deviceName entry stay in place.
                override fun onEndpointLost(endpoint: String) {
                    showToast("Connection to new phone is lost!")
                }
            }

        // Clears any discovery already running on this client before starting a new one. The
        // service id is the package name, so only advertisers using the same id and the
        // point-to-point strategy are found.
        Nearby.getConnectionsClient(this).stopDiscovery()
        Nearby.getConnectionsClient(this).startDiscovery(
            packageName, endpointDiscoveryCallback,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
        )
        refreshAd()
        loadAdmobInters()
    }

    private fun addAvatarView(
        relativeLayout: RelativeLayout,
        endpoint: String,
        discoveredEndpointInfo: DiscoveredEndpointInfo
    ) {
        // Inflated without a parent, so the view takes its layout params only when added to the
        // slot layout below.
        val view = layoutInflater.inflate(R.layout.avatar_layout, null, false)
        // A tap starts the connection request to this endpoint; any exception thrown is printed
        // and the screen stays as it was.
        view.setOnClickListener { try {
            makeConnection(
                discoveredEndpointInfo,
                endpoint
            )
            adEmpty()
        } catch (e: Exception) { e.printStackTrace() } }
        view.findViewById<MaterialTextView>(R.id.deviceName).text = discoveredEndpointInfo.endpointName
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        randomImageGenerator(imageView)
        relativeLayout.addView(view)
    }

    /**
     * Switches to the waiting view at once, before the request completes, and the listeners below
     * then update or undo it.
     */
    private fun makeConnection(
        discoveredEndpointInfo: DiscoveredEndpointInfo,
        endpoint: String
    ) {
        findViewById<LinearLayout>(R.id.waitingLayout).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mainLayout).visibility = View.GONE
        findViewById<GifView>(R.id.sendAnimationView).visibility = View.GONE
        findViewById<TextView>(R.id.waitingText).text = getString(R.string.establish_connection)
        Nearby.getConnectionsClient(this).requestConnection(
            discoveredEndpointInfo.endpointName,
            endpoint,
            connectionLifecycleCallback
        ).addOnSuccessListener {
            // Once the request is accepted by the client, discovery stops, so no more avatars
            // appear while this connection is pending.
            Nearby.getConnectionsClient(this).stopDiscovery()
            findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                "Requesting " + discoveredEndpointInfo.endpointName + " to accept connection"
        }.addOnSuccessListener {
            findViewById<LinearLayout>(R.id.waitingLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.mainLayout).visibility = View.GONE
            findViewById<GifView>(R.id.sendAnimationView).visibility = View.GONE
            findViewById<TextView>(R.id.waitingText).text =
                getString(R.string.waiting_for_response)
        }.addOnFailureListener {
            findViewById<LinearLayout>(R.id.waitingLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.mainLayout).visibility = View.VISIBLE
            findViewById<GifView>(R.id.sendAnimationView).visibility = View.VISIBLE
            showToast("Error on generating new connection request to new phone")
        }
    }

    @SuppressLint("DiscouragedApi")
    private fun getResourceID(resName: String, ctx: Context): Int {
        // getIdentifier returns 0 when no drawable has that name, and that case is turned into an
        // exception here.
        val resId = ctx.resources.getIdentifier(resName, "drawable", ctx.applicationInfo.packageName)
        if (resId == 0) throw IllegalArgumentException("No resource string found with name $resName")
        else return resId
    }

    private fun randomImageGenerator(imageView: ImageView) {
        // nextInt(4) yields 0 to 3, so the name is one of user_0 to user_3; for example 2 gives
        // "user_2".
        val imageName = "user_" + rnd.nextInt(4)
        imageView.setImageDrawable(resources.getDrawable(getResourceID(imageName, applicationContext)))
    }

    /**
     * Passed both to requestConnection and, through onDisconnected, to requests made again later.
     */
    private val connectionLifecycleCallback: ConnectionLifecycleCallback =
        object : ConnectionLifecycleCallback() {
            // The dialog cannot be cancelled, so the user must accept or reject. The token shown
            // lets both users compare codes, and accepting registers payloadCallback for this
            // connection's transfers.
            override fun onConnectionInitiated(endpoint: String, connectionInfo: ConnectionInfo) {
                MaterialAlertDialogBuilder(this@SenderActivity, R.style.MaterialAlertDialogTheme)
                    .setCancelable(false)
                    .setTitle("Accept connection to " + connectionInfo.endpointName + "?")
                    .setMessage("Confirm the code is also displayed on the other device: " + connectionInfo.authenticationToken)
                    .setPositiveButton(
                        getString(R.string.yes)
                    ) { _, _ ->
                        Nearby.getConnectionsClient(this@SenderActivity).acceptConnection(
                            endpoint,
                            payloadCallback
                        )
                    }
                    .setNegativeButton(
                        getString(R.string.no)
                    ) { dialog, _ ->
                        Nearby.getConnectionsClient(this@SenderActivity).rejectConnection(endpoint)
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }

            override fun onConnectionResult(
                endpoint: String,
                connectionResolution: ConnectionResolution
            ) {
                // Status codes other than these three cases leave the screen unchanged.
                when (connectionResolution.status.statusCode) {
                    ConnectionsStatusCodes.STATUS_OK -> {
                        findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                            "Connected to " + deviceName[endpoint]
                        // Stored so that stopNearbySearch can disconnect from this endpoint later.
                        deviceId = endpoint
                        findViewById<MaterialTextView>(R.id.searchDeviceName).visibility =
                            View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.sendingLogo).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.mainLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.waitingLayout).visibility = View.GONE
                        findViewById<GifView>(R.id.sendAnimationView).visibility = View.GONE

                        //Sending data
                        var position = 0
                        for (senderModel in senderList!!) {
                            uri = Uri.fromFile(File(senderModel.path))
                            // A file that cannot be opened (moved, deleted or unreadable) is
                            // skipped, and its row stays unfinished.
                            payload = try {
                                Payload.fromFile(contentResolver.openFileDescriptor(uri!!, "r")!!)
                            } catch (e: Exception) {
                                showToast("Could not read " + uri!!.lastPathSegment)
                                position++
                                continue
                            }
                            //Sending payload Id to receiver as well
                            val filenameMessage =
                                "" + payload!!.id + ":" + uri!!.lastPathSegment + ":" + senderModel.type.toString() + ":" + senderList!!.size
                            Nearby.getConnectionsClient(this@SenderActivity).sendPayload(
                                endpoint,
                                Payload.fromBytes(
                                    filenameMessage.toByteArray(
                                        StandardCharsets.UTF_8
                                    )
                                )
                            )

                            //Wait for Some-Time So that Data can be received first
                            val filePayload = payload!!
                            // Posted 100 ms on rather than slept, so the metadata bytes get a head
                            // start without holding the main thread.
                            Handler(Looper.getMainLooper()).postDelayed({
                                Nearby.getConnectionsClient(this@SenderActivity)
                                    .sendPayload(endpoint, filePayload)
                            }, 100)
                            // Registered right after the send is queued; the posted file send runs
                            // later on the main thread, so the mapping exists before it starts.
                            recyclerIdPosition.put(payload!!.id, position)
                            position++
                        }
                    }

                    ConnectionsStatusCodes.STATUS_ERROR -> {
                        findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                            "Some error occured while connecting to $endpoint"
                        // Rejected and error results both return to the search view so another
                        // device can be picked.
                        setViewAfterError()
                    }

                    ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                        findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                            "Connection to this device " + endpoint + " is rejected"
                        setViewAfterError()
                    }
                }
            }

            // Asks for a connection to the same endpoint again with this same callback. The
            // endpoint must be in deviceName, since the lookup is forced non-null.
            override fun onDisconnected(endpointId: String) {
                Nearby.getConnectionsClient(this@SenderActivity).requestConnection(
                    deviceName[endpointId]!!,
                    endpointId,
                    this
                ).addOnSuccessListener {
                    showToast("Connection request place towards new phone")
                }.addOnFailureListener {
                    showToast("Error on generating new connection request to new phone")
                }
            }


        }
    private val payloadCallback: PayloadCallback = object : PayloadCallback() {
        // Incoming payloads are only logged; this side only sends.
        override fun onPayloadReceived(endpoint: String, payload: Payload) {
            Log.d(TAG, "onPayloadReceived: ")
        }

        override fun onPayloadTransferUpdate(endpoint: String, payloadTransferUpdate: PayloadTransferUpdate) {
            // Success of a mapped file payload is its last update: it completes the row and counts
            // it; when all are done the user is sent back to MainActivity.
            if (payloadTransferUpdate.status == PayloadTransferUpdate.Status.SUCCESS) {
                Log.d(TAG, "onPayloadTransferUpdate: ")
                Log.d(TAG, "onPayloadTransferUpdate: $completeCounter")
                Log.d(TAG, "onPayloadTransferUpdate: " + senderList!!.size)
                recyclerIdPosition[payloadTransferUpdate.payloadId]?.let {
                    senderList!![it].progress = 100
                    senderAdapter!!.notifyItemChanged(it)
                    // Pre-increment counts this file first; with three files the third SUCCESS
                    // makes completeCounter 3 and redirects.
                    if (++completeCounter == senderList!!.size) redirectActivityWithAds(Intent(this@SenderActivity, MainActivity::class.java), true)
                }
            }
            if (payloadTransferUpdate.status == PayloadTransferUpdate.Status.IN_PROGRESS && recyclerIdPosition[payloadTransferUpdate.payloadId] != null) {
                val posPayload = recyclerIdPosition[payloadTransferUpdate.payloadId]!!
                val progress = payloadTransferUpdate.bytesTransferred
                val total = payloadTransferUpdate.totalBytes
                // Float division gives a percentage, for example 512 of 2048 bytes gives 25.0,
                // stored as 25.
                val finalProgress = ((progress / total.toFloat()) * 100)
                senderList!![posPayload].progress = finalProgress.toInt()
                senderAdapter!!.notifyItemChanged(posPayload)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects and stops discovery when the activity is torn down by any route.
        stopNearbySearch()
    }

    override fun onBackPressed() {
        // Back press does not leave directly; the dialog decides, and a yes tears down the
        // connection before moving to MainActivity.
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogTheme)
        builder.setCancelable(false)
        builder.setMessage("Do you want to stop sending of file(s)?")
            .setPositiveButton(
                getString(R.string.yes)
            ) { _, _ ->
                stopNearbySearch()
                val intent = Intent(this, MainActivity::class.java)
                redirectActivityWithAds(intent, true)
            }
            .setNegativeButton(
                getString(R.string.no)
            ) { dialog, _ ->
                dialog.dismiss() //dismisses the dialog
            }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Discovery is stopped while the activity is not in the foreground; the flag records this
        // so onResume can start it again.
        Nearby.getConnectionsClient(this).stopDiscovery()
        discoveryPaused = true
    }

    override fun onResume() {
        super.onResume()
        // Discovery stopped by onPause starts again while the search view still shows.
        if (discoveryPaused && findViewById<RelativeLayout>(R.id.mainLayout).visibility == View.VISIBLE) {
            Nearby.getConnectionsClient(this).startDiscovery(
                packageName, endpointDiscoveryCallback,
                DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
            )
        }
        // Cleared in every case, so a later onResume without a pause does not start discovery.
        discoveryPaused = false
    }

    /**
     * Shows the search view and animation again and hides the waiting view, as the request-failure
     * listener does.
     */
    private fun setViewAfterError() {
        findViewById<RelativeLayout>(R.id.mainLayout).visibility = View.VISIBLE
        findViewById<GifView>(R.id.sendAnimationView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.waitingLayout).visibility = View.GONE
    }

    private fun stopNearbySearch() {
        // Exceptions from either call are printed rather than thrown, so callers in onDestroy and
        // the back dialog proceed.
        try {
            Nearby.getConnectionsClient(this).disconnectFromEndpoint(deviceId!!)
            Nearby.getConnectionsClient(this).stopDiscovery()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inner class, so it reads senderList and completeCounter from the activity directly; rows
     * change only through notifyItemChanged calls from payloadCallback.
     */
    inner class SenderAdapter : RecyclerView.Adapter<SenderAdapter.MyHolder>() {
        inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            return MyHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.sending_layout,
                    parent,
                    false
                )
            )
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            // A maximum of 100 matches the percentage scale stored in progress.
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).max = 100
            val senderModel = senderList!![position]
            // The row title is the last path segment, so "/storage/x/a.jpg" shows as "a.jpg".
            val uri = Uri.parse(senderModel.path)
            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).text = uri.lastPathSegment
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).progress =
                senderModel.progress
            // Only a row set to exactly 100, which a SUCCESS update does, shows "Completed!" and
            // the check mark.
            if (senderModel.progress == 100) {
                holder.itemView.findViewById<MaterialTextView>(R.id.progressPercentage).text =
                    "Completed!"
                holder.itemView.findViewById<ImageView>(R.id.imageCheck).visibility = View.VISIBLE
                Log.d(TAG, "onBindViewHolder: $completeCounter")
            } else {
                holder.itemView.findViewById<MaterialTextView>(R.id.progressPercentage).text =
                    senderModel.progress.toString() + " %"
            }
            // Loads the thumbnail with the application context, so loads are tied to the
            // application rather than to this activity.
            Glide.with(applicationContext)
                .load(senderModel.thumbnail)
                .into(holder.itemView.findViewById(R.id.imagePreview))
        }

        override fun getItemCount(): Int {
            return senderList!!.size
        }
    }
}

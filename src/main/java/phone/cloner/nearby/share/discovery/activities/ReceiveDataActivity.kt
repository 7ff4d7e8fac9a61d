/*
 * Receives files from a nearby sending phone over Nearby Connections and shows each file's
 * progress in a list. onCreate turns Wi-Fi on if needed, starts a 50-second timer that closes the
 * screen if no sender asks to connect, and advertises this device. An incoming request opens an
 * accept dialog, and accepting hands the sender's payloads to mPayLoadCallback. BYTES payloads
 * announce each file's id, name, type and the total file count, while FILE payloads carry the
 * data; the callback pairs the two by payload id, moves finished files into a folder on external
 * storage, and updates the rows in senderModelList that ReceiverAdapter draws. Once the number of
 * moved files reaches the announced count, the screen moves on to SuccessActivity.
 */
package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cunoraz.gifview.library.GifView
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

import java.io.File
import java.nio.charset.StandardCharsets

import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.models.SenderModel

class ReceiveDataActivity : BaseActivity() {
    /**
     * Maps each endpoint id that asked to connect to the name it advertised; filled in
     * onConnectionInitiated.
     */
    private val deviceName: SimpleArrayMap<String, String> = SimpleArrayMap()
    /**
     * Set only when a connection succeeds, so onDestroy can disconnect from that sender; stays
     * null if no sender ever connected.
     */
    private var connectedDeviceId: String? = null
    /**
     * Total number of files the sender announced, overwritten by every filename message;
     * processFilePayload compares completedCount against it.
     */
    private var listCount = 0
    /**
     * The 50-second timeout task, cancelled when the user confirms leaving and in onDestroy.
     */
    private var asyn: AsyncTaskRunner? = null
    /**
     * Becomes true on the first connection request, which stops the timeout from closing the
     * screen.
     */
    private var requestFound = false
    private var receiveAdapter: ReceiverAdapter? = null
    /**
     * One row per FILE payload, in arrival order; each row's index is stored in fileIdPosition
     * under its payload id.
     */
    private var senderModelList: ArrayList<SenderModel>? = null
    private var wifiManager: WifiManager? = null
    /**
     * False only when this screen switched Wi-Fi on itself, so leaving turns Wi-Fi back off while
     * a user who already had it on keeps it on.
     */
    private var wasEnabled = true
    /**
     * Files fully received and moved, checked against listCount after each move.
     */
    private var completedCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_data)
        senderModelList = ArrayList<SenderModel>()

        //turn wifi on if it is off
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!wifiManager!!.isWifiEnabled) {
            wifiManager!!.isWifiEnabled = true
            wasEnabled = false
        }
        asyn = AsyncTaskRunner()
        // Runs on the thread pool so its long sleep does not hold up other AsyncTasks queued on
        // the default serial executor.
        asyn!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        //Show Receiver view
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)

        //Advertise myself as discovery
        Nearby.getConnectionsClient(this).startAdvertising(
            Build.MODEL, packageName, connectionLifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT)
                .build()
        )

        refreshAd()
        loadAdmobInters()
    }

    override fun onBackPressed() {
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogTheme)
        builder.setCancelable(false)
        builder.setMessage("Do you want to stop receiving of file(s)?")
        // Confirming cancels the timer so it cannot close the screen later, restores Wi-Fi if this
        // screen turned it on, stops advertising, then returns to MainActivity.
        builder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, which ->
            asyn!!.cancel(true)
            if (!wasEnabled) {
                wifiManager!!.isWifiEnabled = false
            }
            Nearby.getConnectionsClient(this).stopAdvertising()
            redirectActivityWithAds(Intent(applicationContext, MainActivity::class.java), true)
        }
        builder.setNegativeButton(getString(R.string.no)) { dialog, which -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Advertising is stopped again here because onDisconnected may have restarted it after a
        // connection was made.
        Nearby.getConnectionsClient(this).stopAdvertising()
        // Hangs up on a connected sender, so its later drop reaches no callback of this screen.
        connectedDeviceId?.let { Nearby.getConnectionsClient(this).disconnectFromEndpoint(it) }
        // cancel(true) interrupts the sleeping thread; the InterruptedException is caught, and a
        // cancelled task does not run onPostExecute.
        asyn!!.cancel(true)
        if (!wasEnabled) {
            wifiManager!!.isWifiEnabled = false
        }
    }

    /**
     * Acts only as a timer: the background step sleeps, then the UI step checks whether any sender
     * asked to connect in the meantime.
     */
    inner class AsyncTaskRunner :
        AsyncTask<Void?, Void?, Void?>() { // Runs in UI before background

        override fun onPreExecute() {}

        override fun onPostExecute(result: Void?) {
            // execution of result of Long time consuming operation
            if (!requestFound) {
                // A request that arrived but was then rejected or failed still counts as found, so
                // the screen stays open.
                showToast("Connection Timed Out! Exiting..")
                finish()
            }
        }

        override fun doInBackground(vararg args: Void?): Void? {
            // Background Code
            try {
                // 50,000 ms, so the timeout is 50 seconds.
                Thread.sleep(50000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return null
        }
    }

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            // Set before the dialog appears, so the timeout will not close the screen while the
            // user is still deciding.
            requestFound = true
            deviceName.put(endpointId, connectionInfo.endpointName)
            // The authentication token is shown so the user can compare it with the code the
            // sender displays.
            showAcceptDialog(endpointId, connectionInfo.authenticationToken)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            when (result.status.statusCode) {
                // Only a successful result stores the endpoint and stops advertising; rejected or
                // failed results just show a message and leave advertising running.
                ConnectionsStatusCodes.STATUS_OK -> {

                    findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                        "Connected to Old Phone"
                    findViewById<MaterialTextView>(R.id.searchDeviceName).visibility = View.VISIBLE
                    findViewById<GifView>(R.id.receiveAnimationView).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.receiveLogo).visibility = View.VISIBLE
                    connectedDeviceId = endpointId
                    // We're connected! Can now start sending and receiving data.
                    Nearby.getConnectionsClient(this@ReceiveDataActivity).stopAdvertising()
                }
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                    findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                        "Connection to this device $endpointId is rejected"
                    findViewById<MaterialTextView>(R.id.searchDeviceName).visibility = View.VISIBLE
                    findViewById<GifView>(R.id.receiveAnimationView).visibility = View.INVISIBLE
                }
                ConnectionsStatusCodes.STATUS_ERROR -> {
                    findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                        "Some error occured while connecting to $endpointId"
                    findViewById<MaterialTextView>(R.id.searchDeviceName).visibility = View.VISIBLE
                    findViewById<GifView>(R.id.receiveAnimationView).visibility = View.INVISIBLE
                }
                else -> {}
            }
        }

        override fun onDisconnected(endpointId: String) {
            // We've been disconnected from this endpoint. No more data can be
            // sent or received.

            // show that the connection got disconnected and start advertising again
            findViewById<MaterialTextView>(R.id.searchDeviceName).text =
                "Connection got disconnected!"
            // Passes this same callback back in, so a new sender goes through the same accept
            // dialog.
            Nearby.getConnectionsClient(this@ReceiveDataActivity).startAdvertising(
                Build.MODEL, packageName, this,
                AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT)
                    .build()
            )
        }
    }

    /**
     * Accepting registers mPayLoadCallback as the handler for that endpoint's payloads, while
     * declining rejects the request.
     */
    private fun showAcceptDialog(endPointID: String, code: String) {
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogTheme)
        builder.setCancelable(false)
        builder.setMessage("$endPointID wants to connect with ${Build.BRAND} ${Build.MODEL}. Confirm the code is also displayed on the other device: $code")
        builder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, which ->
            try {
                adEmpty()
                Nearby.getConnectionsClient(this)
                    .acceptConnection(endPointID, mPayLoadCallback)
            } catch (e: Exception) {
                e.printStackTrace()
                Nearby.getConnectionsClient(this)
                    .acceptConnection(endPointID, mPayLoadCallback)
            }
        }
        builder.setNegativeButton(getString(R.string.no)) { dialog, which ->
            Nearby.getConnectionsClient(this).rejectConnection(endPointID)
            // Closing after a rejection means no other sender can be offered on this screen.
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Pairs two payloads per file by the sender's payload id: a BYTES filename message and the
     * FILE data. They can arrive and finish in either order, so each map holds one half until
     * processFilePayload finds both.
     */
    private val mPayLoadCallback: PayloadCallback = object : PayloadCallback() {
        // FILE payloads still transferring, keyed by payload id.
        private val incomingFilePayloads: SimpleArrayMap<Long, Payload> = SimpleArrayMap()
        // FILE payloads whose transfer succeeded but whose filename may not have arrived yet.
        private val completedFilePayloads: SimpleArrayMap<Long, Payload> = SimpleArrayMap()
        // Names from filename messages, removed once the file is moved.
        private val filePayloadFilenames: SimpleArrayMap<Long, String> = SimpleArrayMap()
        // Payload id to row position in senderModelList.
        private val fileIdPosition = SimpleArrayMap<Long, Int>()
        // Type of every payload received, so IN_PROGRESS updates can be limited to FILE payloads.
        private val fileIdType = SimpleArrayMap<Long, Int>()
        // Type text from the filename message, copied onto the row when the file is moved.
        private val recfileIdType = SimpleArrayMap<Long, String>()
        // Position the next FILE row gets, which equals the number of rows added so far.
        var index = 0
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type == Payload.Type.BYTES) {
                val payloadFilenameMessage = payload.asBytes()
                if (payloadFilenameMessage != null) {
                    val message = String(payloadFilenameMessage, StandardCharsets.UTF_8)
                    // A message such as 42:photo.jpg:image:3 gives payload id 42, name photo.jpg,
                    // type image and a total of 3 files; a message failing the check is logged and
                    // dropped.
                    if (isValidFilenameMessage(message)) {
                        // The name may be the missing half of a file whose data has already
                        // finished, so the move is attempted right away.
                        processFilePayload(addPayloadFilename(message))
                    } else {
                        Log.w(TAG, "onPayloadReceived: malformed filename message")
                    }
                }
            } else if (payload.type == Payload.Type.FILE) {
                incomingFilePayloads.put(payload.id, payload)
                val m = SenderModel()
                // This is null if the FILE payload arrives before its filename message, which then
                // fills it in.
                m.name = filePayloadFilenames[payload.id]
                senderModelList!!.add(m)
                fileIdPosition.put(payload.id, index)
                // The adapter is attached together with the first file's row, and every later row
                // reuses it.
                if (index == 0) {
                    receiveAdapter = ReceiverAdapter()
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = receiveAdapter
                }
                index++
                receiveAdapter!!.notifyDataSetChanged()
            }
            // Recorded for BYTES payloads too, so IN_PROGRESS updates can tell the two kinds
            // apart.
            fileIdType.put(payload.id, payload.type)
        }

        override fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate) {
            // SUCCESS also arrives for BYTES payloads; they have no row and no entry in
            // incomingFilePayloads, so processFilePayload finds no file to move for them.
            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {
                val payloadId = update.payloadId
                // A file's last update is this one, so its row completes here.
                fileIdPosition[payloadId]?.let {
                    senderModelList!![it].progress = 100
                    receiveAdapter!!.notifyItemChanged(it)
                }
                val payload = incomingFilePayloads.remove(payloadId)
                completedFilePayloads.put(payloadId, payload)
                // Moves the file now if its name is already known; otherwise a later filename
                // message triggers the move.
                processFilePayload(payloadId)
            } else if (update.status == PayloadTransferUpdate.Status.IN_PROGRESS) {
                val type = fileIdType[update.payloadId]
                if (type == Payload.Type.FILE) {
                    // For example 2,500,000 of 10,000,000 bytes gives 25.0, stored as 25; the
                    // float division keeps the fraction that integer division would drop.
                    val progress = ((update.bytesTransferred.toFloat()) / (update.totalBytes) * 100)
                    senderModelList!![fileIdPosition[update.payloadId]!!].progress = progress.toInt()
                    receiveAdapter!!.notifyItemChanged(fileIdPosition[update.payloadId]!!)
                }
            }
        }

        // Requires at least four colon-separated parts: a numeric id, a non-empty name, any type
        // text and an integer count; parts past the fourth are ignored.
        private fun isValidFilenameMessage(payloadFilenameMessage: String): Boolean {
            val parts = payloadFilenameMessage.split(":")
            return parts.size >= 4 &&
                parts[0].toLongOrNull() != null &&
                parts[1].isNotEmpty() &&
                parts[3].toIntOrNull() != null
        }

        private fun addPayloadFilename(payloadFilenameMessage: String): Long {
            val parts = payloadFilenameMessage.split(":").toTypedArray()
            val payloadId = parts[0].toLong()
            val filename = parts[1]
            val type = parts[2]
            // Every message carries the count, so the last message received decides when the
            // transfer counts as complete.
            listCount = parts[3].toInt()
            Log.d(TAG, "addPayloadFilename: $listCount")
            recfileIdType.put(payloadId, type)
            filePayloadFilenames.put(payloadId, filename)
            // If the FILE payload arrived first, its row was created without a name and gets it
            // here.
            fileIdPosition[payloadId]?.let {
                senderModelList!![it].name = filename
                receiveAdapter!!.notifyItemChanged(it)
            }
            return payloadId
        }

        // Called after either half arrives and does nothing until both the completed payload and
        // its filename are present; removing both entries keeps the same file from being moved
        // twice.
        private fun processFilePayload(payloadId: Long) {
            val filePayload = completedFilePayloads[payloadId]
            val filename = filePayloadFilenames[payloadId]
            if (filePayload != null && filename != null) {
                completedFilePayloads.remove(payloadId)
                filePayloadFilenames.remove(payloadId)
                // Rename the file.
                val payloadFile = filePayload.asFile()!!.asJavaFile()
                // Files go into a PhoneCloneDiscovery folder at the root of external storage,
                // created if missing.
                val sdCardRoot = Environment.getExternalStorageDirectory()
                val dest = File(sdCardRoot.absolutePath, "PhoneCloneDiscovery")
                if (!dest.isDirectory) {
                    dest.mkdir()
                }
                // Keep only the last path segment so the sender can't write outside the folder
                val safeName = File(filename).name
                // For example a name of ../docs/a.pdf is stored as a.pdf inside the folder.
                payloadFile!!.renameTo(File(dest, safeName))
                senderModelList!![fileIdPosition[payloadId]!!].path = File(dest, safeName).path
                senderModelList!![fileIdPosition[payloadId]!!].type = recfileIdType[payloadId]
                // With 3 announced files, the third completed move opens SuccessActivity.
                if (++completedCount == listCount) redirectActivityWithAds(Intent(this@ReceiveDataActivity, SuccessActivity::class.java), false)
            }
        }
    }

    /**
     * Draws one row per SenderModel straight from senderModelList, so code that changes that list
     * must notify the adapter.
     */
    inner class ReceiverAdapter :
        RecyclerView.Adapter<ReceiverAdapter.MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.sending_layout, parent, false)
            return MyHolder(view)
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            // The bar is set to a determinate 0–100 scale, matching the percentages stored by the
            // payload callback.
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).max = 100
            val progressModel = senderModelList!![position]

            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).text = progressModel.name
            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).isSelected = true
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).progress =
                progressModel.progress

            // Progress reaches 100 only on the payload's SUCCESS update, and only then is the open
            // button shown.
            if (progressModel.progress == 100) {
                holder.itemView.findViewById<MaterialTextView>(R.id.progressPercentage).text =
                    "Completed!"
                holder.itemView.findViewById<MaterialButton>(R.id.openBtn).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<MaterialTextView>(R.id.progressPercentage).text =
                    progressModel.progress.toString() + " %"
            }


            // Every row shows the launcher icon rather than a preview of the file.
            Glide.with(applicationContext).load(R.mipmap.ic_launcher)
                .into(holder.itemView.findViewById<ImageView>(R.id.imagePreview))
            holder.itemView.findViewById<MaterialButton>(R.id.openBtn)
                .setOnClickListener { view ->

                    // install APKs, open any other file
                    when {
                        // Chosen by the extension of the moved file's name: .apk goes to
                        // installApk, everything else to openFile.
                        File(progressModel.path).name.endsWith(".apk") -> {
                            installApk(progressModel.path)
                        }
                        else -> {
                            openFile(File(progressModel.path))
                        }
                    }


                }
        }

        /**
         * onCreate creates senderModelList before any adapter exists, so the list is always there
         * when the count is read.
         */
        override fun getItemCount(): Int {
            return senderModelList!!.size
        }

        inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

}

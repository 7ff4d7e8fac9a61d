/*
 * Shows photos and videos as checkable rows and keeps each item's isSelectedFile flag matched to
 * the TabFragment's senderModelList. Each bind loads a preview bitmap from the file path, writes a
 * 1024-based size label and attaches a check listener that adds or removes a send entry. selectAll
 * and clearSelected apply that change to every item inside a CoroutinesAsyncTask and then call
 * notifyDataSetChanged. The item flags, the fragment's list and isSelectAll together decide what
 * each rebound row shows.
 */
package phone.cloner.nearby.share.discovery.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView

import java.io.File
import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.activities.BaseActivity
import phone.cloner.nearby.share.discovery.fragments.TabFragment
import phone.cloner.nearby.share.discovery.models.MediaModel
import phone.cloner.nearby.share.discovery.models.SenderModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask

/**
 * The context must be a BaseActivity, because the loading dialog and file opening cast it to that
 * type.
 */
class PhotosVideosAdapter(
    private val context: Activity,
    private val transfersList: ArrayList<MediaModel>,
    private val transferTabFragment: TabFragment
) : RecyclerView.Adapter<PhotosVideosAdapter.MyHolder>() {

    /**
     * Set by selectAll and cleared by clearSelected or by unchecking a row. While it is true, every
     * bound row is forced checked.
     */
    private var isSelectAll: Boolean = false
    /**
     * Holds the size label of the row being bound and is overwritten on every bind.
     */
    private var totalSize: String? = null
    /**
     * Indexed by the number of 1024 steps, so index 3 gives GB.
     */
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.media_adapter_layout, parent, false)
        return MyHolder(itemView)
    }

    override fun getItemCount(): Int {
        return transfersList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        try {
            // The holder is kept out of the recycle pool, so its listener and box state never move
            // to another position.
            holder.setIsRecyclable(false)
            val data = transfersList[position]

            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).text = data.name
            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).isSelected = true
            // The preview is decoded from the file path itself, with disk and memory caching both
            // turned off, so every bind reloads it.
            Glide.with(context).asBitmap().load(data.path).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(holder.itemView.findViewById<ImageView>(R.id.imagePreview))

            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked =
                data.isSelectedFile

            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).setOnClickListener(null)
            // Clears the previous listener before the new one is attached further down.
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1)
                .setOnCheckedChangeListener(null)

            // Human-readable size with a 1024 base, e.g. "1.5 MB"
            val digitGroups = if (data.size.toDouble() > 0) {
                (log10(data.size.toDouble()) / log10(1024.0)).toInt()
            } else {
                // Sizes of zero or below avoid log10 and are shown in bytes, so 0 gives "0 B".
                0
            }
            // Example: 3,145,728 bytes gives a log ratio of 2.16, so 2 groups; 3145728 / 1048576 =
            // 3 and the pattern drops the empty decimal, giving "3 MB". 1,023 bytes stays at group
            // 0 and shows "1,023 B".
            totalSize = "${DecimalFormat("#,##0.#").format(
                data.size / 1024.0.pow(digitGroups.toDouble())
            )} ${units[digitGroups]}"
            holder.itemView.findViewById<MaterialTextView>(R.id.videoduration).text = totalSize
            holder.itemView.findViewById<MaterialTextView>(R.id.videoduration).isSelected = true

            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1)
                .setOnCheckedChangeListener { _, isChecked ->
                    val senderModel = SenderModel()
                    // A check marks the item and appends one SenderModel whose type and icon come
                    // from the item's type string.
                    if (isChecked) {
                        data.isSelectedFile = isChecked
                        holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked =
                            isChecked
                        // Only an exact match with the photos string is sent as a Photo; any other
                        // type becomes a Video.
                        if (data.type == context.getString(R.string.photos)) {
                            senderModel.path = data.path
                            senderModel.name = data.name
                            senderModel.type = "Photo"
                            senderModel.thumbnail = R.drawable.photo
                            transferTabFragment.senderModelList!!.add(senderModel)
                        } else {
                            senderModel.path = data.path
                            senderModel.type = "Video"
                            senderModel.thumbnail = R.drawable.video
                            transferTabFragment.senderModelList!!.add(senderModel)
                        }
                        // Runs after each change so the send button follows the list.
                        transferTabFragment.sendButtonVisible()
                    } else {
                        // Any uncheck ends select-all mode, so rows bound later show their own
                        // flags again.
                        data.isSelectedFile = isChecked
                        isSelectAll = false
                        holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked =
                            isChecked

                        if (data.type == context.getString(R.string.photos)) {
                            // The fragment removes by path only, so the type check does not change
                            // the result.
                            transferTabFragment.removeItemAfterUnCheck(data.path)
                        } else {
                            transferTabFragment.removeItemAfterUnCheck(data.path)
                        }

                        transferTabFragment.sendButtonVisible()
                    }
                }

            // Items were flagged true before the refresh, so the box is already checked here and
            // no change event fires, which avoids a duplicate entry.
            if (isSelectAll) {
                holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked =
                    isSelectAll
            }

            // A tap on the row outside the checkbox opens the file in the activity.
            holder.itemView.findViewById<RelativeLayout>(R.id.mainLayout).setOnClickListener {
                (context as BaseActivity).openFile(File(data.path))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Flags every unselected item and adds its send entry, then sets isSelectAll, rebinds all rows
     * and updates the send button. The loading dialog closes only at the end of onPostExecute.
     */
    fun selectAll() {
        object : CoroutinesAsyncTask<Any, Any, Any>() {
            override fun onPreExecute() {
                (context as BaseActivity).showDialog(context.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                // Takes effect only once the loop has finished, so rows bound earlier are
                // unaffected.
                isSelectAll = true
                notifyDataSetChanged()
                transferTabFragment.sendButtonVisible()
                (context as BaseActivity).hideDialog()
            }

            override fun doInBackground(vararg params: Any?): Any? {
                // Adds one entry per item not selected yet. The type string decides between
                // "Photo" and "Video".
                for (data in transfersList) {
                    // Items that are already selected are skipped, so a hand-checked row keeps a
                    // single entry.
                    if (data.isSelectedFile) continue
                    if (data.type == context.getString(R.string.photos)) {
                        val senderModel = SenderModel()
                        senderModel.path = data.path
                        senderModel.name = data.name
                        senderModel.type = "Photo"
                        senderModel.thumbnail = R.drawable.photo
                        transferTabFragment.senderModelList!!.add(senderModel)
                    } else {
                        val senderModel = SenderModel()
                        senderModel.path = data.path
                        senderModel.type = "Video"
                        senderModel.thumbnail = R.drawable.video
                        transferTabFragment.senderModelList!!.add(senderModel)
                    }

                    data.isSelectedFile = true
                }

                return null
            }
        }.execute(null, null, null)
    }

    /**
     * Removes the path of every item from the send list, selected or not, and sets every flag to
     * false before rebinding.
     */
    fun clearSelected() {
        object : CoroutinesAsyncTask<Any, Any, Any>() {
            override fun onPreExecute() {
                (context as BaseActivity).showDialog(context.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                // Once this flag is false, the rebind shows each box from its item flag, which the
                // loop set to false.
                isSelectAll = false
                notifyDataSetChanged()
                transferTabFragment.sendButtonVisible()
                (context as BaseActivity).hideDialog()
            }

            override fun doInBackground(vararg params: Any?): Any? {
                for (data in transfersList) {
                    if (data.type == context.getString(R.string.photos)) {
                        transferTabFragment.removeItemAfterUnCheck(
                            data.path
                        )
                        data.isSelectedFile = false
                    } else {
                        transferTabFragment.removeItemAfterUnCheck(
                            data.path
                        )
                        data.isSelectedFile = false
                    }
                }

                return null
            }
        }.execute(null, null, null)
    }

}

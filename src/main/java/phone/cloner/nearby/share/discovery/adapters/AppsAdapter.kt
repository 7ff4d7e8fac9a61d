/*
 * Binds a list of apps to rows showing each app's icon, name and APK size, with a checkbox that
 * adds or removes a SenderModel for the app's path in the owning TabFragment's senderModelList.
 * Checking a single row and the two bulk tasks, selectAll and clearSelected, all update each Apps
 * item's isSelectedFile flag, which is what a rebind reads to restore the checkbox. After each
 * change the fragment's sendButtonVisible is called. Tapping a row outside the checkbox asks the
 * hosting BaseActivity to open that app, so the context passed in must be a BaseActivity.
 */
package phone.cloner.nearby.share.discovery.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import bot.box.appusage.utils.UsageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import java.text.DecimalFormat
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.activities.BaseActivity
import phone.cloner.nearby.share.discovery.fragments.TabFragment
import phone.cloner.nearby.share.discovery.models.Apps
import phone.cloner.nearby.share.discovery.models.SenderModel
import phone.cloner.nearby.share.discovery.utils.CoroutinesAsyncTask

class AppsAdapter(
    @field:SuppressLint("StaticFieldLeak") private val context: Activity,
    private val transfersList: ArrayList<Apps>,
    private val transferTabFragment: TabFragment
) : RecyclerView.Adapter<AppsAdapter.MyHolder>() {
    /**
     * Unit labels indexed by the power of 1024 computed in onBindViewHolder, from B at 0 up to TB
     * at 4.
     */
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")
    /**
     * Set when selectAll finishes so that rebound rows are checked, and reset by clearSelected or
     * by unchecking any single row.
     */
    private var isSelectAll = false
    private var totalSize: String? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.media_adapter_layout, parent, false)
        return MyHolder(itemView)
    }

    override fun getItemCount(): Int {
        return transfersList.size
    }

    override fun onBindViewHolder(holder: MyHolder, @SuppressLint("RecyclerView") position: Int) {
        try {
            // A non-recyclable holder is not handed to another position, so this row's listeners
            // and checked state stay with its own item.
            holder.setIsRecyclable(false)
            val apps = transfersList[position]
            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).text = apps.name
            holder.itemView.findViewById<MaterialTextView>(R.id.row_title).isSelected = true
            // Caching is off on both disk and memory, so every bind loads the icon again from
            // UsageUtils.parsePackageIcon, called with the package name and R.mipmap.ic_launcher.
            Glide
                .with(context)
                .load(UsageUtils.parsePackageIcon(apps.packageName, R.mipmap.ic_launcher))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.itemView.findViewById<ImageView>(R.id.imagePreview))
            // The checkbox state comes from the item's flag, and the listeners are cleared so that
            // only the one attached below is active after this bind.
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked = transfersList[position].isSelectedFile
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).setOnClickListener(null)
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).setOnCheckedChangeListener(null)
            // Floor of log base 1024. For example, 5,242,880 bytes gives 2.23, so index 2 and "5
            // MB". A size of 0 or less uses index 0 and is shown in B.
            val digitGroups = if (apps.apkSize > 0) (Math.log10(apps.apkSize.toDouble()) / Math.log10(1024.0)).toInt() else 0
            // Continuing the example, 5,242,880 / 1024² = 5.0, which "#,##0.#" formats as "5". For
            // 1,536 bytes the index is 1 and the text is "1.5 KB".
            totalSize =
                DecimalFormat("#,##0.#").format(apps.apkSize / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
            holder.itemView.findViewById<MaterialTextView>(R.id.videoduration).text = totalSize
            holder.itemView.findViewById<MaterialTextView>(R.id.videoduration).isSelected = true
            // Each toggle builds a new SenderModel for this app. Checking appends it to the
            // fragment's list, and unchecking removes the entry by app path through
            // removeItemAfterUnCheck.
            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1)
                .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                    val model = SenderModel()
                    model.path = apps.appPath
                    model.type = "Application"
                    model.thumbnail = R.drawable.apps

                    when (isChecked) {
                        true -> {
                            apps.isSelectedFile = isChecked
                            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked = isChecked
                            // senderModelList must be non-null here; this listener runs later,
                            // outside the bind's try block, so the !! would throw uncaught.
                            transferTabFragment.senderModelList!!.add(model)
                            transferTabFragment.sendButtonVisible()
                        }

                        else -> {

                            apps.isSelectedFile = isChecked
                            // Not all apps are selected any more, so rebinding must not check it again.
                            isSelectAll = false
                            holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked = isChecked
                            transferTabFragment.removeItemAfterUnCheck(apps.appPath)
                            transferTabFragment.sendButtonVisible()
                        }
                    }
                }

            // selectAll also sets every isSelectedFile, so after it runs these rows are normally
            // checked already by the line that reads the flag.
            if (isSelectAll) {
                holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).isChecked = isSelectAll
            }

            // The cast requires the adapter's context to be a BaseActivity.
            holder.itemView.findViewById<RelativeLayout>(R.id.mainLayout).setOnClickListener {
                (context as BaseActivity).openApp(apps.packageName)
            }

        } catch (ex: Exception) {
            // Any exception while binding is printed, and the row keeps whatever was set before
            // the failure.
            ex.printStackTrace()
        }
    }

    /**
     * Removing the listener keeps a later isChecked change on this view from reaching the previous
     * item's callback.
     */
    override fun onViewRecycled(holder: MyHolder) {
        holder.itemView.findViewById<MaterialCheckBox>(R.id.checkBox1).setOnCheckedChangeListener(null)
        super.onViewRecycled(holder)

    }
    /**
     * In doInBackground, adds a SenderModel for each app not yet selected and marks it selected.
     * onPostExecute then sets isSelectAll, rebinds all rows and refreshes the send button, and a
     * "Loading.." dialog is shown for the duration.
     */
    fun selectAll() {
        object :
            CoroutinesAsyncTask<Void?, Void?, Void?>() {
            override fun onPreExecute() {
                (context as BaseActivity).showDialog("Loading..")
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                for (transfer in transfersList) {
                    // An app already selected keeps its one entry.
                    if (transfer.isSelectedFile) continue
                    val model = SenderModel()
                    model.path = transfer.appPath
                    model.type = "Application"
                    model.thumbnail = R.drawable.apps
                    transferTabFragment.senderModelList!!.add(model)
                    transfer.isSelectedFile = true
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                // Set only after every flag is updated, right before notifyDataSetChanged rebinds
                // the rows.
                isSelectAll = true
                notifyDataSetChanged()
                transferTabFragment.sendButtonVisible()
                (context as BaseActivity).hideDialog()
            }
        }.execute(null, null, null)
    }

    /**
     * Asks the fragment to remove the entry for every app's path, whether it was selected or not,
     * and clears each flag, so every row rebinds unchecked after onPostExecute.
     */
    fun clearSelected() {
        object :
            CoroutinesAsyncTask<Void?, Void?, Void?>() {
            override fun onPreExecute() {
                (context as BaseActivity).showDialog("Loading..")
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                for (transfer in transfersList) {
                    transferTabFragment.removeItemAfterUnCheck(transfer.appPath)
                    transfer.isSelectedFile = false
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                isSelectAll = false
                notifyDataSetChanged()
                transferTabFragment.sendButtonVisible()
                (context as BaseActivity).hideDialog()
            }
        }.execute(null, null, null)
    }

    /**
     * The holder keeps no view references; onBindViewHolder looks up each view with findViewById
     * on every bind.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


}

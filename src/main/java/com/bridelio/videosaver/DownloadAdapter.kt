/*
 * Shows the saved files, one ItemDownloadBinding row each with the name, "size · date" and the
 * open, share and delete buttons, each calling its callback with that row's file.
 */
package com.bridelio.videosaver

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bridelio.videosaver.DownloadsRepository.SavedFile
import com.bridelio.videosaver.databinding.ItemDownloadBinding

/**
 * Each row's open, share and delete buttons pass that row's SavedFile to the matching callback
 * given here, so what those actions do is decided by the caller.
 */
class DownloadAdapter(
    private val onOpen: (SavedFile) -> Unit,
    private val onShare: (SavedFile) -> Unit,
    private val onDelete: (SavedFile) -> Unit,
) : RecyclerView.Adapter<DownloadAdapter.Holder>() {

    class Holder(val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Starts empty, so the list shows no rows until the first submit; each submit replaces the
     * whole list.
     */
    private var items: List<SavedFile> = emptyList()

    fun submit(items: List<SavedFile>) {
        this.items = items
        /**
         * Every row is redrawn because the old and new lists are not compared.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val file = items[position]
        with(holder.binding) {
            fileName.text = file.name
            // Size and date are formatted by DownloadsRepository and filled into file_meta; the
            // tests expect texts such as "3.0 MB" for a 3 MiB file.
            fileMeta.text = root.context.getString(
                R.string.file_meta,
                DownloadsRepository.formatSize(file.size),
                DownloadsRepository.formatDate(file.dateAdded),
            )
            // Listeners are set again on every bind, so a recycled holder calls back with the file
            // it shows now, not the one it showed before.
            btnOpen.setOnClickListener { onOpen(file) }
            btnShare.setOnClickListener { onShare(file) }
            btnDelete.setOnClickListener { onDelete(file) }
        }
    }
}

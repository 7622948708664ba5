package com.raltalor.purple.android.app

import androidx.recyclerview.widget.DiffUtil

/**
 * DiffUtil callback for two lists of one item type: items are the same when their ids are, and
 * their contents when they are equal.
 */
abstract class GenericListCallback<T>(
    private val oldList: List<T>,
    private val newList: List<T>
) : DiffUtil.Callback() {

    /**
     * Must be stable for an item across both lists. DiffUtil matches moves and changes by this id.
     */
    abstract fun getItemId(item: T): String

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        getItemId(oldList[oldItemPosition]) == getItemId(newList[newItemPosition])

    /**
     * DiffUtil calls this only for items that are the same by id. equals then decides whether the
     * row is redrawn.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}

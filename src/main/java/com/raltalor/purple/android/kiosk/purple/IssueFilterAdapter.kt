/*
 * Feeds a spinner with IssueFilter choices. The closed spinner shows only a tinted filter icon.
 * Each dropdown row shows a label and an icon tinted by whether its filter equals selectedItem.
 * Replacing the items through setItems or assigning selectedItem calls notifyDataSetChanged, so
 * the spinner redraws. Each inflated view keeps a SpinnerViewHolder in its tag, and recycled views
 * are rebound through that holder.
 */
package com.raltalor.purple.android.kiosk.purple

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltalor.purple.android.app.purple.ColorResources
import com.raltalor.purple.android.app.purple.DrawableResources
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.util.graphics.tintDrawable
import kotlin.properties.Delegates

internal class IssueFilterAdapter(private val context: Context) : BaseAdapter() {

    private val items = mutableListOf<IssueFilter>()
    private val inflater = LayoutInflater.from(context)

    /**
     * Every assignment redraws, even one that sets the same value again; the value is only read
     * when dropdown rows are bound.
     */
    var selectedItem: IssueFilter? by Delegates.observable<IssueFilter?>(null) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): IssueFilter = items[position]

    /**
     * Ids are positions, so an id points to a different filter after setItems reorders the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is rebound through its tagged holder; a view whose tag is not a
        // SpinnerViewHolder is returned without being bound.
        val view = convertView ?: createDropDownView(parent)
        bindDropDownItem(position, view)
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createItemView(parent)
        // The closed view ignores position: it always shows the same spinner icon and never a
        // label.
        bindItemView(view)
        return view
    }

    fun setItems(value: List<IssueFilter>) {
        items.clear()
        items.addAll(value)
        notifyDataSetChanged()
    }

    private fun bindDropDownItem(position: Int, view: View) {
        (view.tag as? SpinnerViewHolder)?.let { holder ->
            val iconId = DrawableResources.ic_filter_item
            // Selection is decided by IssueFilter equality, so exactly the rows equal to
            // selectedItem get the selected tint.
            val isSelected = items[position] == selectedItem
            val tintColor = if (isSelected) ColorResources.filter_item_selected else ColorResources.filter_item_unselected
            holder.bind(getItemLabel(position), iconId, tintColor)
        }
    }

    private fun bindItemView(view: View) {
        (view.tag as? SpinnerViewHolder)?.let { holder ->
            val iconId = DrawableResources.ic_filter_spinner
            val tintColor = ColorResources.filter_spinner_icon
            // A null title leaves the text view's current text unchanged.
            holder.bind(null, iconId, tintColor)
        }
    }

    private fun createDropDownView(parent: ViewGroup): View {
        val layoutResource = LayoutIds.issue_filter_dropdown_item
        val view = inflater.inflate(layoutResource, parent, false)
        view.tag = createDropDownHolder(view)
        return view
    }

    private fun createDropDownHolder(view: View) = SpinnerViewHolder(view)

    private fun createItemView(parent: ViewGroup): View {
        val layoutResource = LayoutIds.issue_filter_spinner_item
        val view = inflater.inflate(layoutResource, parent, false)
        view.tag = createItemHolder(view)
        return view
    }

    private fun createItemHolder(view: View) = SpinnerViewHolder(view)

    /**
     * Category and Publication filters show their own names; the other filters use localized
     * strings.
     */
    private fun getItemLabel(position: Int): CharSequence {
        val item = items[position]
        return when (item) {
            // The when covers every IssueFilter subtype; a new one must be added here.
            IssueFilter.All -> context.getString(StringResources.filter_all)
            IssueFilter.Downloaded -> context.getString(StringResources.filter_downloaded)
            is IssueFilter.Category -> item.category.name
            IssueFilter.Owned -> context.getString(StringResources.filter_owned)
            IssueFilter.Subscriptions -> context.getString(StringResources.filter_subscriptions)
            is IssueFilter.Publication -> item.publication.name
        }
    }

    private class SpinnerViewHolder(view: View) : View.OnAttachStateChangeListener {

        /**
         * The text view lookup is nullable, so a layout without spinner_text still binds; only its
         * icon is set.
         */
        private val titleView = view.findViewById<TextView?>(ViewIds.spinner_text)
        private val spinnerImageView = view.findViewById<ImageView>(ViewIds.spinner_image)

        init {
            view.addOnAttachStateChangeListener(this)
        }

        fun bind(title: CharSequence?, imageResource: Int, tintColor: Int) {
            title?.let {
                titleView?.text = it
            }
            val context = spinnerImageView.context
            // mutate() gives this view its own drawable state, so tinting does not change other
            // drawables loaded from the same resource; !! throws if the resource cannot be loaded.
            val iconDrawable = ContextCompat.getDrawable(context, imageResource)!!.mutate()
            spinnerImageView.setImageDrawable(context.tintDrawable(iconDrawable, tintColor))
        }

        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            release()
        }

        fun release() {
            // nothing to clean up
        }

    }

    companion object : mu.KLogging()

}

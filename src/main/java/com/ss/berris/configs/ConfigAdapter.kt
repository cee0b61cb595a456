/*
 * Builds every settings row in code with all the parts a row can need: title, description, value
 * text, image, swatch, check box and lock. At bind time it hides the parts the row's type does not
 * use. data is the list shown, and setNewData, addData and remove edit it and send the matching
 * notify call. A tap goes to onClick, which hands locked rows to IGoPremium, flips booleans, opens
 * a picker for options and passes other rows' current value to onChange unchanged.
 */
package com.ss.berris.configs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.berries.R
import com.ss.common.WrapImageLoader

/**
 * Settings rows: group headers, text, boolean, colour and option rows. A locked row asks for
 * premium instead of changing. Booleans and options store the new value in the row before
 * calling its onChange.
 */
class ConfigAdapter(private val context: Context, private val goPremium: IGoPremium) : RecyclerView.Adapter<ConfigAdapter.Holder>() {

    interface IGoPremium {
        fun goPremium()
    }

    /**
     * Public and mutable; changing it without one of the methods below leaves the shown rows out
     * of step.
     */
    val data: MutableList<ConfigItem> = ArrayList()

    fun setNewData(list: List<ConfigItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * index must lie in 0..size; items.size rows are announced as inserted there.
     */
    fun addData(index: Int, items: List<ConfigItem>) {
        data.addAll(index, items)
        notifyItemRangeInserted(index, items.size)
    }

    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = data.size

    /**
     * The row type is the view type, so a holder is only reused for rows of the same type and the
     * header styling set in onCreateViewHolder stays right.
     */
    override fun getItemViewType(position: Int): Int = data[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val ctx = parent.context
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Headers get 20dp above and 4dp below; other rows get 12dp on both sides.
        row.setPadding(dp(16), dp(if (viewType == ConfigItem.TYPE_GROUP) 20 else 12), dp(16), dp(if (viewType == ConfigItem.TYPE_GROUP) 4 else 12))

        val texts = LinearLayout(ctx)
        texts.orientation = LinearLayout.VERTICAL
        // Zero width with weight 1 lets the text column take all the space left, which pushes the
        // other parts to the right edge.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val title = TextView(ctx)
        texts.addView(title)
        val desc = TextView(ctx)
        desc.alpha = 0.6f
        desc.textSize = 12f
        texts.addView(desc)

        val value = TextView(ctx)
        value.setPadding(dp(8), 0, 0, 0)
        row.addView(value)
        val image = ImageView(ctx)
        image.adjustViewBounds = true
        image.maxHeight = dp(48)
        image.maxWidth = dp(96)
        row.addView(image)
        val swatch = View(ctx)
        row.addView(swatch, LinearLayout.LayoutParams(dp(28), dp(28)))
        val check = CheckBox(ctx)
        // Not clickable, so the tap reaches the row and onClick changes the item; the box only
        // mirrors value.
        check.isClickable = false
        row.addView(check)
        val lock = ImageView(ctx)
        lock.setImageResource(R.drawable.ic_locked)
        row.addView(lock, LinearLayout.LayoutParams(dp(20), dp(20)))

        if (viewType == ConfigItem.TYPE_GROUP) {
            title.setTypeface(title.typeface, Typeface.BOLD)
            title.setTextColor(Color.parseColor("#00BFA5"))
            title.textSize = 13f
        } else {
            title.textSize = 16f
        }
        return Holder(row, title, desc, value, image, swatch, check, lock)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        holder.title.setText(item.title)
        val group = item.type == ConfigItem.TYPE_GROUP
        // value is parsed as an index into options: "1" with [a, b] shows b, while "5" or "x"
        // gives null and so an empty value.
        val option = if (item.type == ConfigItem.TYPE_OPTIONS) item.options.getOrNull(item.value.toIntOrNull() ?: -1) else null
        val shown = option ?: if (item.type == ConfigItem.TYPE_TEXT) item.value else ""

        // A desc of 0 means no description line.
        holder.desc.visibility = if (!group && item.desc != 0) View.VISIBLE else View.GONE
        if (!group && item.desc != 0) holder.desc.setText(item.desc)
        holder.check.visibility = if (item.type == ConfigItem.TYPE_BOOLEAN) View.VISIBLE else View.GONE
        // Set for every row because holders are recycled; only "true", in any letter case, checks
        // it.
        holder.check.isChecked = item.value.toBoolean()
        holder.swatch.visibility = if (item.type == ConfigItem.TYPE_COLOR) View.VISIBLE else View.GONE
        // Colour rows keep the colour int as a decimal string; a value that is not a number paints
        // transparent.
        holder.swatch.setBackgroundColor(item.value.toIntOrNull() ?: Color.TRANSPARENT)
        // A non-zero id means the shown text names a drawable, which then takes the place of the
        // value text.
        val imageRes = WrapImageLoader.drawableId(context, shown)
        holder.image.visibility = if (imageRes != 0) View.VISIBLE else View.GONE
        if (imageRes != 0) holder.image.setImageResource(imageRes)
        holder.value.visibility = if (imageRes == 0 && shown.isNotEmpty()) View.VISIBLE else View.GONE
        holder.value.text = shown
        holder.lock.visibility = if (item.locked) View.VISIBLE else View.GONE
        // Locked rows stay tappable but are dimmed.
        holder.itemView.alpha = if (item.locked) 0.5f else 1f
        if (group) {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            // The position is read at tap time, so rows shifted by addData or remove still map to
            // their current item; NO_POSITION falls through getOrNull in onClick.
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        }
    }

    private fun onClick(position: Int) {
        val item = data.getOrNull(position) ?: return
        if (item.locked) {
            goPremium.goPremium()
            return
        }
        when (item.type) {
            ConfigItem.TYPE_BOOLEAN -> {
                // Anything but "true" counts as false, so an empty value turns into "true".
                item.value = (!item.value.toBoolean()).toString()
                notifyItemChanged(position)
                item.onChange(position, item.value)
            }
            ConfigItem.TYPE_OPTIONS -> selectOption(position, item)
            else -> item.onChange(position, item.value)
        }
    }

    /**
     * Picking the option that is already selected changes nothing.
     */
    private fun selectOption(position: Int, item: ConfigItem) {
        // With no valid selection this is -1, so any pick counts as a change and the text list
        // opens with nothing checked.
        val current = item.value.toIntOrNull() ?: -1
        val pick: (Int) -> Unit = { which ->
            if (which != current) {
                item.value = "$which"
                notifyItemChanged(position)
                item.onChange(position, item.value)
            }
        }
        val builder = AlertDialog.Builder(context).setTitle(item.title)
        // One option that resolves to a drawable switches the whole picker to images.
        if (item.options.any { WrapImageLoader.drawableId(context, it) != 0 }) {
            val list = LinearLayout(context)
            list.orientation = LinearLayout.VERTICAL
            val scroll = ScrollView(context)
            scroll.addView(list)
            // Created before the images so that each click handler can close it.
            val dialog = builder.setView(scroll).create()
            for ((i, o) in item.options.withIndex()) {
                val iv = ImageView(context)
                iv.adjustViewBounds = true
                iv.setPadding(dp(8), dp(8), dp(8), dp(8))
                iv.setImageResource(WrapImageLoader.drawableId(context, o))
                if (i == current) iv.setBackgroundColor(Color.parseColor("#5500BFA5"))
                iv.setOnClickListener {
                    dialog.dismiss()
                    pick(i)
                }
                list.addView(iv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            dialog.show()
        } else {
            // The text list opens with the current index checked and closes on the first tap.
            builder.setSingleChoiceItems(item.options, current) { d, which ->
                d.dismiss()
                pick(which)
            }.show()
        }
    }

    private fun dp(v: Int): Int = DisplayUtil.dip2px(context, v.toFloat())

    class Holder(view: View, val title: TextView, val desc: TextView, val value: TextView, val image: ImageView,
                 val swatch: View, val check: CheckBox, val lock: ImageView) : RecyclerView.ViewHolder(view)
}

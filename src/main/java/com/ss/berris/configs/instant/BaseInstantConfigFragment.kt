/*
 * Shows two lists of instant-run entries: a draggable "selected" list and an "unselected" list
 * made from local defaults and an optional list passed through the fragment arguments. Subclasses
 * supply the entries through loadSelected and loadLocals, and handle the "add" footer through add.
 * onViewCreated fills the unselected adapter first and the selected adapter second. Row clicks and
 * delete buttons then move items between the two adapters, calling save or delete on each moved
 * item. Both list handlers dereference the adapter fields with !!, so they rely on onViewCreated
 * having set up both adapters.
 */
package com.ss.berris.configs.instant

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.ItemTouchHelper
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.ss.aris.open.pipes.pri.PRI
import com.ss.berries.R
import com.ss.berris.terminal.TerminalActivity
import com.ss.common.base.BaseFragment
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import java.io.UnsupportedEncodingException

abstract class BaseInstantConfigFragment : BaseFragment() {
    /**
     * Assigned in onViewCreated before either adapter is built, because the selected rows read it
     * in convert.
     */
    lateinit var configs: InternalConfigs
    /**
     * Left public so subclasses can append new items and read the final order.
     */
    var mAdapterSelected: BaseItemDraggableAdapter<InstantItem, BaseViewHolder>? = null
    private var mAdapterUnselected: BaseQuickAdapter<InstantItem, BaseViewHolder>? = null

    companion object {
        /**
         * Always opens InstantRunConfigFragment, whatever subclass calls it. The "instantRuns"
         * extra is put only when the list is non-null.
         */
        fun start(context: Context, list: ArrayList<InstantEntity>?) {
            val b = Bundle()
            list?.let {
                b.putSerializable("instantRuns", it)
            }
            TerminalActivity.start(context, InstantRunConfigFragment::class.java, b, 0)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_config_instant_run, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before addSelected, whose convert reads configs for every row.
        configs = InternalConfigs(context, context!!.packageName)

        val selected = loadSelected()
        //merge with local views
        val instantEntities = ArrayList<InstantEntity>()
        // If loadLocals throws, the argument list is skipped too, because both steps share this
        // try block. Only the already loaded selected entries are then shown.
        try {
            val locals = loadLocals()
            // removeAll drops every local entry equal to a selected one, so an entry never shows
            // in both lists.
            locals.removeAll(selected)
            instantEntities.addAll(locals)

            if(arguments?.containsKey("instantRuns") == true){
                @Suppress("UNCHECKED_CAST")
                val arr = arguments?.getSerializable("instantRuns") as ArrayList<InstantEntity>
                arr.removeAll(selected)
                instantEntities.addAll(arr)
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val unSelected = toInstantItems(instantEntities)
        // type 0 is the "add" footer item
        unSelected.add(InstantItem(0))

        // The unselected click handler uses mAdapterSelected!!. That adapter is set in the next
        // call, before any click can arrive.
        addUnselected(view, unSelected)
        addSelected(view, toInstantItems(selected))
    }

    @Throws(UnsupportedEncodingException::class)
    abstract fun loadLocals(): MutableList<InstantEntity>

    abstract fun add()

    abstract fun loadSelected(): List<InstantEntity>

    private fun toInstantItems(list: List<InstantEntity>): MutableList<InstantItem> {
        val data = ArrayList<InstantItem>()
        list.forEach {
            data.add(InstantItem(it))
        }
        return data
    }

    private fun addUnselected(view: View, unselected: List<InstantItem>) {
        val unSelectedList = view.findViewById<RecyclerView>(R.id.unselected)
        unSelectedList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mAdapterUnselected = UnselectedItemAdapter(unselected)
        unSelectedList.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // A footer row of type 0 calls add() and moves nothing. Any other row is saved,
                // appended to the end of the selected list and removed from this one.
                val item = mAdapterUnselected!!.getItem(position)
                item?.let {
                    if (it.type == 0) {
                        add()
                        return
                    }


                    it.save()
                    mAdapterSelected!!.addData(item)
                    mAdapterUnselected!!.remove(position)
                }
            }

        })
        unSelectedList.adapter = mAdapterUnselected
    }


    /**
     * Any click on a menu item clears this key in configs and hides the row's btn_more. Returning
     * false leaves the click unconsumed by this listener.
     */
    fun displayMenu(key: String, view: View): PopupMenu {
        val popupMenu = PopupMenu(context, view.findViewById(R.id.btn_more))
        popupMenu.menuInflater.inflate(R.menu.menu_instant_run_item, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            configs.set(key, null)
            view.findViewById<View>(R.id.btn_more).visibility = View.GONE
            false
        }
        popupMenu.show()
        return popupMenu
    }

    private fun addSelected(view: View, selected: List<InstantItem>) {
        val selectedList = view.findViewById<RecyclerView>(R.id.selected)
        selectedList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mAdapterSelected = object : BaseItemDraggableAdapter<InstantItem, BaseViewHolder>(
                R.layout.item_config_instant_run, selected
                ) {
            override fun convert(helper: BaseViewHolder, item: InstantItem) {
                helper.setText(R.id.title, item.name)
                helper.setText(R.id.type, item.description)

                val url = PRI.parse(item.toEntity().executable)
                val host = if (url != null) Uri.parse(url.executable).host else ""
                val key = "asDefault$$host"
                val defaultViewKey = configs.getString(key, null)

                // btn_more appears only when configs holds a value under this row's key.
                helper.setVisible(R.id.btn_more, defaultViewKey != null)
                helper.setOnClickListener(R.id.btn_more) {
                    displayMenu(key, helper.itemView)
                }

                helper.setVisible(R.id.btn_delete, true)
                // Delete reverses a selection: the item is removed here and inserted at index 0 of
                // the unselected list. It lands at the top, while the add footer stays last.
                helper.setOnClickListener(R.id.btn_delete) {
                    item.delete()
                    //add to unselected list
                    remove(item)
                    mAdapterUnselected!!.addData(0, item)
                }
            }

        }
        val callback = ItemDragAndSwipeCallback(mAdapterSelected)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(selectedList)
        // Drags start from the row's btn_drag view. Reordering changes only the adapter's data
        // order, which subclasses can read later.
        mAdapterSelected!!.enableDragItem(helper, R.id.btn_drag, false)
        mAdapterSelected!!.onItemDragListener = object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {

            }

            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
                log("from: ${mAdapterSelected!!.getItem(from)!!.name} to ${mAdapterSelected!!.getItem(to)!!.name}")
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {

            }

            override fun onItemDragging(viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isCurrentlyActive: Boolean) {

            }

        }

        selectedList.adapter = mAdapterSelected
    }

    /**
     * Rows of type 1 use the normal item layout with drag and delete hidden. Rows of type 0 use
     * the add layout and get no binding in convert.
     */
    inner class UnselectedItemAdapter(data: List<InstantItem>) : BaseMultiItemQuickAdapter<InstantItem, BaseViewHolder>(data) {
        init {
            addItemType(1, R.layout.item_config_instant_run)
            addItemType(0, R.layout.item_config_instant_run_add)
        }

        override fun convert(helper: BaseViewHolder, item: InstantItem) {
            if (item.type == 1) {
                helper.setVisible(R.id.btn_drag, false)
                helper.setVisible(R.id.btn_delete, false)
                helper.setText(R.id.title, item.name)
                helper.setText(R.id.type, item.description)
            }
        }

    }


}

/*
 * Shows a dialog of quick settings for the floating execute and input windows, saving each change
 * into InternalConfigs and then posting a matching EventBus event. The init block fills a vertical
 * list with ConfigItem rows, and a "more" button opens the full configuration screen. The
 * customize row calls selectWindow, which opens a three-column grid of built-in window images
 * followed by any other stored entries. One mutable `selected` list is shared by the grid adapter
 * and both touch listeners, so a change made by one of them shows up in the others.
 */
package com.ss.berris.tutorial

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ryg.dynamicload.DLPlugin
import com.ss.arison.configs.ExecuteWindowEnableChangeEvent
import com.ss.arison.configs.InputWindowEnableChangeEvent
import com.ss.arison.configs.InputWindowFrequencyChangeEvent
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PluginObj
import com.ss.berris.ConfigUtils
import com.ss.berris.configs.ConfigAdapter
import com.ss.berris.configs.ConfigItem
import com.ss.berris.configs.ConfigurationFragment
import com.ss.berries.R
import com.ss.common.WrapImageLoader
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

class ConfigPopupWindowDialog(context: Context, theme: DLPlugin) : Dialog(context, R.style.MGDialog) {

    internal val configurations = InternalConfigs(context)

    init {
        setContentView(R.layout.dialog_config_popup_window)
        val listView = findViewById<RecyclerView>(R.id.config_popup_window_rv)
        // The `!!` throws if the layout has no view with this id, so the layout and this id must
        // stay in step.
        listView!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val adapter = ConfigAdapter(context, GoPremiumListener())
        // Rows appear in list order: a group header, two switches, the customize entry and the
        // frequency picker.
        adapter.setNewData(arrayListOf(
                ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_enable_auto_input, 0, ""),
                ConfigItem(ConfigItem.TYPE_BOOLEAN,
                        R.string.title_config_execute_window,
                        R.string.desc_config_execute_window,
                        configurations.isWindowExecuteEnabled.toString(), { key, value ->
                    val enable = value.toBoolean()
                    // The value is stored before the event is posted, so a subscriber that reads
                    // configurations when the event arrives sees the new value.
                    configurations.isWindowExecuteEnabled = enable
                    EventBus.getDefault().post(ExecuteWindowEnableChangeEvent(enable))
                },
                        false),

                ConfigItem(ConfigItem.TYPE_BOOLEAN,
                        R.string.title_config_input_window,
                        R.string.desc_config_input_window,
                        configurations.isWindowTypeEnabled.toString(), { key, value ->
                    val enable = value.toBoolean()
                    configurations.isWindowTypeEnabled = enable
                    EventBus.getDefault().post(InputWindowEnableChangeEvent(enable))
                },
                        false),

                ConfigItem(ConfigItem.TYPE_TEXT,
                        R.string.title_config_input_window_customize,
                        R.string.desc_config_input_window_customize,
                        "drawable://${R.drawable.window_img_1}",
                        { key, value ->
                            selectWindow()
                        },
                        false),
                // option index is stored as gap - 1
                ConfigItem(R.string.title_config_input_window_frequency,
                        R.string.desc_config_input_window_frequency,
                        (configurations.getWindowTypeGap()-1).toString(),
                        arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
                        { key, value ->
                            val gap = value.toInt()+1
                            // The picker reports an option index, so index 4 (label "5") saves a
                            // gap of 5, and a stored gap of 5 shows as index 4.
                            configurations.windowTypeGap=gap
                            EventBus.getDefault().post(InputWindowFrequencyChangeEvent(gap))
                        },
                        false)
        ))
        listView.adapter = adapter
        findViewById<View>(R.id.btn_more).setOnClickListener {
            val configUtils= ConfigUtils()
            // The bundle is built from the theme plugin passed to the constructor and this app's
            // package name.
            ConfigurationFragment.start(context, configUtils.getBundle(context, theme, context.packageName))
        }
    }
	private fun selectWindow() {
			// Built-in entries always come first and in this fixed order, whatever the stored
			// selection holds.
			val internalWindows = listOf(
                "drawable://window_img_1",
                "drawable://window_img_2",
                "drawable://window_img_3",
                "drawable://window_img_4",
                "drawable://window_img_5",
                "drawable://window_img_6",
                "drawable://window_img_7",
                "drawable://window_img_8",
                "drawable://window_img_9",
                "drawable://window_img_10",
                "drawable://window_img_11",
                "drawable://window_img_12",
                "drawable://window_img_13",
                "drawable://window_img_14",
                "drawable://window_img_15"
			)
			val selectedList = configurations.windowTypeList
			// The stored value is one string joined with semicolons. Empty segments are dropped,
			// so "a;;b;" gives [a, b] and an empty string gives an empty list. It is made mutable
			// so the touch listeners can change the selection.
			val selected = selectedList.split(";").filter { it.isNotEmpty() }.toMutableList()
			// selected windows that are not built in
			val custom = selected subtract internalWindows

			// `custom` is a set, so duplicate stored entries appear only once. It keeps its
			// first-seen order and is placed after the built-ins.
			val list = ArrayList(internalWindows)
			list.addAll(custom)


			val dialog = Dialog(context, R.style.MGDialog)
			dialog.setContentView(R.layout.dialog_select_popup_windows)

			val rv = dialog.findViewById<RecyclerView>(R.id.select_popup_window_rv)!!
            rv.layoutManager = GridLayoutManager(context, 3)
			val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_select_popup_window, list) {

				override fun convert(helper: BaseViewHolder, item: String) {
					// A tick is drawn only for entries found in the shared selection list.
					helper.setVisible(R.id.ic_selected, selected.contains(item))

					if (item.startsWith("plugin://")) {
						val uri = Uri.parse(item)
						val id = uri.getQueryParameter("drawable")

						try {
							helper.setImageResource(R.id.preview_image, id?.toInt() ?: R.drawable.ic_launcher)
						} catch (e: Exception) {
							e.printStackTrace()
						}
					} else {
						WrapImageLoader.getInstance().displayImage(item, helper.getView<ImageView>(R.id.preview_image))
					}
				}
			}
			// The listener is given the same list and selection instances that this adapter
			// renders.
			rv.addOnItemTouchListener(SelectWindowTouchListener(list, selected, this))

			val btnAdd = dialog.findViewById<View>(R.id.btn_add)
			btnAdd!!.setOnClickListener {
				val addDialog = Dialog(context, R.style.MGDialog)
				addDialog.setContentView(R.layout.dialog_select_popup_windows_add_from)
				addDialog.show()

				val fromPluginBtn = addDialog.findViewById<View>(R.id.btn_from_plugin)
				fromPluginBtn!!.setOnClickListener {
					addDialog.dismiss()

					val pluginDialog = Dialog(context, R.style.MGDialog)
					pluginDialog.setContentView(R.layout.dialog_select_popup_windows_from_plugin)

					val pluginRV = pluginDialog.findViewById<RecyclerView>(R.id.select_plugins_rv)!!
					pluginRV.layoutManager = GridLayoutManager(context, 3)
					val pluginAdapter = object : BaseQuickAdapter<PluginObj, BaseViewHolder>(R.layout.item_plugin_preview, PluginFactory.getAll()) {

						override fun convert(helper: BaseViewHolder, item: PluginObj) {
							helper.setVisible(R.id.layer_locked, false)
							helper.setImageResource(R.id.preview_image, item.preview)
						}
					}
					pluginRV.adapter = pluginAdapter
					// This listener gets the window grid's adapter rather than pluginAdapter,
					// together with the shared selection and the plugin dialog.
					pluginRV.addOnItemTouchListener(PluginWindowTouchListener(adapter, selected, this, pluginDialog))

					pluginDialog.show()
				}

				val fromFileBtn = addDialog.findViewById<View>(R.id.btn_local_file)
				fromFileBtn!!.setOnClickListener {
					addDialog.dismiss()
					// Choosing a local file only shows a toast pointing to the settings screen.
					Toast.makeText(context, R.string.set_in_settings, Toast.LENGTH_LONG).show()
				}
			}

			dialog.show()

			// The grid adapter is attached 100 ms after the dialog is shown, on the calling
			// thread's looper, so the grid stays empty until then.
			Handler().postDelayed({
				rv.adapter = adapter
			}, 100)
	}
}

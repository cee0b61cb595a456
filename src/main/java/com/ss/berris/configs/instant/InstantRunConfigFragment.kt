/*
 * Configures website instant runs, offering three search sites as defaults and letting the user
 * enter more URLs. Each entry's executable is a pipe script with id 4 and the URL-encoded address.
 * When the view is destroyed, each selected item's index is updated to match the on-screen order.
 * An InstantRunChangeEvent is posted afterwards.
 */
package com.ss.berris.configs.instant

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.ss.berries.R
import com.ss.berris.configs.ConfigInputHelper
import com.ss.berris.helper.WebsiteUtil
import com.ss.berris.terminal.TerminalActivity
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus

class InstantRunConfigFragment : BaseInstantConfigFragment() {
    companion object {
        @Throws(UnsupportedEncodingException::class)
        private fun getScript(id: Int, executable: String): String {
            return "pipe://id=$id/exe=${URLEncoder.encode(executable, "utf-8")}"
        }

        @Throws(UnsupportedEncodingException::class)
        fun getDefaultList(context: Context): MutableList<InstantEntity> {
            val instantEntities = ArrayList<InstantEntity>()
            val category = context.getString(R.string.website)

            val google = InstantEntity(getScript(4, "https://www.google.com/search?q="),
                    "Google", category)
            // Each contains check compares the new entry only against entries already added to
            // this list.
            if (!instantEntities.contains(google)) instantEntities.add(google)

            val play = InstantEntity(getScript(4, "https://play.google.com/store/search?q="),
                    "Play", category)
            if (!instantEntities.contains(play)) instantEntities.add(play)

            val amazon = InstantEntity(getScript(4, "https://www.amazon.com/s/field-keywords="),
                    "Amazon", category)
            if (!instantEntities.contains(amazon)) instantEntities.add(amazon)
            return instantEntities
        }

        /**
         * With the default null list, no "instantRuns" extra is set, so the unselected list holds
         * only the defaults that are not selected, plus the add footer.
         */
        fun start(context: Context, list: ArrayList<InstantEntity>? = null) {
            val b = Bundle()
            list?.let {
                b.putSerializable("instantRuns", it)
            }
            TerminalActivity.start(context, InstantRunConfigFragment::class.java, b, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Writes each item's position as its index, so a drag's new order is stored before the
        // change event is posted.
        mAdapterSelected!!.let {
            val list = it.data
            for ((index, item) in list.withIndex()) {
                item.updateIndex(index)
            }
        }

        EventBus.getDefault().post(InstantRunChangeEvent())
    }

    @Throws(UnsupportedEncodingException::class)
    override fun loadLocals(): MutableList<InstantEntity> {
        return getDefaultList(context!!)
    }

    override fun add() {
        // The entered text reaches the private add(String) through the callback.
        input("", R.string.ir_run_add_website, arrayOf(R.string.ir_run_add_website_desc,
                R.string.ir_run_add_website_hint_1, R.string.ir_run_add_website_hint_2,
                R.string.ir_run_add_website_hint_3)) {
            add(it)
        }
    }

    override fun loadSelected(): List<InstantEntity> {
        return InstantRunFactory.getInstantRun()
    }

    private fun add(text: String) {
        // Invalid text shows a toast and stores nothing. A valid URL is saved and appended to the
        // end of the selected list, named by its simple host.
        if (WebsiteUtil.isUrl(text)) {
            try {
                val shortName = WebsiteUtil.getSimpleHostFromUrl(text)
                val entity = InstantEntity(getScript(4, text), shortName,
                        context!!.getString(R.string.website))
                entity.save()
                mAdapterSelected!!.addData(InstantItem(entity))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        } else {
            Toast.makeText(context, "URL invalid", Toast.LENGTH_SHORT).show()
        }
    }

    private fun input(data: String, title: Int, hints: Array<Int>, then: (String) -> Unit) =
            ConfigInputHelper(context).input(data, title, hints, then)

}

/*
 * Robolectric tests move instant-run entries between the fragment's unselected and selected lists
 * by tapping, deleting and dragging. They then check the names InstantRunFactory stores, the
 * single InstantRunChangeEvent and what the console shows. The private extensions find a list by
 * view id, read its adapter items as InstantItem names, and click a selected row's delete button,
 * idling so the adapter has updated before the next assertion.
 */
package com.ss.berris.configs.instant

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ss.berries.R
import com.ss.berris.configs.ConfigurationFragment
import com.ss.berris.configs.SettingsUi
import indi.shinado.piping.pipes.impl.action.text.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InstantRunTest : SettingsUi() {
    private fun InstantRunConfigFragment.list(id: Int): RecyclerView = view!!.findViewById(id)
    private fun InstantRunConfigFragment.names(id: Int) = (list(id).adapter as BaseQuickAdapter<*, *>).data.map { (it as InstantItem).name }
    private fun InstantRunConfigFragment.delete(pos: Int) { list(R.id.selected).row(pos).findViewById<View>(R.id.btn_delete).performClick(); idle() }
    private fun stored() = InstantRunFactory.getInstantRun().map { it.name }

    @Test
    fun instantRunsChosenInSettingsReachTheConsole() {
        val home = startHome()
        val maps = InstantEntity("pipe://id=4/exe=maps", "Maps", "website")
        ConfigurationFragment.start(home, Bundle().apply { putSerializable("instantRuns", arrayListOf(maps)) })
        show<ConfigurationFragment>(nextTerminal()).tap(R.string.title_config_config_is_run)
        val f = show<InstantRunConfigFragment>(nextTerminal())
        assertEquals(listOf("Google", "Play", "Amazon", "Maps", ""), f.names(R.id.unselected))
        // Position 3 is the entry passed in the bundle and position 0 is the first default, which
        // leaves two defaults and the blank entry unselected.
        f.list(R.id.unselected).tap(3)
        f.list(R.id.unselected).tap(0)
        assertEquals(listOf("Play", "Amazon", ""), f.names(R.id.unselected))
        assertEquals(setOf("Maps", "Google"), stored().toSet())
        // Position 2 is now the blank entry, which asks for a URL; text that is not a URL only
        // raises the toast and selects nothing, so the same position is tapped again.
        f.list(R.id.unselected).tap(2); type("not a url")
        assertEquals("URL invalid", ShadowToast.getTextOfLatestToast())
        f.list(R.id.unselected).tap(2); type("https://duckduckgo.com/?q=")
        // Deleting the default at selected row 1 puts it back at the head of the unselected list,
        // not at its end.
        f.delete(1)
        assertEquals(listOf("Maps", "duckduckgo.com"), f.names(R.id.selected))
        assertEquals(listOf("Google", "Play", "Amazon", ""), f.names(R.id.unselected))

        // After destruction the stored order matches the selected list and exactly one change
        // event was posted; the console then shows the kept names in that order, without the
        // deleted one.
        screen.pause().stop().destroy()
        assertEquals(listOf("Maps", "duckduckgo.com"), stored())
        assertEquals(1, events.of<InstantRunChangeEvent>().size)
        val shown = find(home.window.decorView, TextView::class.java).map { "${it.text}" }
        assertEquals(listOf("Maps", "duckduckgo.com"), shown.filter { it == "Maps" || it == "duckduckgo.com" || it == "Google" })
    }

    @Test
    fun leavingStoresDraggedOrder() {
        BaseInstantConfigFragment.start(app, null)
        var f = show<InstantRunConfigFragment>(nextTerminal())
        repeat(3) { f.list(R.id.unselected).tap(0) }
        val rv = f.list(R.id.selected)
        val row = rv.row(0)
        val handle = row.findViewById<View>(R.id.btn_drag)
        // The drag starts at the centre of row 0's drag handle, with 1.5 row heights as the
        // remaining coordinates, and it swaps the first two selected entries.
        gesture(rv, handle.left + handle.width / 2f, row.height / 2f, 1f, row.height * 1.5f, row.height * 1.5f)
        assertEquals(listOf("Play", "Google", "Amazon"), f.names(R.id.selected))
        f.delete(2)
        screen.pause().stop().destroy()
        assertEquals(listOf("Play", "Google"), stored())

        // Reopening restores the stored order, and the deleted third default is unselected again,
        // ahead of the blank entry.
        InstantRunConfigFragment.start(app)
        f = show(nextTerminal())
        assertEquals(listOf("Play", "Google"), f.names(R.id.selected))
        assertEquals(listOf("Amazon", ""), f.names(R.id.unselected))
    }
}

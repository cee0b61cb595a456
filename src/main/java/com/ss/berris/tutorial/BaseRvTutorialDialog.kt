/*
 * Shows a tutorial or settings dialog with a grid of drawable resources to pick from, and reports
 * the outcome through a callback. show(skipAll, then) stores the callback and calls doShow, which
 * builds the title, the subtitles, the grid and the buttons. Tapping a cell records the selection,
 * redraws the old and new cells so only the chosen one shows a boundary and an animated tick,
 * enables apply, counts the tap and calls preview(). Apply calls click(). Skip clears the
 * selection and dismisses. Outcomes reach doThen together with the reward flag and the tap count.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.AbsWatchAdToApplyDialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.berries.R
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import indi.shinado.piping.config.InternalConfigs

abstract class BaseRvTutorialDialog(
    activity: Activity,
    from: String,
    useInterstitial: Boolean = false,
    val tutorial: Boolean = true,
    useBottomSheet: Boolean = true,
    ad: AbsInterstitialAd?
) :
    AbsWatchAdToApplyDialog(activity, from, useInterstitial, R.style.MGDialog_Tutorial,useBottomSheet, ad) {

    /**
     * Set only by onRewarded and passed to doThen as its second argument.
     */
    var adDisplayed = false

    /**
     * Counts grid taps and is passed to doThen as the third argument; reset() does not zero it.
     */
    var click = 0
    private val configs = InternalConfigs(activity)
    fun getConfigs() = configs

    /**
     * Receives (apply, adDisplayed, click); show replaces the no-op default.
     */
    var doThen: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> }
    /**
     * Adapter position of the chosen cell; -1 means nothing is chosen.
     */
    private var selection = -1
    fun getSelection() = selection

    abstract fun getSubtitles(): Int

    fun then(apply: Boolean) {
        doThen(apply, adDisplayed, click)
    }

    /**
     * The skip-all relabel runs after doShow because the views exist only once setContentView has
     * run; its listener replaces the plain skip listener, logs "<from>_skip_all" and does not call
     * doThen.
     */
    fun show(skipAll: Boolean, then: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> }) {
        doThen = then
        doShow()

        if (skipAll)
            findViewById<TextView>(R.id.btn_skip)?.run {
                setText(R.string.skip_all)
                setOnClickListener {
                    reset()
                    dismiss()
                    TutorialLog.log(this@BaseRvTutorialDialog.context, "${from}_skip_all")
                }
            }
    }

    open fun setContentView() = setContentView(R.layout.dialog_tutorial_selections_rv)

    abstract fun getGridSize(): Int
    abstract fun preview()
    abstract fun click()

    abstract fun clear()

    abstract fun getIndex(): Int

    abstract fun getData(): List<Int>

    private val adapter: BaseQuickAdapter<Int, BaseViewHolder> =
        object : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_tutorial_item) {
            // Each Int is bound as an image resource; when the selected cell rebinds, the tick
            // grows from scale 0 to 1 with an overshoot over 200 ms.
            override fun convert(helper: BaseViewHolder, item: Int) {
                helper.setImageResource(R.id.item_image, item)

                val tickView = helper.getView<View>(R.id.item_tick)
                if (selection == helper.adapterPosition) {
                    helper.setVisible(R.id.item_boundary, true)

                    tickView.alpha = 0f
                    tickView.scaleX = 0f
                    tickView.scaleY = 0f
                    tickView.visibility = View.VISIBLE
                    tickView.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(200)
                        .setInterpolator(OvershootInterpolator()).start()
                } else {
                    helper.setVisible(R.id.item_boundary, false)
                    tickView.visibility = View.GONE
                }
            }
        }

    override fun doShow() {
        setContentView()
        // In tutorial mode back and outside taps cannot cancel; otherwise an outside tap cancels,
        // which only runs clear().
        if (tutorial) {
            setCancelable(false)
        } else
            setCanceledOnTouchOutside(true)

        findViewById<TextView>(R.id.tutorial_title)?.run {
            // With getIndex() returning 3, the title reads the tutorial string followed by
            // "(3/5)".
            text = this@BaseRvTutorialDialog.context.getString(R.string.tutorial) +
                    "(${getIndex()}/5)"
        }

        // The array from getSubtitles() needs at least two entries, since indices 0 and 1 are
        // read.
        val subtitle = context.resources.getStringArray(getSubtitles())

        findViewById<TextView>(R.id.tutorial_subtitle)?.run {
            text = subtitle[0]
        }

        findViewById<TextView>(R.id.tutorial_subtitle2)?.run {
            text = subtitle[1]
        }

        val applyButton = findViewById<View>(R.id.btn_earn_points)
        // Stays disabled until the first grid tap enables it.
        applyButton?.isEnabled = false

        findViewById<CodingTextView>(R.id.button_ctv)?.run {
            setTextAutoTyping(this@BaseRvTutorialDialog.context.getString(R.string.apply)){}
        }

        val recyclerView = findViewById<RecyclerView>(R.id.tutorial_rv)
        recyclerView?.layoutManager = GridLayoutManager(context, getGridSize())

        adapter.setNewData(getData())

        recyclerView?.run {
            this.adapter = this@BaseRvTutorialDialog.adapter

            val itemDecoration = object: RecyclerView.ItemDecoration(){
                val spacing = DisplayUtil.dip2px(this@BaseRvTutorialDialog.context, 3f).toFloat()
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

                    // With 3 dp spacing, each cell gets 6 dp on top and 1.5 dp on the left and
                    // right, truncated to whole pixels.
                    outRect.top = (spacing * 2).toInt()
                    outRect.left = (spacing / 2).toInt()
                    outRect.right = (spacing / 2).toInt()

                }
            }
            addItemDecoration(itemDecoration)

            addOnItemTouchListener(object : OnItemClickListener() {
                override fun onSimpleItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View?,
                    position: Int
                ) {
                    // Only the new and previous positions are rebound, so the highlight moves
                    // without redrawing the whole grid.
                    val old = selection
                    selection = position
                    applyButton?.isEnabled = true
                    adapter.notifyItemChanged(position)
                    adapter.notifyItemChanged(old)

                    TutorialLog.log(this@BaseRvTutorialDialog.context, "${from}_preview")

                    click ++

                    preview()
                }
            })
        }

        applyButton?.run {
            setOnClickListener { click() }
        }

        findViewById<View>(R.id.btn_skip)?.run {
            // The plain skip clears the selection, dismisses, then reports then(false).
            setOnClickListener {
                reset()
                dismiss()
                then(false)
            }
        }

        show()

        // These views are adjusted after show(): in settings mode the skip button and title are
        // hidden and the subtitle shows the config text.
        if (!tutorial) {
            findViewById<View>(R.id.btn_skip)?.run {
                visibility = View.GONE
            }

            findViewById<View>(R.id.tutorial_title)?.run {
                visibility = View.GONE
            }

            findViewById<TextView>(R.id.tutorial_subtitle)?.run {
                setText(R.string.config)
            }
        }
    }


    /**
     * Clears subclass state, drops the selection and rebinds every cell so no highlight remains.
     */
    private fun reset() {
        clear()
        selection = -1
        adapter.notifyDataSetChanged()
    }

    override fun cancel() {
        clear()
    }

    override fun load() {
        super.load()
        // Strips "TTRL" from the source tag, so "TTRLtheme" logs "theme_load".
        TutorialLog.log(context, "${from.replace("TTRL", "")}_load")
    }

    override fun onRewarded(){
        // Later calls to then() report that a rewarded ad was shown.
        adDisplayed = true
    }
}

/*
 * Shows a ladder of reward tiers that unlock as the user watches rewarded video ads, and stores
 * each unlock in preferences. onCreate reads the stored ad count and builds one Data row per tier
 * from the parallel ids, costs, banners, titles and items arrays. The adapter then draws each row
 * as locked or unlocked by comparing that count with the row's cost. Outside the test version, a
 * point is added only after an ad closes with a reward. onRewarded then saves the point, plays the
 * +1 overlay and calls animateRecyclerView. That method records the highest tier reached and
 * rebinds every row. Reaching the last tier sets the VIP flag, posts a PremiumChangeEvent and
 * opens a dialog whose dismissal finishes the activity.
 */
package com.ss.berris.store

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.PremiumDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.arison.views.AutoTypeTextView
import com.ss.berries.R
import com.ss.berris.ads.AdType
import com.ss.berris.analystics.Analystics
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.helper.WebsiteUtil
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.common.ads.AdsManager
import com.ss.common.ads.RewardedAdListener
import com.ss.common.base.AppThemeHelper
import com.ss.common.base.BaseActivity
import com.ss.views.ProgressLineView
import dimension.FlavorHelper
import org.greenrobot.eventbus.EventBus

class GoPremiumFreeActivity : BaseActivity() {

    /**
     * One key per tier, in display order. Index i here must match index i in costs, banners,
     * titles and items, so all five arrays need the same length (ten). Positions 7 and 8 both use
     * "plugin", so their unlock records and sub-item keys share one prefix.
     */
    private val ids = arrayOf("color", "textSize", "typeface", "result", "console", "keyboard", "widget", "plugin", "plugin", "premium")
    private lateinit var costs: IntArray
    private lateinit var bPref: BerrisPreference
    /**
     * Only ever set to false, in onRewardedVideoAdClosed.
     */
    private var earningPoints = false
    /**
     * The persisted point total, cached so that convert and animateRecyclerView can compare it
     * with each tier's cost.
     */
    internal var watchedAdCount = 0

    /**
     * Binds one tier row. A row counts as unlocked once watchedAdCount reaches its cost. On a
     * rebind, the row shows either the unlock animation or the static unlocked state, depending on
     * animatedPositions.
     */
    private val adapter = object : BaseQuickAdapter<Data, BaseViewHolder>(R.layout.item_go_premium_free) {
        override fun convert(helper: BaseViewHolder, item: Data) {
            helper.apply {
                val d = item
                this.setImageResource(R.id.banner, d.banner)
                this.setText(R.id.title, d.title)
                val tv = helper.getView<TextView>(R.id.title)
                val subTv = helper.getView<AutoTypeTextView>(R.id.subtitle)
                val icon = helper.getView<ImageView>(R.id.icon)
                val progressLine = helper.getView<ProgressLineView>(R.id.progressLineView)
                // Example: 3 points against a cost of 12 gives 3 / 12 * 100 = 25. A cost of 0
                // takes the 100 branch, so the division never runs with a zero divisor.
                val currentPercentage = if (watchedAdCount >= d.cost) 100 else {
                    (watchedAdCount.toFloat() / d.cost * 100f).toInt()
                }
                if (watchedAdCount >= d.cost) {
                    // The fade-out of the locked cover plays once per position. onCreate pre-fills
                    // the set with tiers already unlocked, so only a tier reached during this
                    // visit animates, and any later rebind (scrolling, notifyDataSetChanged) takes
                    // the static branch.
                    if (!animatedPositions.contains(this.adapterPosition)) {
                        animatedPositions.add(this.adapterPosition)

                        val cover = helper.getView<View>(R.id.locked_cover)
                        cover.visibility = View.VISIBLE
                        cover.alpha = 1f
                        cover.animate()
                                .alpha(0f)
                                .setDuration(700L)
                                .setListener(ConvertAnimatorListener(cover, progressLine, currentPercentage,
                                        subTv, this@GoPremiumFreeActivity, tv, icon))
                                .start()
                    } else {
                        this.setVisible(R.id.locked_cover, false)
                        tv.setTextColor(resources.getColor(R.color.white))
                        subTv.setText(R.string.item_unlock)
                        icon.setImageResource(R.drawable.ic_tick)
                        progressLine.setUpProgress(currentPercentage)
                    }
                } else {
                    this.setVisible(R.id.locked_cover, true)
                    tv.setTextColor(resources.getColor(R.color.white_trans))
                    tv.setCompoundDrawables(null, null, null, null)
                    subTv.setText(getString(R.string.watch_x_ad, d.cost))
                    icon.setImageResource(R.drawable.ic_locked)
                    progressLine.setProgress(currentPercentage, ProgressEndCallback)
                }

                val recyclerView = getView<RecyclerView>(R.id.recyclerView)
                if (d.items != null) {
                    // Sub-item progress is counted from the previous tier's cost, so a row with
                    // items can never sit at position 0. Example: with 10 points and a previous
                    // cost of 7, the inner adapter receives 3.
                    val min = data[helper.adapterPosition - 1].cost
                    val unlocked = watchedAdCount - min
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.layoutManager = LinearLayoutManager(this@GoPremiumFreeActivity, LinearLayoutManager.HORIZONTAL, false)
                    recyclerView.adapter = ConvertItemsAdapter(unlocked, R.layout.item_go_premium_free_item, d.items)
                } else {
                    recyclerView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Holds the adapter positions whose unlock has already been shown, read by convert and filled
     * in onCreate and convert.
     */
    private val animatedPositions = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppThemeHelper.immerse(this)
        setContentView(R.layout.activity_get_free_premium)

        // Must be set before any report call, because report reads this lateinit field.
        from = intent.getStringExtra("from") ?: ""
        bPref = BerrisPreference(this)
        watchedAdCount = bPref.watchedAdCount
        findViewById<TextView>(R.id.current_points_tv).text = watchedAdCount.toString()
        costs = resources.getIntArray(R.array.free_premium_cost)
        val banners = arrayOf(R.drawable.free_premium_1, R.drawable.free_premium_2,
                R.drawable.free_premium_3, R.drawable.free_premium_4, R.drawable.free_premium_5,
                R.drawable.free_premium_6, R.drawable.free_premium_bcg, R.drawable.free_premium_bcg,
                R.drawable.free_premium_bcg, R.drawable.free_premium_10)


        // Sub-item lists by tier index. Only positions 6, 7 and 8 have them. Each ItemData id is
        // combined with its tier's id to form the key stored on unlock.
        val items = arrayOf<ArrayList<ItemData>?>(
                null,
                null,
                null,
                null,
                null,
                null,
                arrayListOf(
                        ItemData(2, R.drawable.c_widget_matrix),
                        ItemData(3, R.drawable.c_widget_map),
                        ItemData(4, R.drawable.c_widget_notification),
                        ItemData(5, R.drawable.c_widget_ironman),
                        ItemData(7, R.drawable.c_widget_ironman2),
                        ItemData(8, R.drawable.world_map1),
                        ItemData(9, R.drawable.world_map2),
                        ItemData(10, R.drawable.world_map4)
                ),
                arrayListOf(
                        ItemData(20, R.drawable.plugin_linear0),
                        ItemData(21, R.drawable.plugin_linear1),
                        ItemData(5, R.drawable.plugin_matrix),
                        ItemData(9, R.drawable.plugin_hacker),
                        ItemData(11, R.drawable.plugin_beth),
                        ItemData(12, R.drawable.plugin_cyber),
                        ItemData(22, R.drawable.plugin_h2ck),
                        ItemData(13, R.drawable.plugin_seth),
                        ItemData(14, R.drawable.plugin_blue),
                        ItemData(7, R.drawable.plugin_code),
                        ItemData(8, R.drawable.plugin_terminal),
                        ItemData(15, R.drawable.plugin_h2d),
                        ItemData(3, R.drawable.plugin_folder),
                        ItemData(16, R.drawable.plugin_h2d0),
                        ItemData(6, R.drawable.plugin_memory),
                        ItemData(4, R.drawable.plugin_map),
                        ItemData(17, R.drawable.plugin_h2d1),
                        ItemData(18, R.drawable.plugin_h3d),
                        ItemData(19, R.drawable.plugin_hud),
                        ItemData(23, R.drawable.plugin_tech)
                ),
                arrayListOf(
                        ItemData(25, R.drawable.plugin_ironman),
                        ItemData(10, R.drawable.plugin_radar),
                        ItemData(26, R.drawable.plugin_agent),
                        ItemData(1, R.drawable.plugin_my_location),
                        ItemData(2, R.drawable.plugin_globe),
                        ItemData(24, R.drawable.plugin_irm2),
                        ItemData(27, R.drawable.plugin_bat),
                        ItemData(28, R.drawable.plugin_bat_plane),
                        ItemData(29, R.drawable.plugin_bat_suit),
                        ItemData(30, R.drawable.plugin_wakanda),
                        ItemData(31, R.drawable.plugin_bp),
                        ItemData(33, R.drawable.plugin_scan_body),
                        ItemData(34, R.drawable.plugin_encrypt),
                        ItemData(35, R.drawable.plugin_edex),
                        ItemData(36, R.drawable.plugin_world_map),
                        ItemData(37, R.drawable.plugin_camo),
                        ItemData(38, R.drawable.plugin_p38),
                        ItemData(39, R.drawable.plugin_p39),
                        ItemData(40, R.drawable.plugin_p40),
                        ItemData(41, R.drawable.plugin_p41)

                ),
                null
        )

        // Marks tiers the stored count already covers, so that opening the screen shows them
        // unlocked without replaying the cover fade.
        for (i in ids.indices) {
            val cost = costs[i]
            if (watchedAdCount >= cost) {
                animatedPositions.add(i)
            }
        }

        val titles = resources.getStringArray(R.array.free_premium_titles)
        // The row count comes from costs.indices, so the resource array must not be longer than
        // ids, banners, titles or items.
        adapter.setNewData(costs.indices.map { idx -> Data(ids[idx], banners[idx], titles[idx], costs[idx], items[idx]) })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


        findViewById<LinearLayout>(R.id.btn_earn_points).setOnClickListener {
            // In the test version a point is granted at once, without loading an ad.
            if (Methods.isTestVersion()) {
                onRewarded()
            } else {
                loadRewardVideo()
            }
        }

        findViewById<TextView>(R.id.btn_go_premium).setOnClickListener {
            PremiumDialog.show(this, "freePremium")
        }
        report("show")
    }

    private fun loadRewardVideo() {
        log("loadRewardVideo")
        // The button stays disabled until the ad loads or fails, or at once when there is no
        // rewarded ad. Each path calls resumeButtonStatus.
        findViewById<LinearLayout>(R.id.btn_earn_points).isEnabled = false
        findViewById<TextView>(R.id.button_ctv).setText(R.string.loading)
        findViewById<ProgressBar>(R.id.progress_earn_point).visibility = View.VISIBLE

        // If no rewarded ad object exists, the elvis branch re-enables the button at once. apply
        // returns its non-null receiver, so that branch runs only in the null case.
        AdsManager.getRewardedAd()?.apply {
            load(this@GoPremiumFreeActivity, AdType.typeToId(this@GoPremiumFreeActivity, AdType.REWARDED_VIDEO_PREMIUM), object : RewardedAdListener {

                // Set when the network reports a reward and consumed when the ad closes. The point
                // is therefore granted only after the ad is dismissed, and only once per reward.
                var hasReward: Boolean = false

                override fun onRewardedVideoAdLoaded() {
                    log("onRewardedVideoAdLoaded")
                    // The button is restored before the ad is shown, so it is usable again once
                    // the ad closes.
                    resumeButtonStatus()
                    report("showVideo")
                    show()
                }

                override fun onRewardedVideoAdOpened() {
                    log("onRewardedVideoAdOpened")
                }

                override fun onRewardedVideoStarted() {
                    log("onRewardedVideoStarted")
                }

                // Granting happens here rather than in onRewarded(amount), so the overlay
                // animation runs over the activity after the ad is gone. The listener's amount is
                // ignored, and onRewarded adds the default of one point.
                override fun onRewardedVideoAdClosed() {
                    log("onRewardedVideoAdClosed")
                    earningPoints = false
                    if (hasReward) {
                        hasReward = false
                        this@GoPremiumFreeActivity.onRewarded()
                    }
                }

                override fun onRewarded(amount: Int) {
                    log("onRewarded:" + amount)
                    hasReward = true
                }

                override fun onRewardedVideoAdLeftApplication() {
                    log("onRewardedVideoAdLeftApplication")
                }

                // The load failure restores the button and shows the raw error code in a long
                // toast.
                override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                    log("onRewardedVideoAdFailedToLoad:" + errorCode)
                    report("error")
                    resumeButtonStatus()
                    Toast.makeText(this@GoPremiumFreeActivity, "Error: " + errorCode, Toast.LENGTH_LONG).show()
                }

                override fun onRewardedVideoCompleted() {
                    log("onRewardedVideoCompleted")
                }

            })
        } ?: resumeButtonStatus()
    }

    /**
     * Shown when the last tier is reached. The OK button opens the URL that FlavorHelper returns
     * for this package. Any dismissal, by either button or otherwise, finishes the activity
     * through the dismiss listener.
     */
    private fun becomePremium() {
        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_become_premium2)

        dialog.show()
        dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
            WebsiteUtil.start(this, FlavorHelper.getAPKUrl(this, packageName))
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { _ -> finish() }
    }

    /**
     * Resets the overlay views to their starting alpha, writes "+pt" and fades the overlay in over
     * 450 ms. The rest of the sequence and the then callback are handed to
     * RewardedAnimationListener.
     */
    private fun showRewardedAnimation(pt: Int, then: () -> Unit) {
        val layout = findViewById<View>(R.id.layout_rewarded_points)
        val rewardedPointBack = findViewById<View>(R.id.bcg_rewarded_points)
        rewardedPointBack.alpha = 1f
        layout.alpha = 0f
        layout.visibility = View.VISIBLE
        val rewardText = findViewById<TextView>(R.id.rewarded_points_text)
        rewardText.alpha = 1f
        val rewardPointNumber = findViewById<TextView>(R.id.rewarded_points_number)
        rewardPointNumber.text = "+$pt"

        layout.animate()
                .alpha(1f)
                .setDuration(450)
                .setListener(RewardedAnimationListener(rewardText, rewardedPointBack,
                        this, rewardPointNumber, layout, then))
                .start()
    }

    /**
     * Points earned during this visit, reported on destroy as leave_<count>.
     */
    private var count = 0

    /**
     * The preference call adds pt to the stored total and its result becomes the cached count. The
     * list is refreshed only after the reward overlay sequence, through the callback.
     */
    private fun onRewarded(pt: Int = 1) {
        report("gained$pt")
        count += pt

        watchedAdCount = bPref.addWatchedAdCount(pt)
        log("onRewarded. watchedAdCount: $watchedAdCount")
        showRewardedAnimation(pt) {
            animateRecyclerView()
        }
    }

    /**
     * Scans the tiers from the most expensive down and handles only the first one the count
     * reaches, then breaks. Each reward therefore records at most one tier plus one pair of its
     * successor's sub-items.
     */
    private fun animateRecyclerView() {
        for (i in ids.size - 1 downTo 0) {
            val cost = costs[i]
            log("check cost: $cost")
            if (watchedAdCount >= cost) {
                if (i == ids.size - 1) {
                    //become premium :D
                    bPref.isPremiumVIP = true
                    EventBus.getDefault().post(PremiumChangeEvent(true))
                    report("premium")
                    becomePremium()
                }
                val id = ids[i]
                // addUnlockedItems is called inside this log string, so the tier is recorded here.
                // Removing the log line would drop the unlock.
                log("onRewarded. update $id, $cost, ${bPref.addUnlockedItems(id)}")
                if (i < ids.size - 1) {
                    //there are items, unlock them
                    val nextItem = adapter.data[i + 1]
                    if (nextItem.items != null) {
                        val prefix = nextItem.id
                        // Points beyond this tier's cost choose which pair of the next tier's
                        // sub-items to record. Example: 3 points past the cost gives index 6, so
                        // items 6 and 7 are stored as a ";"-joined pair of prefix+id keys. At
                        // exactly the cost (left 0), nothing is recorded.
                        val left = watchedAdCount - cost
                        if (left > 0) {
                            val index = left * 2
                            // When the pair falls off the end of the list, the second key is the
                            // prefix alone.
                            val secondId: Any = if (index + 1 < nextItem.items.size) nextItem.items[index + 1].id else ""
                            val firstItem = prefix + nextItem.items[index].id + ";" + prefix + secondId
                            // As above, the unlock is written by the call inside this log string.
                            log("onRewarded. update $id, $left, $cost, ${bPref.addUnlockedItems(firstItem)}")
                        }
                    }
                }
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(i)
                break
            }
        }
        // Rebinds every row so that convert sees the new count. The newly reached tier is not yet
        // in animatedPositions, so its cover fade plays.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        report("leave_$count")
    }

    private lateinit var from: String

    /**
     * Every analytics event is tagged with the launch source. An empty source still yields the
     * "p4free__" prefix.
     */
    private fun report(msg: String) {
        Analystics.report(this, "p4free_${from}_$msg")
    }

    /**
     * Restores the idle earn button. It is called on load success, on load failure and when no ad
     * object exists.
     */
    private fun resumeButtonStatus() {
        findViewById<LinearLayout>(R.id.btn_earn_points).isEnabled = true
        findViewById<TextView>(R.id.button_ctv).setText(R.string.watch_ad)
        findViewById<ProgressBar>(R.id.progress_earn_point).visibility = View.GONE
    }

    /**
     * One tier row. cost is the point total needed to unlock it, and items is null for tiers
     * without sub-items.
     */
    class Data(val id: String, val banner: Int, val title: String, val cost: Int, val items: ArrayList<ItemData>? = null)

    /**
     * A sub-item. Its id is appended to the tier id to form the stored unlock key.
     */
    class ItemData(val id: Int, val drawable: Int)

    companion object {
        /**
         * The from extra becomes part of every analytics event name for this screen.
         */
        fun start(context: Context, from: String) {
            context.startActivity(Intent(context, GoPremiumFreeActivity::class.java).putExtra("from", from))
        }
    }
}

/*
 * Shows a non-cancelable two-column grid of daily theme banners where each theme unlocks at a
 * fixed interval after the stored push-receive time, and tapping an unlocked one applies it. The
 * init block reads the interval, receive time and applied-theme ids once, and the adapter compares
 * them with the current time on every bind. After applying, the callback passed to show(then)
 * runs, and the grid is scrolled to the first theme that is unlocked but not yet applied.
 */
package com.bravonex

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.aris.open.util.TimeUtil
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.ads.AdType
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.themes.Theme2
import com.ss.berris.themes.ThemeDisplayCache
import com.bravonex.another.ptsd.alarm.XAnalysis
import configs.RemoteConfig
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

class ApplyDailyFreeThemeDialog(context: Context, from: String) : Dialog(context, R.style.MGDialog) {
	/**
	 * Initialized to a no-op at the end of init and replaced by show(then); click handlers read it
	 * when tapped, not when bound.
	 */
	var then: () -> Unit

	companion object {
		val APPLY_THEME = "applyTh"
	}

	init {
		XAnalysis.report(context, "${from}_show")
		setContentView(R.layout.dialog_apply_ddaily_free_theme)
		setCancelable(false)

		// Only this caller gets the alternate title, no subtitle and, after applying, an
		// interstitial event.
		if (APPLY_THEME == from) {
			findViewById<TextView>(R.id.redeem_title).setText(R.string.apply_daily_themes_content_with_ads)
			findViewById<TextView>(R.id.redeem_subtitle).visibility = View.GONE
		}

		findViewById<View>(R.id.btn_cancel).setOnClickListener {
			dismiss()
		}

		// Hours from remote config converted to milliseconds, e.g. 24 becomes 86,400,000.
		val gap = RemoteConfig().getInt(RemoteConfig.ALARM_GAP_HOUR)*60*60*1000L
		val preference = BerrisPreference(context)
		val appliedThemesIds = InternalConfigs(context).getAppliedThemesIds()

		var receivePushTime = preference.getReceivePushTime()
		// Zero means no receive time is stored, so the schedule starts now and the first theme is
		// unlocked at once.
		if (receivePushTime == 0L) {
			receivePushTime = System.currentTimeMillis()
		}
		var dailyThemeIds = ApplyDailyThemeHelper.getDailyThemeIds(context)

		val rv = findViewById<RecyclerView>(R.id.recyclerView)

		val layoutManager = GridLayoutManager(context, 2)
		rv.layoutManager = layoutManager

		rv.adapter = object:BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_item_daily_theme, dailyThemeIds) {
			override fun convert(helper: BaseViewHolder, item: Int) {
				helper.setImageResource(R.id.banner, ThemeDisplayCache.getCachedDrawableId(item))

				val position = helper.adapterPosition
				// Item n unlocks n gaps after the receive time; with a 24-hour gap, position 2
				// unlocks 48 hours after it.
				val timeToApply = receivePushTime+position*gap

				val duration = System.currentTimeMillis() - timeToApply

				// A negative duration means the unlock time is still ahead, so the button shows
				// the remaining time; otherwise applied themes are disabled and the rest enabled.
				if (duration < 0) {
					helper.setEnabled(R.id.button, false)
					helper.setText(R.id.button, "${context.getString(R.string.apply_in)} ${TimeUtil.getDurationBreakdown(-duration)}")
				} else if (appliedThemesIds.contains(item.toString())) {
					helper.setEnabled(R.id.button, false)
					helper.setText(R.id.button, R.string.applied)
				} else {
					helper.setEnabled(R.id.button, true)
					helper.setText(R.id.button, R.string.apply)
				}

				helper.setOnClickListener(R.id.button) {
					// If no Theme2 row has this sId, nothing is applied and then() is skipped, but
					// the dialog still dismisses.
					Select().from(Theme2::class.java).where("sId = ?", item)
							.executeSingle<Theme2>()?.let {
								XAnalysis.report(context, "${from}_apply")
								ApplyThemeHelper.applyTheme(context, it.configs, "", it.sId)
								if (APPLY_THEME == from) {
									EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.THEME, true, AdType.APPLY_THEME))
								}

								then()
							}

					dismiss()
				}
			}
		}

		//current - has received- but not applied
		var themeApplied = false
		// Finds the first index that is unlocked and not applied; the scroll is posted with a
		// delay so it runs after init and show() have returned.
		dailyThemeIds.forEachIndexed { i, value ->
			if (!themeApplied) {
				val timeToApply = receivePushTime+i*gap
				val duration = System.currentTimeMillis() - timeToApply
				if (duration >= 0 && !appliedThemesIds.contains(value.toString())) {
					themeApplied = true
					Handler().postDelayed( {
						layoutManager.scrollToPositionWithOffset(i, 0)
					} , 350)
				}
			}
		}

		then = { }
	}

	fun show(then:() -> Unit) {
		this.then = then
		show()
	}
}

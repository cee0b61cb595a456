/*
 * Picks the next daily theme to announce and shows it either on the launcher through an EventBus
 * event or as a system notification. loadTheme filters the remote-config theme ids by the clicked
 * list, then walks up to eleven display slots and looks up the first unshown theme in the local
 * Theme2 table. A theme with no local row triggers a server fetch whose callback maps and
 * announces it; a found one goes through displayNewTheme. Both paths load a banner bitmap and end
 * in notify, which chooses between displayOnLauncher and popupNotification.
 */
package com.bravonex

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.activeandroid.query.Select
import com.ss.berries.R
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.themes.Theme2
import com.ss.berris.themes.ThemeDisplayCache
import com.ss.common.Logger
import com.ss.common.NotificationHelper
import com.ss.common.WrapImageLoader
import com.ss.common.util.CommonUtil
import com.ss.utils.BitmapUtil
import com.bravonex.another.ptsd.alarm.XAnalysis
import configs.RemoteConfig
import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import fcm.PushNotificationEvent
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.SaasFactory
import org.greenrobot.eventbus.EventBus

class ApplyDailyThemeHelper {
	val remoteConfig = RemoteConfig()
	companion object {
		// Parses a semicolon list such as "12;ab;7" into [12, 7], skipping entries that are not
		// integers, then removes the app's own theme_id; an empty config falls back to a copy of
		// ThemeDisplayCache.ids.
		fun getDailyThemeIds(context: Context): MutableList<Int> {
			val themeIds = RemoteConfig().getString(RemoteConfig.ALARM_THEME_IDS)
			if (themeIds.isEmpty()) {
				return ThemeDisplayCache.ids.toMutableList()
			}

			val ids = themeIds.split(";")
			val result = arrayListOf<Int>()
			ids.forEach {
				try { result += it.toInt() } catch (e: Exception) { }
			}
			result.remove(context.resources.getInteger(R.integer.theme_id))
			return result
		}

		// True for any id outside ThemeDisplayCache.ids.
		fun isFree(id:Int):Boolean {
			return !ThemeDisplayCache.ids.contains(id)
		}

		fun getBannerUrl(id: Int, defaultDrawableId:Int = R.drawable.banner_aris_skew_blur):String {
			return ThemeDisplayCache.getBannerUrl(id, defaultDrawableId)
		}
	}

	fun loadTheme(context: Context, from:String) {
		report(context, "receive", from)
		val preference = BerrisPreference(context)

		// The receive time is stored only on the first call, fixing the start of the unlock
		// schedule the dialog reads.
		if (preference.isFirstTimeUsing("load_themes_from_push")) {
			preference.updateReceivePushTime()
		}

		val themeIds = getDailyThemeIds(context)
		// Clicked ids are stored as a semicolon-joined string; unparsable pieces such as empty
		// strings are skipped, and remove works by value on the Int list.
		val clickedThemes = preference.getClickedThemes().split(";")
		clickedThemes.forEach {
			try {
				themeIds.remove(it.toInt())
			} catch (e: Exception) {
			}
		}

		log("current: clicked: $clickedThemes, ids: $themeIds")

		if (themeIds.isEmpty() ) {
			return
		}

		var refreshed = false

		// Each of slots 0 to 10 keeps its own displayed list; the first theme missing from a slot
		// that has a local row is announced and recorded there, and the method returns, so this
		// path announces at most one theme per call.
		for (index in 0 until 11) {
			val displayedThemes = preference.getDisplayedThemes(index)

			for (themeId in themeIds) {
				if (displayedThemes.contains(themeId.toString())) {
					continue
				}

				var result = Select().from(Theme2::class.java).where("sId = ?", themeId.toString()).executeSingle<Theme2>()
				if (result == null) {
					// Only the first missing theme triggers a fetch per call; later missing ones
					// are skipped.
					if (!refreshed) {
						report(context, "nil", "$themeId")
						refreshed = true
						// Runs once for each fetched theme; only the one with the themeId captured
						// here is mapped, shown and recorded in slot index.
						loadAllThemes(context, then = {
							if (it.sId != themeId) return@loadAllThemes

							report(context, "map", "${it.serverId}")
							if (!context.resources.getBoolean(R.bool.save_memory)) {
								// With save_memory false, the fetched name and image URL are
								// cached for this id before the banner is shown.
								ThemeDisplayCache.mapIdToBanner[themeId] = it.themeName ?: "Theme"
								ThemeDisplayCache.mapIdToBannerUrl[themeId] = it.image ?: ""

								displayBanner(context, it, it.image ?: "")
							}

							preference.updateDisplayedThemes(index, "$displayedThemes;$themeId")
						} )
					}

					continue
				}

				report(context, "show", "${result.serverId}")
				preference.updateDisplayedThemes(index, "$displayedThemes;$themeId")
				displayNewTheme(context, result)
				return
			}
		}
	}

	/**
	 * Fetches only while the Theme2 table has no rows, newest updatedAt first; each object is
	 * matched to a row by sId or saved as a new Theme2, then passed to then. A null list does
	 * nothing.
	 */
	private fun loadAllThemes(context: Context, then: (Theme2)->Unit) {
		val query = Select().from(Theme2::class.java)
		val has = query.exists()
		if (!has) {
			SaasFactory.getThemes(context).orderByDescending("updatedAt").find(object : IFoundCallback {
				override fun onFound(list: List<ISObject>?) {
					list?.let {
						it.forEach { t ->
							var theme = Select()
									.from(Theme2::class.java)
									.where("sId = ?", t.getInt("sId"))
									.executeSingle<Theme2>()

							var add = false
							if (theme == null) {
								theme = Theme2()
								add = true
							}

							theme.setConfigs(t)

							if (add) {
								theme.save()
							}

							then(theme)
						}
					}
				}
			})
		}
	}

	/**
	 * A loaded bitmap goes to notify with a crop that passes its width for both sizes as the large
	 * icon; a null bitmap reports "nil" and a failure reports "fail".
	 */
	private fun displayBanner(context: Context, item: Theme2, url: String) {
		WrapImageLoader.getInstance().loadImage(url, object:WrapImageLoader.OnImageLoadCallback {
			override fun onImageLoaded(bm: Bitmap?) {
				if (bm != null) {
					report(context, "th_${item.sId}", "loaded")
					val rawCover = BitmapUtil.crop(bm, bm.width, bm.width, 0f, 0f, 0)
					notify(context, item.sId, bm, rawCover)
				} else {
					report(context, "nil", "${item.serverId}")
				}
			}

			override fun onFailed() {
				report(context, "fail", "${item.serverId}")
			}
		})
	}

	fun displayNewTheme(context: Context, item: Theme2) {
		val bannerUrl = ThemeDisplayCache.getBannerUrl(item.sId, 0)
		if (bannerUrl == "drawable://0") {
			displayScreenshot(context, item)
			return
		}

		WrapImageLoader.getInstance().loadImage(bannerUrl, object:WrapImageLoader.OnImageLoadCallback {
			override fun onImageLoaded(banner: Bitmap?) {
				banner?.let {
					report(context, "th_${item.sId}", "map1")
					val rawCover = BitmapUtil.crop(it, it.width, it.width, 0f, 0f, 0)
					notify(context, item.sId, banner, rawCover)
				}
			}

			override fun onFailed() {
			}
		})
	}

	private fun displayScreenshot(context: Context, item: Theme2) {

	}

	private fun displayDrawable(context: Context, item: Theme2, resId: Int) {

	}

	/**
	 * The payload id is "th_<sId>". The remote flag forces a system notification; otherwise the
	 * launcher path is used only when this app is the default home and something subscribes to
	 * PushNotificationEvent.
	 */
	private fun notify(context: Context,
					   sId: Int,
					   image: Bitmap? = null,
					   largeIcon: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
	) {
		val resources = context.resources
		val payload = FcmPayload("th_${sId}",
				resources.getString(R.string.new_theme_available),
				resources.getString(R.string.new_theme_available_content),
				FcmPayload.ACTION_APPLY_THEME)

		if (remoteConfig.getBoolean(RemoteConfig.NOTIFICATION_ALWAYS_USE_SYSTEM)) {
			popupNotification(context, payload, image, largeIcon)
			return
		} else {
			val isDefaultHome = LaunchHelper(context).isDefaultHomeSet()
			if (isDefaultHome && EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent::class.java)) {
				displayOnLauncher(context, payload, image)
			} else {
				popupNotification(context, payload, image, largeIcon)
			}
		}
	}

	private fun displayOnLauncher(context: Context,
								  payload: FcmPayload,
								  image: Bitmap? = null
	) {
		EventBus.getDefault().post(PushNotificationEvent(payload, image))
		report(context, payload.id ?: "", "onAris")
	}

	private fun popupNotification(context: Context,
								  payload: FcmPayload,
								  image: Bitmap? = null,
								  largeIcon: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
	) {
		val builder = NotificationHelper.getBuilder(context)
		val icons = intArrayOf(
				R.drawable.ic_push_whatsapp,
				R.drawable.ic_push_info,
				R.drawable.ic_push_message,
				R.drawable.ic_push_phone,
				R.drawable.ic_push_ring,
				R.drawable.ic_notification
		)

		// A negative remote value (default -1) falls back to the stored preference; the index
		// wraps by the six icons, so 8 selects the third one.
		var icon = remoteConfig.getInt(context, RemoteConfig.PUSH_NOTIFICATION_DEFAULT_ICON, -1)
		if (icon < 0) {
			icon = BerrisPreference(context).getNotificationIcon()
		}

		builder.setAutoCancel(true)
		builder.setSmallIcon(icons[icon%icons.size])
		builder.setContentTitle( payload.title )
		builder.setContentText(payload.body)
		builder.priority = NotificationCompat.PRIORITY_HIGH
		builder.setLargeIcon(largeIcon)

		if (image != null) {
			builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
		}

		var pendingIntent: PendingIntent
		// M and later get FLAG_IMMUTABLE, earlier versions FLAG_UPDATE_CURRENT; the random request
		// code keeps intents from successive notifications distinct.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, CommonUtil.getRandom(100000, 0), FirebaseMessageHandleActivity.getIntent(context, payload) , PendingIntent.FLAG_IMMUTABLE)
		} else {
			pendingIntent = PendingIntent.getActivity(context, CommonUtil.getRandom(100000, 0), FirebaseMessageHandleActivity.getIntent(context, payload) , PendingIntent.FLAG_UPDATE_CURRENT)
		}

		log("pendingIntent: $pendingIntent")
		// The notification id is always 1, so each new one replaces the previous one from this
		// method.
		builder.setContentIntent(pendingIntent)
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1, builder.build())

		report(context, payload.id ?: "", "onSystem")
	}

	fun report(context: Context, key:String, msg:String) {
		XAnalysis.report(context, key, msg)
	}

	fun log(msg:String) {
		Logger.d("XActivityReceiver", msg)
	}
}

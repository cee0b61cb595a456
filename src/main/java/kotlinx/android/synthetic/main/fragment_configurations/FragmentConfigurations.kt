// The views of fragment_configurations by id, as the retired kotlin-android-extensions plugin exposed them.
package kotlinx.android.synthetic.main.fragment_configurations

import android.app.Fragment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ss.berries.R

/**
 * Each property looks its view up on every read. When the fragment has no view, !! throws a
 * NullPointerException.
 */
val Fragment.config_themes_group: View get() = view!!.findViewById(R.id.config_themes_group)
val Fragment.themesRv: RecyclerView get() = view!!.findViewById(R.id.themesRv)
/**
 * All three views are found under the fragment's root view by their ids in R.
 */
val Fragment.recyclerView: RecyclerView get() = view!!.findViewById(R.id.recyclerView)

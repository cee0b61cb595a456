/*
 * Returns a fresh list of fixed colour presets on every call, each colour parsed from a hex
 * string.
 */
package com.ss.berris.configs

import android.graphics.Color

object ColorTemplateFactory {

    /**
     * Built-in templates as text, theme, result and keyboard colours.
     */
    @JvmStatic
    fun getTemplates(): List<ConfigTemplate> {
        // The arguments are text, theme, result and keyboard. In every preset the theme and
        // keyboard colours are equal. The first six share white text, while the last two also use
        // that same colour for their text.
        return listOf(
                ConfigTemplate(Color.WHITE, Color.parseColor("#00E676"), Color.parseColor("#B9F6CA"), Color.parseColor("#00E676")),
                ConfigTemplate(Color.WHITE, Color.parseColor("#29B6F6"), Color.parseColor("#B3E5FC"), Color.parseColor("#29B6F6")),
                ConfigTemplate(Color.WHITE, Color.parseColor("#FF7043"), Color.parseColor("#FFCCBC"), Color.parseColor("#FF7043")),
                ConfigTemplate(Color.WHITE, Color.parseColor("#FFCA28"), Color.parseColor("#FFECB3"), Color.parseColor("#FFCA28")),
                ConfigTemplate(Color.WHITE, Color.parseColor("#EC407A"), Color.parseColor("#F8BBD0"), Color.parseColor("#EC407A")),
                ConfigTemplate(Color.WHITE, Color.parseColor("#AB47BC"), Color.parseColor("#E1BEE7"), Color.parseColor("#AB47BC")),
                ConfigTemplate(Color.parseColor("#33FF33"), Color.parseColor("#33FF33"), Color.parseColor("#99FF99"), Color.parseColor("#33FF33")),
                ConfigTemplate(Color.parseColor("#FFB000"), Color.parseColor("#FFB000"), Color.parseColor("#FFD580"), Color.parseColor("#FFB000"))
        )
    }
}

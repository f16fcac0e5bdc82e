/*
 * Shows three help tooltips, each anchored below a header or map icon, with its message matched by
 * index; the third message depends on whether auto-search is on. Closing any tooltip shows the
 * geodata targeting info, but only the first close does so, because a global flag is set
 * afterwards.
 */
package com.garletia.android.rs_station

import android.widget.ImageView
import it.sephiroth.android.library.tooltip.Tooltip

/**
 * ヘルプポップアップ表示
 */
internal class ShowHelpPopupRunnable(private val main: ActivityMain) : Runnable {
    override fun run() {
        val uiArray = arrayOf(R.id.main_header_find, R.id.main_header_to_list, R.id.main_map_cross)
        // Indexes line up with uiArray: the find and list header icons get messages 01 and 02, and
        // the map cross gets 04 with auto-search on, else 03.
        val msgArray = arrayOf(R.string.help_msg_01, R.string.help_msg_02
                , if (App.isAutoSearch)
            R.string.help_msg_04
        else
            R.string.help_msg_03)
        for (i in 0..2) {
            val ui = main.findViewById<ImageView>(uiArray[i])
            // Each tooltip closes on a touch inside or outside it, or after 10000 ms, appears
            // after a 300 ms delay and is at most 300 dp wide.
            val tooltip = Tooltip.make(main,
                    Tooltip.Builder(101)
                            .anchor(ui, Tooltip.Gravity.BOTTOM)
                            .closePolicy(Tooltip.ClosePolicy().insidePolicy(true, false)
                                    .outsidePolicy(true, false), 10000L)
                            .withCallback(object : Tooltip.Callback {
                                override fun onTooltipClose(v: Tooltip.TooltipView, fromUser: Boolean, containsTouch: Boolean) {
                                    if (!App.isAlreadyShowGeoInfo) { // 2回表示しないように
                                        main.showGeodataTargetingInfo()
                                        App.isAlreadyShowGeoInfo = true
                                    }
                                }
                                override fun onTooltipFailed(view: Tooltip.TooltipView) {}
                                override fun onTooltipHidden(view: Tooltip.TooltipView) {}
                                override fun onTooltipShown(view: Tooltip.TooltipView) {}
                            })
                            .text(main.resources, msgArray[i])
                            .showDelay(300L).maxWidth(App.Dp2Px(300.0f).toInt())
                            .withArrow(true).withOverlay(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .build())
            tooltip.show()
        }
    }
}

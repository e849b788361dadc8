/*
 * Shows a bottom-sheet dialog for choosing which transit modes to include and one routing
 * preference, keeping all state in companion-object fields. show loads the saved modes and routing
 * mode from TripOptionsHelper and then calls displaySheet, which inflates the layout, binds the
 * view fields and wires the listeners. Mode rows only flip their switch, while routing rows set
 * routingMode and redraw the radio images. Save rebuilds travelModes from the switches, writes
 * both values back, runs the callback and dismisses; Cancel only dismisses. The view fields are
 * set only in displaySheet, so every other method needs it to have run first.
 */
package com.soldeza.totaltransit.ui

import android.os.Handler
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.static_.TripOptionsHelper

class TripOptionsActionSheet {

    companion object {
        lateinit var activity: BaseActivity
        lateinit var sheet: BottomSheetDialog
        /**
         * Replaced in show by the helper's saved modes and in save by a list built from the
         * switches.
         */
        var travelModes: MutableList<String> = mutableListOf("bus", "train", "metro", "ferry")
        /**
         * Holds "fastest", "fewer_transfers" or "less_walking"; any other value leaves all three
         * radio images blank.
         */
        var routingMode: String = "fastest"
        /**
         * Run after save has written the new options, before the sheet is dismissed.
         */
        lateinit var callback: () -> Unit

        /**
         * Builds a new dialog on every call and rebinds every view field to the new layout.
         */
        fun displaySheet() {
            sheet = BottomSheetDialog(activity)
            sheet.setOnShowListener {
                // Expand the sheet fully once it has been laid out
                Handler().postDelayed({
                    val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    // The non-null assertion throws if the dialog has no view with the
                    // design_bottom_sheet id.
                    val behavior = BottomSheetBehavior.from(bottomSheet!!)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }, 0)
            }
            val view = activity.layoutInflater.inflate(R.layout.actionsheet_tripoptions, null)
            sheet.setContentView(view)

            btnBus = view.findViewById(R.id.btnBus)
            switchBus = view.findViewById(R.id.switchBus)
            btnTrain = view.findViewById(R.id.btnTrain)
            switchTrain = view.findViewById(R.id.switchTrain)
            btnMetro = view.findViewById(R.id.btnMetro)
            switchMetro = view.findViewById(R.id.switchMetro)
            btnFerry = view.findViewById(R.id.btnFerry)
            switchFerry = view.findViewById(R.id.switchFerry)
            btnMinimizeTravelTime = view.findViewById(R.id.btnMinimizeTravelTime)
            imgMinimizeTravelTime = view.findViewById(R.id.imgMinimizeTravelTime)
            btnMinimizeTransfers = view.findViewById(R.id.btnMinimizeTransfers)
            imgMinimizeTransfers = view.findViewById(R.id.imgMinimizeTransfers)
            btnMinimizeWalking = view.findViewById(R.id.btnMinimizeWalking)
            imgMinimizeWalking = view.findViewById(R.id.imgMinimizeWalking)

            val btnCancel = view.findViewById<Button>(R.id.btnCancel)
            val btnSave = view.findViewById<Button>(R.id.btnSave)
            // Mode rows only toggle their switch; nothing reaches travelModes until Save.
            btnBus.setOnClickListener {
                switchBus.isChecked = !switchBus.isChecked
            }
            btnTrain.setOnClickListener {
                switchTrain.isChecked = !switchTrain.isChecked
            }
            btnMetro.setOnClickListener {
                switchMetro.isChecked = !switchMetro.isChecked
            }
            btnFerry.setOnClickListener {
                switchFerry.isChecked = !switchFerry.isChecked
            }
            // The three routing rows act as one radio group: each tap replaces routingMode and
            // redraws every image.
            btnMinimizeTravelTime.setOnClickListener {
                routingMode = "fastest"
                updateControls()
            }
            btnMinimizeTransfers.setOnClickListener {
                routingMode = "fewer_transfers"
                updateControls()
            }
            btnMinimizeWalking.setOnClickListener {
                routingMode = "less_walking"
                updateControls()
            }

            // Dismissing discards the switch edits, but routingMode keeps the last tapped value
            // until show reloads it.
            btnCancel.setOnClickListener {
                sheet.dismiss()
            }
            btnSave.setOnClickListener {
                // Save must come first so the callback reads the updated TripOptionsHelper values.
                save()
                callback()
                sheet.dismiss()
            }
            sheet.show()
            // Copies the loaded state into the freshly inflated controls.
            initialiseControls()
        }

        /**
         * Clears all switches, then turns on each one named in travelModes; unknown names are
         * ignored and duplicates are harmless. For example, ["ferry","train"] turns on only the
         * train and ferry switches.
         */
        fun initialiseControls() {
            switchBus.isChecked = false
            switchTrain.isChecked = false
            switchMetro.isChecked = false
            switchFerry.isChecked = false

            imgMinimizeTravelTime.setImageResource(R.mipmap.ic_radiobox_blank)
            imgMinimizeTransfers.setImageResource(R.mipmap.ic_radiobox_blank)
            imgMinimizeWalking.setImageResource(R.mipmap.ic_radiobox_blank)
            if (routingMode == "fastest")
                imgMinimizeTravelTime.setImageResource(R.mipmap.ic_radiobox_marked)
            if (routingMode == "fewer_transfers")
                imgMinimizeTransfers.setImageResource(R.mipmap.ic_radiobox_marked)
            if (routingMode == "less_walking")
                imgMinimizeWalking.setImageResource(R.mipmap.ic_radiobox_marked)

            for (mode in travelModes) {
                if (mode == "bus")
                    switchBus.isChecked = true
                if (mode == "train")
                    switchTrain.isChecked = true
                if (mode == "metro")
                    switchMetro.isChecked = true
                if (mode == "ferry")
                    switchFerry.isChecked = true
            }
        }

        /**
         * Rebuilds the list in the fixed order bus, train, metro, ferry whatever order it was
         * loaded in; with every switch off an empty list is stored.
         */
        fun save() {
            travelModes = ArrayList()
            if (switchBus.isChecked)
                travelModes.add("bus")
            if (switchTrain.isChecked)
                travelModes.add("train")
            if (switchMetro.isChecked)
                travelModes.add("metro")
            if (switchFerry.isChecked)
                travelModes.add("ferry")

            TripOptionsHelper.setTravelModes(travelModes)
            TripOptionsHelper.setRoutingMode(routingMode)
        }

        /**
         * Entry point: the activity supplies the dialog context and the inflater, and both values
         * are reloaded on every call.
         */
        fun show(_activity: BaseActivity, _callback: () -> Unit) {
            activity = _activity
            callback = _callback
            // Copied into a new mutable list so that later edits here do not touch the helper's
            // list.
            travelModes = TripOptionsHelper.getTravelModes().toMutableList()
            routingMode = TripOptionsHelper.getRoutingMode()
            displaySheet()
        }

        /**
         * Blanks all three images, then marks the one matching routingMode.
         */
        fun updateControls() {
            imgMinimizeTravelTime.setImageResource(R.mipmap.ic_radiobox_blank)
            imgMinimizeTransfers.setImageResource(R.mipmap.ic_radiobox_blank)
            imgMinimizeWalking.setImageResource(R.mipmap.ic_radiobox_blank)
            if (routingMode == "fastest")
                imgMinimizeTravelTime.setImageResource(R.mipmap.ic_radiobox_marked)
            if (routingMode == "fewer_transfers")
                imgMinimizeTransfers.setImageResource(R.mipmap.ic_radiobox_marked)
            if (routingMode == "less_walking")
                imgMinimizeWalking.setImageResource(R.mipmap.ic_radiobox_marked)
        }

        /**
         * Bound in displaySheet; reading any of these earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var btnBus: LinearLayout
        lateinit var switchBus: Switch
        lateinit var btnTrain: LinearLayout
        lateinit var switchTrain: Switch
        lateinit var btnMetro: LinearLayout
        lateinit var switchMetro: Switch
        lateinit var btnFerry: LinearLayout
        lateinit var switchFerry: Switch
        lateinit var btnMinimizeTravelTime: LinearLayout
        lateinit var imgMinimizeTravelTime: ImageView
        lateinit var btnMinimizeTransfers: LinearLayout
        lateinit var imgMinimizeTransfers: ImageView
        lateinit var btnMinimizeWalking: LinearLayout
        lateinit var imgMinimizeWalking: ImageView
    }



}

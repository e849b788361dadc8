/*
 * A bottom sheet for choosing a time, a day and, optionally, depart or arrive mode, returned
 * through a callback when OK is pressed. show and showWithOptions store the inputs and then call
 * displaySheet, which inflates the layout, wires the listeners and shows the sheet. The listeners
 * change the private date, timeMode and isNow fields, and small helpers keep the picker and labels
 * in step with them. Cancel closes the sheet without calling the callback.
 */
package com.soldeza.totaltransit.ui

import android.app.Dialog
import android.app.DialogFragment
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import org.joda.time.DateTime
import java.util.Date

class DatePickerActionSheet (activity: Context) : BottomSheetDialog(activity) {
    /**
     * Defaults to a no-op, so OK does nothing useful until show or showWithOptions supplies a
     * callback.
     */
    private var callback: (date: Date,timeMode:String?,isNow:Boolean) -> Unit = {_,_,_ ->}
    private var date = Date()
    /**
     * When null at display time, the depart/arrive row stays hidden.
     */
    private var timeMode:String? = null
    /**
     * Only the Now button sets this. Changing the time or the day afterwards clears it.
     */
    private var isNow:Boolean = false
    /**
     * A color resource ID that is passed to UIUtils.getColorFromID, not a color value.
     */
    private var primaryColor:Int = 0
    /**
     * These view references stay null until displaySheet runs. The helpers use !!, so they must
     * not be called before that.
     */
    private var timePicker:TimePicker? = null
    private var btnDepart:LinearLayout? = null
    private var lblDepart:TextView? = null
    private var btnArrive:LinearLayout? = null
    private var lblArrive:TextView? = null
    private var lblDate:TextView? = null

    //Sheet display
    private fun displaySheet() {
        val root = layoutInflater.inflate(R.layout.actionsheet_datepicker, null)

        setContentView(root)

        val vwDepartArrive = root.findViewById<LinearLayout>(R.id.vwDepartArrive)
        btnDepart = root.findViewById(R.id.btnDepart)
        lblDepart = root.findViewById(R.id.lblDepart)
        btnArrive = root.findViewById(R.id.btnArrive)
        lblArrive = root.findViewById(R.id.lblArrive)
        val btnNow = root.findViewById<ImageView>(R.id.btnNow)
        timePicker = root.findViewById(R.id.timePicker)
        val btnPrev = root.findViewById<ImageView>(R.id.btnPrev)
        lblDate = root.findViewById(R.id.lblDate)
        val btnNext = root.findViewById<ImageView>(R.id.btnNext)
        val btnCancel = root.findViewById<Button>(R.id.btnCancel)
        val btnOK = root.findViewById<Button>(R.id.btnOK)

        btnOK.setTextColor(UIUtils.getColorFromID(primaryColor))
        // Runs before the time-changed listener is attached below, so setting the initial hour and
        // minute neither clears isNow nor rebuilds the date.
        updateTimepicker()
        updateDateLabel()

        //Arrive / depart
        if (timeMode != null){
            vwDepartArrive.visibility = View.VISIBLE
            updateDepartArrive()
        }
        // Tapping Depart or Arrive changes only the highlight. It does not touch the date or
        // isNow.
        btnDepart!!.setOnClick{
            timeMode = "depart"
            updateDepartArrive()
        }
        btnArrive!!.setOnClick{
            timeMode = "arrive"
            updateDepartArrive()
        }
        // Sets timeMode to "depart" even when the depart/arrive row is hidden, so the callback
        // then receives "depart" instead of null.
        btnNow.setOnClick{
            date = Date()
            timeMode = "depart"
            updateDepartArrive()
            updateTimepicker()
            updateDateLabel()
            // Set after updateTimepicker, whose time change would clear it.
            isNow = true
        }

        //Time picker
        timePicker!!.setAddStatesFromChildren(true)
        timePicker!!.setOnTimeChangedListener { view, hour, minute ->
            val dateTime = DateTime(date)
            // Keeps the current day and replaces only the time. For example, picking 14:05 gives
            // that same day at 14:05:00, with the seconds zeroed.
            date = DateTime(dateTime.year,dateTime.monthOfYear,dateTime.dayOfMonth, hour, minute, 0).toDate()
            isNow = false
            updateDateLabel()
        }

        //Dates
        btnPrev.setOnClick {
            // Joda's minusDays and plusDays keep the time of day and handle month and year
            // boundaries.
            date = DateTime(date).minusDays(1).toDate()
            isNow = false
            updateDateLabel()
        }
        btnNext.setOnClick {
            date = DateTime(date).plusDays(1).toDate()
            isNow = false
            updateDateLabel()
        }

        btnCancel.setOnClick {
            dismiss()
        }
        btnOK.setOnClick {
            // The callback runs before dismiss and receives the values as they stand when OK is
            // pressed.
            callback(date,timeMode,isNow)
            dismiss()
        }

        show()
    }

    //Utility
    private fun updateDateLabel() {
        lblDate!!.text = l10n.Dates.format(date,"date-friendly")
    }
    /**
     * Sets both buttons to inactive first, then highlights the one that matches. A null timeMode,
     * or any value other than "depart" or "arrive", leaves both inactive.
     */
    private fun updateDepartArrive() {
        //Highlight / depart arrive
        btnDepart!!.setBackgroundColor(UIUtils.getColorFromID(R.color.tabBorderInactive))
        lblDepart!!.setTextColor(UIUtils.getColorFromID(R.color.inactiveText))
        btnArrive!!.setBackgroundColor(UIUtils.getColorFromID(R.color.tabBorderInactive))
        lblArrive!!.setTextColor(UIUtils.getColorFromID(R.color.inactiveText))
        if (timeMode == "depart"){
            btnDepart!!.setBackgroundColor(UIUtils.getColorFromID(primaryColor))
            lblDepart!!.setTextColor(UIUtils.getColorFromID(primaryColor))
        }
        if (timeMode == "arrive"){
            btnArrive!!.setBackgroundColor(UIUtils.getColorFromID(primaryColor))
            lblArrive!!.setTextColor(UIUtils.getColorFromID(primaryColor))
        }
    }
    private fun updateTimepicker() {
        val dateTime = DateTime(date)
        timePicker!!.hour = dateTime.hourOfDay
        timePicker!!.minute = dateTime.minuteOfHour
    }

    //External methods
    fun show(date:Date, primaryColor:Int, callback:(date: Date,timeMode:String?,isNow:Boolean) -> Unit){
        this.date = date;
        this.primaryColor = primaryColor;
        this.callback = callback;
        this.displaySheet();
    }
    /**
     * A non-null timeMode shows the depart/arrive row with that option highlighted.
     */
    fun showWithOptions(date:Date, timeMode:String?, primaryColor:Int, callback:(date: Date,timeMode:String?,isNow:Boolean) -> Unit){
        this.date = date;
        this.timeMode = timeMode;
        this.primaryColor = primaryColor;
        this.callback = callback;
        this.displaySheet();
    }

    /**
     * As an inner class, it reads the outer sheet's date but never writes it. The chosen time is
     * passed only to innerCallback.
     */
    inner class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
        var innerCallback: (date: DateTime) -> Unit = {}

        /**
         * Returns a new fragment tied to the same outer sheet, with the given callback attached.
         */
        fun newInstance(onDateSelected: (date: DateTime) -> Unit): TimePickerFragment {
            val frag = TimePickerFragment()
            frag.innerCallback = onDateSelected
            return frag
        }

        /**
         * Opens the dialog at the outer date's hour and minute, using a 12-hour view because
         * is24HourView is false.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dateTime = DateTime(date);
            return TimePickerDialog(
                    getContext(), R.style.ActionSheet_PlanTripTheme, this, dateTime.hourOfDay, dateTime.minuteOfHour, false)
        }

        override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int ) {
            val dateTime = DateTime(date);
            // Builds the result on the outer date's day with seconds set to 0. For example,
            // choosing 9:30 gives that day at 09:30:00.
            val newDate = DateTime(dateTime.year,dateTime.monthOfYear,dateTime.dayOfMonth,hour,minute,0);
            innerCallback(newDate)
        }
    }
}

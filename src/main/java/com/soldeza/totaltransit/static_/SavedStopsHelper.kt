/*
 * Manages the saved-stops list under "saved.stops" and shows a dialog that lets the user name a
 * stop before saving it. As in the other list helpers, reads go through get and each change writes
 * a whole new list with set. Neither add nor addNoPrompt checks for an existing id, so a stop that
 * is already saved gets a second entry.
 */
package com.soldeza.totaltransit.static_

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.StopPoint

class SavedStopsHelper {
    companion object {
        fun add(stop: StopPoint, callback: () -> Unit, parent: Activity) {
            val dialogView = parent.layoutInflater.inflate(R.layout.dialog_addfavourite, null)
            val favNameField = dialogView.findViewById<EditText>(R.id.dialog_addfavourite_textfield)
            // The stop's current name is the hint, so leaving the field blank keeps that name.
            favNameField.hint = stop.name

            val dialog = AlertDialog.Builder(parent)
            dialog.setTitle(l10n.text("[dialog_save_stop_header]"))
            dialog.setMessage(l10n.text("[dialog_save_stop_description]"))
            dialog.setView(dialogView)
            dialog.setPositiveButton(l10n.text("[save]")) { dialogInterface: DialogInterface, i: Int ->
                val def = stop.name
                // The name is trimmed and written onto the passed stop object itself; a field
                // holding only spaces counts as blank.
                stop.name = if (favNameField.text.trim().isNotEmpty()) favNameField.text.toString().trim() else def
                // The list is read when Save is pressed, not when the dialog opens, so changes
                // made in the meantime are kept.
                val list = get().toMutableList()
                list.add(stop)
                set(list)
                callback()
            }
            // Cancel only closes the dialog; nothing is saved and callback is not called.
            dialog.setNegativeButton(l10n.text("[cancel]")) { _, _ ->}
            dialog.show()
        }

        fun addNoPrompt(stop: StopPoint) {
            val list = get().toMutableList()
            list.add(stop)
            set(list)
        }

        fun exists(stop_id: String): Boolean {
            val list: List<StopPoint> = get()
            for (s: StopPoint in list)
                if (s.id == stop_id) return true
            return false
        }

        fun get(): List<StopPoint> {
            var list: List<StopPoint> = emptyList()
            if (UserSettings.exists("saved.stops"))
                list = UserSettings.getList("saved.stops", StopPoint::class.java)

            return list
        }

        fun getOne(stop_id: String): StopPoint? {
            for (stop: StopPoint in get())
                if(stop.id == stop_id) return stop
            return null
        }

        fun getStopIds(): List<String> {
            return get().map { it.id }
        }

        fun moveToTop(id: String) {
            val list: List<StopPoint> = get()
            val newlist: MutableList<StopPoint> = mutableListOf()
            for (stop: StopPoint in list) if(stop.id == id) newlist.add(stop)
            for (stop: StopPoint in list) if(stop.id != id) newlist.add(stop)
            set(newlist)
        }

        fun remove(stop_id: String, callback: () -> Unit) {
            val list: List<StopPoint> = get()
            var newlist: MutableList<StopPoint> = mutableListOf()
            for (stop: StopPoint in list) if(stop.id != stop_id) newlist.add(stop)
            set(newlist)
            // The callback runs after the shortened list has been written.
            callback()
        }

        fun reorderList(stop_ids: MutableList<String>) {
            val list: List<StopPoint> = get()
            val newlist: MutableList<StopPoint> = mutableListOf()

            // The order of stop_ids decides the saved order, and stops whose id is not listed are
            // dropped.
            for (id: String in stop_ids)
                for (stop: StopPoint in list)
                    if (id == stop.id) newlist.add(stop)

            set(newlist)
        }

        fun set(list: MutableList<StopPoint>) {
            UserSettings.setObject("saved.stops", list)
        }
    }
}

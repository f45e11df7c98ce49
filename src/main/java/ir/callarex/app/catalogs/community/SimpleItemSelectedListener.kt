package ir.callarex.app.catalogs.community

import android.view.View
import android.widget.AdapterView

/** Runs [onSelected] whenever a spinner's choice is made; clearing the choice does nothing. */
class SimpleItemSelectedListener(private val onSelected: () -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected()

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

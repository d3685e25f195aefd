package kotlinx.android.synthetic.main.layout_permission.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.bravebex.main.R

// Row accessors for layout_permission, written by hand since no Android Extensions plugin runs in this build.
val View.titlePermission: TextView
    get() = findViewById(R.id.titlePermission)

val View.descriptionPermission: TextView
    get() = findViewById(R.id.descriptionPermission)

val View.checkBox: CheckBox
    get() = findViewById(R.id.checkBox)

/*
 * Shows PermissionItem rows with a title, an explanation and a checkbox that mirrors item.checked.
 * Tapping a row never changes the item. It only tells the listener the permission and the opposite
 * of its bound checked state. Rows change only when a new list is passed to setPermissions, which
 * redraws them all.
 */
package com.bravebex.onboarding.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bravebex.main.R
import com.bravebex.onboarding.models.PermissionItem

import kotlinx.android.synthetic.main.layout_permission.view.*

class PermissionsAdapter : RecyclerView.Adapter<PermissionsAdapter.BaseViewHolder>() {
    private var listener: OnPermissionsSelectionListener? = null
    private var permissions: List<PermissionItem> = emptyList()
    override fun getItemCount(): Int {
        return permissions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_permission, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = permissions[position]
        holder.itemView.titlePermission.text = item.title
        holder.itemView.descriptionPermission.text = item.causeExplanation
        holder.itemView.checkBox.isChecked = item.checked
        // The checkbox does not handle taps itself, so it cannot toggle out of step with
        // item.checked. Only the row click below reacts.
        holder.itemView.checkBox.isClickable = false
        // item is captured at bind time, so the flag comes from the bound list. For example, a row
        // bound as checked reports false. With no listener set, the tap does nothing.
        holder.itemView.setOnClickListener { v ->
            listener?.onPermissionSelectionChanged(item.permission, !item.checked)
        }
    }

    class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface OnPermissionsSelectionListener {
        fun onPermissionSelectionChanged(permission: String, checked: Boolean)
    }

    fun getPermissions(): List<PermissionItem> {
        return permissions
    }

    fun setPermissions(value: List<PermissionItem>) {
        this.permissions = value
        // There is no diffing, so every row is rebound even if only one item changed.
        notifyDataSetChanged()
    }

    fun getListener(): OnPermissionsSelectionListener? {
        return listener
    }

    fun setListener(listener: OnPermissionsSelectionListener?) {
        this.listener = listener
    }
}

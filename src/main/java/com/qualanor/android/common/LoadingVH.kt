/*
 * A view holder with no fields of its own; rows are told apart from others only by its type.
 */
package com.qualanor.android.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LoadingVH(v: View) : RecyclerView.ViewHolder(v)

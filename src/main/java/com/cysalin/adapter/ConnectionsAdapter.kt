package com.cysalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cysalin.R
import com.cysalin.manager.SharingManager
import com.cysalin.model.Connection

/**
 * Instances are made only through build, which reuses any adapter already set on the
 * RecyclerView. A tap on a row makes that connection the selected one.
 */
class ConnectionsAdapter private constructor(private var connections: List<Connection>) :
    RecyclerView.Adapter<ConnectionsAdapter.ConnectionHolder>() {

    private fun rebuild(connections: List<Connection>) {
        this.connections = connections
        // Redraws every row, with no per-item change animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_connection, parent, false)
        return ConnectionHolder(v)
    }

    override fun onBindViewHolder(holder: ConnectionHolder, position: Int) {
        holder.bind(connections[position])
    }

    override fun getItemCount() = connections.size

    class ConnectionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(connection: Connection) {
            // A null name shows as blank.
            itemView.findViewById<TextView>(R.id.connection_name_text).text = connection.displayName ?: ""
            itemView.findViewById<TextView>(R.id.connection_last_message_text).text = connection.lastMessage
            itemView.findViewById<TextView>(R.id.connection_unread_count_text).apply {
                text = connection.unreadCount.toString()
                // Holders are recycled, so text and visibility are both set on every bind.
                visibility = if (connection.unreadCount > 0) View.VISIBLE else View.GONE
            }
            // The listener is set again on each bind so that a recycled row selects the connection
            // it now shows.
            itemView.setOnClickListener {
                SharingManager.selectedConnection = connection
            }
        }
    }

    companion object {
        /**
         * If context is null, the call does nothing. A null list shows no rows.
         */
        fun build(context: Context?, recyclerView: RecyclerView, connections: List<Connection>?) {
            if (context == null) return
            // The RecyclerView must hold either no adapter or a ConnectionsAdapter. Any other
            // adapter makes the cast below throw.
            val items = connections ?: listOf()
            // The first call installs a LinearLayoutManager and a new adapter. Later calls reuse
            // the existing adapter.
            if (recyclerView.adapter == null) {
                // The layout manager is set once, together with the first adapter.
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = ConnectionsAdapter(items)
            } else {
                (recyclerView.adapter as ConnectionsAdapter).rebuild(items)
            }
        }
    }
}

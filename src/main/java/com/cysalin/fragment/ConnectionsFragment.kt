/*
 * Shows the user's connections in a recycler list and filters it by search text. onResume copies
 * the values of SharingManager.connectionMap into connections and rebuilds the adapter.
 * searchConnections then filters that copy through UserManager.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysalin.R
import com.cysalin.adapter.ConnectionsAdapter
import com.cysalin.manager.SharingManager
import com.cysalin.manager.UserManager
import com.cysalin.model.Connection

class ConnectionsFragment : BaseFragment() {
    /**
     * The list last shown, which searches filter and an empty query restores.
     */
    private var connections: MutableList<Connection>? = null
    private var rootView: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_msg_hub_users, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // A fresh copy on every resume picks up changes made to the map while the fragment was
        // paused.
        connections = ArrayList(SharingManager.connectionMap.values)
        // The view is non-null here because onResume follows onCreateView.
        ConnectionsAdapter.build(context, view!!.findViewById(R.id.recyclerViewMsgList), connections)
    }

    /**
     * Each call rebuilds the adapter from scratch. Results come from the copy made in onResume,
     * not from the live map, so connections added since then appear only after the next resume.
     */
    fun searchConnections(text: String) {
        if (text.length > 0) {
            val list = UserManager.searchConnections(text, connections)
            ConnectionsAdapter.build(context, view!!.findViewById(R.id.recyclerViewMsgList), list)
        } else {
            ConnectionsAdapter.build(context, view!!.findViewById(R.id.recyclerViewMsgList), connections)
        }
    }

    companion object {
        var TAG = "ConnectionsFragmentKot"
            private set
    }
}

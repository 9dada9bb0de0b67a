/*
 * Common type letting callers ask either list adapter to redraw its rows.
 */
package com.melretor.copd_congress.adapter;

public interface INotifyableListAdapter {
	public void notifyDataSetChanged();
}

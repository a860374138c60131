/*
 * Binds each row of the share dialog's list to share_list_item, taking the label from the row
 * map's "text" key and the icon from its "drawable" key.
 */
package com.lorvivia.svoicechange;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the share dialog: each row's "text" and "drawable" are shown in share_list_item.
 */
public class SNInstallAdapter extends ArrayAdapter<HashMap<String, Object>> {

	public SNInstallAdapter(Context context, int resource, List<HashMap<String, Object>> rows) {
		super(context, resource, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one. Otherwise a new row is inflated
		// without attaching it, because the list adds it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.share_list_item, parent, false);
		HashMap<String, Object> item = getItem(position);

		((TextView) row.findViewById(R.id.text)).setText((String) item.get("text"));
		((ImageView) row.findViewById(R.id.list_image)).setImageDrawable((Drawable) item.get("drawable"));
		return row;
	}
}

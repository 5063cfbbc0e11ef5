/*
 * Shows the application's shared layer list in a list the user can reorder by dragging, and opens
 * a LayerDialog to edit a layer or create one. Dropping a row moves that layer within mApp.layers,
 * saves the list and redraws the rows. Tapping a row opens the dialog on that layer, and the add
 * button opens it with no layer. Closing either dialog tells the adapter that the data changed.
 * The adapter keeps no copy of its own, so the activity and the adapter both work on mApp.layers.
 */
package com.draritix.keeworld;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.layers.Layer;
import com.draritix.view.ReorderableListView;

/**
 * The activity itself acts as the drop listener, the row-click listener, the add-button listener
 * and the dialog-dismiss listener.
 */
public class LayersPreferenceActivity extends Activity implements ReorderableListView.DropListener, AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener {
	private ReorderableListView list;
	private KeeworldApplication mApp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mApp = (KeeworldApplication) this.getApplication();
		this.mApp.loadLayers(); // Make sure the layers are correctly loaded

		this.setContentView(R.layout.layerlist);

		this.list = (ReorderableListView) this.findViewById(R.id.layer_list);
		this.list.setDropListener(this);
		this.list.setOnItemClickListener(this);
		// The adapter reads the layers loaded above, so loadLayers must run before the list is
		// given its adapter.
		this.list.setAdapter(new LayerItemAdapter(mApp));

		this.findViewById(R.id.layer_add).setOnClickListener(this);
	}

	@Override
	public void drop(int from, int to) {
		// Reorder the layers
		Layer layer = this.mApp.layers.remove(from);
		// The layer is removed first and `to` is then applied to the shorter list: with [A,B,C],
		// from 0 and to 2 give [B,C] and then [B,C,A].
		this.mApp.layers.add(to, layer);

		// Save
		this.mApp.saveLayers();

		// The row count does not change, so redrawing the visible rows is enough and no data-set
		// notification is sent.
		this.list.invalidateViews();
	}

	@Override
	public void onItemClick(AdapterView<?> aView, View view, int position, long id) {
		// The id comes from getItemId, which is the layer's own id and not its row position, so
		// the layer is looked up by that id.
		LayerDialog layerEditor = new LayerDialog(this, this.mApp, this.mApp.getLayer(id));
		layerEditor.setOnDismissListener(this);
		layerEditor.show();
	}


	@Override
	public void onClick(View v) {
		// Null is passed in place of an existing layer, so the dialog has no layer to load.
		LayerDialog layerEditor = new LayerDialog(this, this.mApp, null);
		layerEditor.setOnDismissListener(this);
		layerEditor.show();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Tells the list of any edit, addition or deletion made in the dialog, and redraws it.
		((BaseAdapter) this.list.getAdapter()).notifyDataSetChanged();
	}


	/**
	 * Reads from the live application list on every call, so the views must be redrawn after that
	 * list changes, and the list view told when rows are added or deleted.
	 */
	private static class LayerItemAdapter extends BaseAdapter {
		private KeeworldApplication mApp;
		private LayoutInflater inflator;


		public LayerItemAdapter(KeeworldApplication app) {
			this.mApp = app;
			this.inflator = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.mApp.layers.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mApp.layers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are layer ids, and onItemClick depends on this when it looks the layer up
			// again.
			return this.mApp.layers.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled row is reused and only its two text fields are overwritten.
			if (convertView != null) {
				v = convertView;
			} else {
				v = inflator.inflate(R.layout.layer_item, null);
			}

			Layer layer = (Layer) this.getItem(position);
			((TextView) v.findViewById(R.id.layer_name)).setText(layer.getName());
			((TextView) v.findViewById(R.id.layer_type)).setText(layer.getType().getName());

			return v;
		}
	}
}

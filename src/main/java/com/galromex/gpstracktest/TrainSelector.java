/*
 * Lists the connections in GlobalData.connectionsList as "depart -> arrival" rows, with " via X"
 * when a via stop is set. Tapping a row stores that connection as GlobalData.selectedConnection
 * and closes the screen. The shared search box is hidden.
 */
package com.galromex.gpstracktest;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TrainSelector extends BaseActivity {
	ListView lv;
	ReportsListArrayAdapter adapter;
	List<Item> items;

	/**
	 * Each connection is wrapped in an ObjectItem that carries its label. For departtime "A",
	 * arrivaltime "B" and via "C", the label is "A -> B via C". An empty list gives an empty
	 * adapter.
	 */
	void fillData() {
		GlobalData obj = GlobalData.getInstance();
		items = new ArrayList<Item>();

		for (int i=0;i<obj.connectionsList.size();i++) {
			LTConnection con = obj.connectionsList.get(i);

			String desc = con.departtime+" -> "+con.arrivaltime;
			if (con.via != null && con.via.length() > 0)
				desc += " via "+con.via;
			items.add(new ObjectItem(desc, obj.connectionsList.get(i)));
		}

		adapter = new ReportsListArrayAdapter(this, 0, items, null);
		lv.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selector);

		lv = (ListView)findViewById(R.id.listView);
		findViewById(R.id.searchEditText).setVisibility(View.GONE);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = lv.getItemAtPosition(position);
				// The checks compare exact classes, so rows holding anything other than an
				// LTConnection are ignored and the screen stays open.
				if (o.getClass().equals(ObjectItem.class)) {
					o = ((ObjectItem)o).ob;
					if (o.getClass().equals(LTConnection.class)) {
						LTConnection con = (LTConnection)o;
						GlobalData obj = GlobalData.getInstance();
						obj.selectedConnection = con;
						finish();
					}
				}
			}
		});

		// This must run after lv is assigned, because fillData sets the adapter on it.
		fillData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

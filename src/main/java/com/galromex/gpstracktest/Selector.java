/*
 * Lets the user pick a station for the "from" or "to" end of a route, chosen by
 * GlobalData.selectingFromStation, using a search filter, up to six frequent routes built from
 * recorded delays, or the full station list. fillData rebuilds the whole list from the shared
 * fields showingSearchResults, sResults and freq, and runs again on every change to the search
 * text. Picking a station sets only the current end, while picking a route sets both ends. Either
 * choice finishes the activity.
 */
package com.galromex.gpstracktest;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class Selector extends BaseActivity {

	ListView lv;
	List<Item> items;
	ReportsListArrayAdapter adapter;
	
	boolean showingSearchResults = false;
	ArrayList<LTStation> sResults;
	/**
	 * Routes seen in the delays, each with a counter of occurrences; trimmed to at most six after
	 * sorting.
	 */
	ArrayList<LTDir> freq;
	
	void fillData() {
		GlobalData obj = GlobalData.getInstance();
		
		items = new ArrayList<Item>();
		if(showingSearchResults) {
			items.add(new HeaderItem(getString(R.string.search_results)));
			for(int i = 0; i < sResults.size(); i++) {
				items.add(new ObjectItem(sResults.get(i).Name, sResults.get(i)));
			}
		} else {
			// The favourites header is left out when no route was found.
			if(freq.size() > 0) {
				items.add(new HeaderItem(getString(R.string.favourite_routes)));
				for(int i = 0; i < freq.size(); i++) {
					LTDir fdir = freq.get(i);
					items.add(new ObjectItem(fdir.from.Name + " -> " + fdir.to.Name, fdir));
				}
			}
			items.add(new HeaderItem(getString(R.string.full_list)));
			for(int i = 0; i < obj.stationsList.size(); i++) {
				items.add(new ObjectItem(obj.stationsList.get(i).Name, obj.stationsList.get(i)));
			}
		}
    	// No touch listener is passed, so these rows get no swipe handling from here.
    	adapter = new ReportsListArrayAdapter(this, 0, items, null);
    	lv.setAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selector);
		
		lv = (ListView)findViewById(R.id.listView);
		
    	GlobalData obj = GlobalData.getInstance();
    	if(obj.selectingFromStation) {
    		getSupportActionBar().setTitle(getString(R.string.from));
    	} else {
    		getSupportActionBar().setTitle(getString(R.string.to));
    	}
		
		{
			showingSearchResults = false;
			sResults = new ArrayList<LTStation>();
			
			freq = new ArrayList<LTDir>();
			
			// Each delay counts for both directions: A->B adds one to A->B and one to B->A. If the
			// forward direction is null, continue also skips the reverse.
			for(int i = 0; i < obj.delays.size(); i++) {
				LTDelay cdel = obj.delays.get(i);
				LTDir cdir = obj.directionFrom(cdel.from, cdel.to);
				if(cdir == null) continue;
				boolean exists = false;
				for(int j = 0; j < freq.size(); j++) {
					if(freq.get(j).isEqualTo(cdir)) {
						exists = true;
						freq.get(j).counter++;
						break;
					}
				}
				if(!exists) {
					// A first occurrence is added as directionFrom returned it, without
					// incrementing its counter.
					freq.add(cdir);
				}
				
				cdir = obj.directionFrom(cdel.to, cdel.from);
				if(cdir == null) continue;
				exists = false;
				for(int j = 0; j < freq.size(); j++) {
					if(freq.get(j).isEqualTo(cdir)) {
						exists = true;
						freq.get(j).counter++;
						break;
					}
				}
				if(!exists) {
					freq.add(cdir);
				}
			}
			// Sorts by counter from high to low, so the trimming below keeps the six most used
			// routes.
			Collections.sort(freq, new Comparator<LTDir>(){
				@Override
				public int compare(LTDir d1, LTDir d2) {
					return d1.counter > d2.counter ? -1 : d1.counter < d2.counter ? 1 : 0;
				}
			});
			while(freq.size() > 6) {
				freq.remove(freq.size() - 1);
			}
		}
		
		EditText et = (EditText)findViewById(R.id.searchEditText);
		et.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Case-insensitive substring match; Pattern.quote makes characters such as "." or
				// "(" in the typed text match literally, so "ams" matches a name containing "Ams".
				if(cs.length() > 0) {
					showingSearchResults = true;
					sResults.clear();
			        
			        for(LTStation lts : GlobalData.getInstance().stationsList) {
			            if(lts.Name.matches("(?i:.*"+Pattern.quote(cs.toString())+".*)")) {
			            	sResults.add(lts);
			            }
			        }
				} else {
					// Clearing the text switches back to the favourites and full list; sResults is
					// left as it is but not shown.
					showingSearchResults = false;
				}
				fillData();
			}
		});
		
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			Object o = lv.getItemAtPosition(position);
    			// The class is compared exactly, so header rows are ignored and only ObjectItem
    			// rows react.
    			if(o.getClass().equals(ObjectItem.class)) {
    				Object o1 = ((ObjectItem)o).ob;
    				if(o1.getClass().equals(LTStation.class)) {
    					LTStation lts = (LTStation)o1;
    					GlobalData obj = GlobalData.getInstance();
    					if(obj.selectingFromStation) {
    						obj.from = lts;
    					} else {
    						obj.to = lts;
    					}
    					finish();
    				} else if(o1.getClass().equals(LTDir.class)) {
    					LTDir ltd = (LTDir)o1;
    					GlobalData obj = GlobalData.getInstance();
    					obj.from = ltd.from;
    					obj.to = ltd.to;
    					finish();
    				}
    			}
    		}
    	});
    	
        fillData();
	}
	
    @Override
    public void onResume() 
    { 
        super.onResume();
    }
}

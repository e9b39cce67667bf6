/*
 * Lets the user find pharmacy stores on four pager pages (nearby, city, postal code, name) and
 * keeps one set of selected stores, keyed by store id, across all of them. onCreate builds the
 * pages and restores the saved selection. onStart restores the last page, reads a known location,
 * asks for location permission and, if granted, requests a single fix; when that fix arrives the
 * gps button appears so the user can reload. loadStores sends the current page's search to
 * Data.instance() with this activity as the StoreInfoDelegate. Results stream into per-page
 * buffers that are flushed into the page, and onPause writes the selection to Data and AppCache.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StoreInfoActivity_DynamicWithGps extends ClientActivity
	implements StoreInfoDelegate, View.OnClickListener, SearchFragment.OnSearchFragmentListener, DynamicStoreInfoAdapter.OnStoreSelectionChangedListener
{
    /**
     * SharedPreferences key in "pharmacy_cache" holding the last shown page index; changePage
     * writes it and onStart reads it.
     */
    public static final String SearchFragmentIndexKey = "SearchFragmentIndex";
	
	private ViewPager mViewPager = null;
	private LocationManager mLocationManager = null;
	private LocationListener mLocationListener = null;
	
	/**
	 * Location passed to every search and to the map; set in onStart and by the listener when a
	 * fix is accepted.
	 */
	private Location mLocation = null;
	
	private ArrayList<SearchFragment> mPageList = null;
	/**
	 * Selection shared by all pages; keying by id means a store found again on another page
	 * replaces its entry instead of adding a second one.
	 */
	private Hashtable<String, StoreInfo> mSelectedStores = new Hashtable<>();
	
	/**
	 * Set by showMap so onPause does not publish the selection to Data while the map is open;
	 * onStart and onResume clear it.
	 */
	private boolean mMapMode = false;
	private boolean mUserActivity = false;
	
	private enum ProviderType
	{
		None,
		Wifi,
		Gps,
		WifiAndGps
	}
	/**
	 * Records which provider startGPS last requested a fix from: Wifi for the network provider,
	 * Gps otherwise.
	 */
	private ProviderType mProviderType = ProviderType.None;
	
	/**
	 * Static, so a real fix outlives this activity instance; getKnownLocation returns it before
	 * asking any provider.
	 */
	private static Location mLastKnownLocation = null;
	
	/**
	 * One buffer per page, indexed like mPageList and like the index that the delegate callbacks
	 * receive.
	 */
	private ArrayList<ArrayList<StoreInfo>> mLoadingCache = new ArrayList<>();
	
    private static final int MY_PERMISSIONS_REQUEST_GPS = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.storeinfolist_dynamicwithlocation);
		
		this.limitLayout(R.id.dsil_layout);

		findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StoreInfoActivity_DynamicWithGps.this.finish();
			}
		});
		((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.storeinfolabel).replace("\n", " "));
		findViewById(R.id.map_button).setVisibility(View.VISIBLE);
		findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);
		findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMap();
			}
		});
		
		// Hidden until the location listener accepts a fix.
		findViewById(R.id.gps_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.gps_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Empties every built page so results for the old location are not left on screen;
				// loadStores then searches only the current page with the new mLocation.
				for (SearchFragment fragment : mPageList)
				{
					if (fragment.isConstructed())
					{
						fragment.setStoreList(null, null);
					}
				}
				loadStores();
				findViewById(R.id.gps_button).setVisibility(View.GONE);
			}
		});

		// The add order fixes the page indexes that loadStores switches on: 0 nearby, 1 city, 2
		// postal code, 3 name.
		mPageList = new ArrayList<>();
		mPageList.add(new SearchByGpsFragment());
		mPageList.add(new SearchByCityFragment());
		mPageList.add(new SearchByPostalCodeFragment());
		mPageList.add(new SearchByNameFragment());
		
		for (SearchFragment fragment : mPageList)
		{
			fragment.configure(this);
			fragment.setOnSearchFragmentListener(this);
			fragment.setStoreSelectionChangedListener(this);
		}
		
		// Four buffers to match the four pages, since processLoadingCache indexes both lists with
		// the same value.
		for (int i = 0 ; i < 4 ; i++)
		{
			mLoadingCache.add(new ArrayList<StoreInfo>());
		}
		
		mViewPager = (ViewPager) findViewById(R.id.search_pager);
		mViewPager.setAdapter(new SearchSectionsPagerAdapter(getSupportFragmentManager(), mPageList));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				changePage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Restored before any results arrive, so processLoadingCache can mark these stores as
		// selected.
		for (StoreInfo store : AppCache.loadSelectedStores(getApplicationContext()))
		{
			mSelectedStores.put(store.id(), store);
		}
	} // end onCreate()
	
	/**
	 * Tries the static cache first, then the last GPS fix, then network, then passive, then a
	 * fixed point. Any exception, such as one thrown when permission is missing, is logged and
	 * falls through to the fixed point.
	 */
	private Location getKnownLocation()
	{
		Location location = null;
		try
		{
			if (mLocationManager == null)
			{
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			
			ProviderType provider = findProviders();
			
			if (mLastKnownLocation != null)
			{
				return mLastKnownLocation;
			}
			
			if (provider == ProviderType.WifiAndGps || provider == ProviderType.Gps)
			{
				location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && (provider == ProviderType.WifiAndGps || provider == ProviderType.Wifi))
			{
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null)
			{
				location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		}
		catch (Exception ex)
		{
			Log.e("GPS", ex.toString());
		}
		
		// Fall back to a fixed location when none is available.
		if (location == null)
		{
			// A fixed coordinate is used when every provider fails. It is not cached, so a later
			// call, e.g. once permission is granted, asks the providers again.
			location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLongitude(-75.6919);
			location.setLatitude(45.4214);
			return location;
		}
		
		// Only real fixes are cached.
		mLastKnownLocation = location;
		
		return location;
	}
	
	/**
	 * Creates the listener once and asks for one update: from the network provider when only it is
	 * on, from GPS when GPS is on (alone or with network), and nothing when no provider is on.
	 */
	public void startGPS()
	{
		if (mLocationManager == null)
		{
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		
		ProviderType provider = findProviders();
		
		if (mLocationListener == null)
		{
			mLocationListener = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					if (location == null)
					{
						return;
					}
					
	        		Log.d("flow", "location is found");

					// Ignore updates within 10 meters of the last known location.
					if (mLastKnownLocation != null && mLastKnownLocation.distanceTo(location) < 10.0f)
					{
						return;
					}
					
					// An accepted fix becomes the search location and the cached one; updates stop
					// and the gps button lets the user reload. For example, a first fix is always
					// accepted, while a later one 5 m from the cached fix is dropped.
					mLocation = location;
		        	mLastKnownLocation = location;
	    			mLocationManager.removeUpdates(this);
			    	findViewById(R.id.gps_button).setVisibility(View.VISIBLE);
				}

			    @Override
			    public void onProviderEnabled(String provider) {}
			    @Override
			    public void onProviderDisabled(String provider) {}
			    @Override
			    public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
		}
		
		if (provider != ProviderType.None)
		{
			if (provider == ProviderType.Wifi)
			{
    			mProviderType = ProviderType.Wifi;
            	mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
			}
			else
			{
    			mProviderType = ProviderType.Gps;
            	mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
			}
		}
	} // end startGPS()
	
	/**
	 * A provider counts only if it is in the enabled list and isProviderEnabled also reports it.
	 * For example, GPS on and network off gives Gps. Needs mLocationManager set first.
	 */
	private ProviderType findProviders()
	{
		boolean gpsOn = false;
		boolean networkOn = false;
		List<String> providers = mLocationManager.getProviders(true);
		if (providers.indexOf(LocationManager.GPS_PROVIDER) != -1)
		{
			gpsOn = true;
		}
		if (providers.indexOf(LocationManager.NETWORK_PROVIDER) != -1)
		{
			networkOn = true;
		}
		
		if (gpsOn & true)
		{
			gpsOn &= mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		if (networkOn & true)
		{
			networkOn &= mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		
		ProviderType providerType = ProviderType.None;
		if (gpsOn & networkOn)
		{
			providerType = ProviderType.WifiAndGps;
		}
		else if (gpsOn)
		{
			providerType = ProviderType.Gps;
		}
		else if (networkOn)
		{
			providerType = ProviderType.Wifi;
		}
		
		return providerType;
	}
	/**
	 * Stops updates and drops the manager, so the next getKnownLocation or startGPS fetches it
	 * again; a second call, as when onStop follows onPause, does nothing.
	 */
	public void endGPS()
	{
			try
			{
				if (mLocationManager != null)
				{
					mLocationManager.removeUpdates(mLocationListener);
					mLocationManager = null;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
        SharedPreferences preferences = getSharedPreferences("pharmacy_cache", Context.MODE_PRIVATE);
        int currentIndex = preferences.getInt(SearchFragmentIndexKey, 0);
        
        // If the page changes, the pager listener runs changePage for it.
        mViewPager.setCurrentItem(currentIndex);
		
		mMapMode = false;
		
		// Read before the permission result so searches have a location at once; after a grant it
		// is read again and a fresh fix is requested.
		mLocation = getKnownLocation();
		
		RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
          .request(Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION)
          .subscribe(granted -> {
            // RxPermissions emits a single boolean that is true only when both permissions are
            // granted.
            if (granted) {
    			mLocation = getKnownLocation();
    			startGPS();
            } else {
              Toast.makeText(this, "GPS permission not granted.", Toast.LENGTH_LONG).show();
            }
        });

	}

	@Override
	public void onPause()
	{
		endGPS();

		// Skipped while the map is open, so Data keeps the list set before showMap; the persistent
		// copy is saved in every case.
		if (!mMapMode)
		{
			Data.instance().setSelectedStoreList(new ArrayList<>(mSelectedStores.values()));
		}
		
		AppCache.saveSelectedStores(getApplicationContext(), mSelectedStores.values());
		
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		endGPS();
		
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		mMapMode = false;
	}
	
	@Override
	public void onInfoLoadProgress(StoreInfo info, int index)
	{
        // The first progress callback closes the dialog and clears the field, so later callbacks
        // skip this step.
        if (mProgressDialog != null)
        {
        	mProgressDialog.hide();
        	mProgressDialog = null;
        }
		
		mLoadingCache.get(index).add(info);
		
		// Stores are added to the page in batches. For example, 40 results flush at 16 and 32, and
		// the last 8 are flushed by onInfoLoaded.
		int threshold = 16;
		if (mLoadingCache.get(index).size() >= threshold)
		{
			processLoadingCache(index);
		}
	}
	
	/**
	 * For each buffered store, a store already selected has its entry replaced with the fresh
	 * data, then the store is added to the page with its selected flag, and the buffer is emptied.
	 */
	private void processLoadingCache(int index)
	{
		for (StoreInfo store : mLoadingCache.get(index))
		{
			if (mSelectedStores.containsKey(store.id()))
			{
				mSelectedStores.put(store.id(), store);
			}
			
			mPageList.get(index).addStore(store, mSelectedStores.containsKey(store.id()));
		}
		
		mLoadingCache.get(index).clear();
		// The page shows the live selection, so ticks made on it are kept when rows are recycled.
		mPageList.get(index).applySelected(mSelectedStores.keySet());
	}
	
	@Override
	public void onInfoLoaded(ArrayList<StoreInfo> infoList, int index)
	{
        if (mProgressDialog != null)
        {
        	mProgressDialog.hide();
        }
		
        // Only the DynamicWithLocation source stores the full result list in Data; the buffered
        // remainder is flushed in every case.
        if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.DynamicWithLocation)
        {
        	Data.instance().setStoreInfoList(infoList);
        }
		
		processLoadingCache(index);
	}

	@Override
	public void onInfoLoadFailed(String reason, int errorCode, int index)
	{
        if (mProgressDialog != null)
        {
        	mProgressDialog.hide();
        }
        
		// Stores that arrived before the failure are still shown before the error.
		processLoadingCache(index);

		showError(reason);
	}
	
	@Override
	public void onClick(View v)
	{
		// The clicked view's tag must be an Integer store index; the index is passed to
		// QuickRefillActivity as "StoreIndex".
		int storeIndex = (Integer) v.getTag();

		Intent storeActionIntent = new Intent(StoreInfoActivity_DynamicWithGps.this, QuickRefillActivity.class);
		storeActionIntent.putExtra("StoreIndex", storeIndex);
		this.startActivity(storeActionIntent);
	}
	
	/**
	 * Searches only the current page, and only once its view is built. Pending Data requests are
	 * stopped first so their results do not mix with the new list.
	 */
	public void loadStores()
	{
		int index = mViewPager.getCurrentItem();
		SearchFragment fragment = mPageList.get(index);
		if (!fragment.isConstructed())
		{
			return;
		}
		
		Data.instance().stop(this);
		
		Log.d("flow", "stores are about to load");
		
		showProgressDialog("Loading...");
		
		fragment.useDistance(mLocation != null);
		fragment.setStoreList(null, null);
		
		StoreInfo.SourceType storeInfoSource = AppConfig.getStoreInfoSource(this);
		if (storeInfoSource == StoreInfo.SourceType.Dynamic)
		{
			// In the Dynamic source mode the full list is loaded into the page shown.
			Data.instance().loadStoreInfo(this, index, this);
		}
		else
		{
			switch (index)
			{
			case 0:
                Data.instance().searchStoreByGps(this, mLocation, this, index);
				break;
				
			case 1:
				Data.instance().searchStoreByCity(this, mLocation, fragment.getSearchText(), this, index);
				break;
				
			case 2:
				Data.instance().searchStoreByPostalCode(this, mLocation, fragment.getSearchText(), this, index);
				break;
				
			case 3:
                Data.instance().searchStoreByName(this, mLocation, fragment.getSearchText(), this, index);
				break;
			}
		}
	} // end loadStores()
	
	/**
	 * Always saves the index. The check parses as (index > 0 and no location) or not built, so
	 * page 0 still loads without a location. An expired or empty list is reloaded; otherwise the
	 * selection is reapplied.
	 */
	public void changePage(int index)
	{
        SharedPreferences preferences = getSharedPreferences("pharmacy_cache", Context.MODE_PRIVATE);
        preferences.edit().putInt(SearchFragmentIndexKey, index).apply();
		
		SearchFragment fragment = mPageList.get(index);

		if (index > 0
			&& mLocation == null
			|| !fragment.isConstructed())
		{
			return;
		}
		
		if (fragment.isStoreListExpired() || fragment.getStoreList() == null)
		{
			loadStores();
		}
		else
		{
			fragment.applySelected(mSelectedStores.keySet());
		}
	}
	
	@Override
	public void onSearchTextChanged(SearchFragment source, String text)
	{
		// Every text change starts a new search on the current page.
		loadStores();
	}
	
	@Override
	public void onConstructed(SearchFragment source)
	{
		// Acts only for the page on screen, once it is built and a location is known; unlike
		// changePage it does not reload a page just because its list is null.
		if (mPageList.get(mViewPager.getCurrentItem()) != source
			|| !source.isConstructed()
			|| mLocation == null)
		{
			return;
		}
		
		if (source.isStoreListExpired())
		{
			loadStores();
		}
		else
		{
			source.applySelected(mSelectedStores.keySet());
		}
	}

	// Listener from all fragment
	@Override
	public void onStoreSelectionChanged(StoreInfo info, boolean selected)
	{
		// Adds a store only if its id is not already there and removes it only if it is, so
		// repeated events have no effect.
		if (selected)
		{
			if (!mSelectedStores.containsKey(info.id()))
			{
				mSelectedStores.put(info.id(), info);
			}
		}
		else
		{
			if (mSelectedStores.containsKey(info.id()))
			{
				mSelectedStores.remove(info.id());
			}
		}
	}
	
	@Override
	public void onStoreWillShow(StoreInfo info)
	{
		mUserActivity = true;
	}
	
	public void showMap()
	{
		// Stops onPause from replacing Data's selected list while the map is open; the map gets
		// the current page's list through a static setter and the location as extras.
		mMapMode = true;
		
		int index = mViewPager.getCurrentItem();
		
		MapActivity.setStoreList(mPageList.get(index).getStoreList());
		
		Intent intent = new Intent(this, MapActivity.class);
		if (mLocation != null)
		{
			intent.putExtra("lat", mLocation.getLatitude());
			intent.putExtra("lng", mLocation.getLongitude());
		}
		StoreInfoActivity_DynamicWithGps.this.startActivity(intent);
	}

	/**
	 * Each search page only sets its layout and list ids; the three text-search pages also set an
	 * edit field id and a preferences key, which the nearby page leaves unset.
	 */
	public static class SearchByGpsFragment extends SearchFragment
	{
		public SearchByGpsFragment()
		{
			mLayoutId = R.layout.searchbygps;
			mListId = R.id.searchbygps_listview;
		}
		
		@Override
		public String getTitle()
		{
			return mContext.getResources().getString(R.string.nearby_search_name);
		}

		@Override
	    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
	}
	
	public static class SearchByCityFragment extends SearchFragment
	{
		public SearchByCityFragment()
		{
			mLayoutId = R.layout.searchbycity;
			mListId = R.id.searchbycity_listview;
			mEditId = R.id.searchbycity_cityname;
			mPreferencesKey = "City";
		}
		
		@Override
		public String getTitle()
		{
			return mContext.getResources().getString(R.string.city_search_name);
		}

		@Override
	    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
	}

	public static class SearchByPostalCodeFragment extends SearchFragment
	{
		public SearchByPostalCodeFragment()
		{
			mLayoutId = R.layout.searchbypostalcode;
			mListId = R.id.searchbypostalcode_listview;
			mEditId = R.id.searchbypostalcode_postalcode;
			mPreferencesKey = "PostalCode";
		}
		
		@Override
		public String getTitle()
		{
			return mContext.getResources().getString(R.string.code_search_name);
		}

		@Override
	    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
	}

	public static class SearchByNameFragment extends SearchFragment
	{
		public SearchByNameFragment()
		{
			mLayoutId = R.layout.searchbyname;
			mListId = R.id.searchbyname_listview;
			mEditId = R.id.searchbyname_name;
			mPreferencesKey = "Name";
		}
		
		@Override
		public String getTitle()
		{
			return mContext.getResources().getString(R.string.storename_search_name);
		}

		@Override
	    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
			return super.onCreateView(inflater, container, savedInstanceState);
	    }
	}
	
	/**
	 * Returns the instances already built in onCreate rather than new ones, so the listeners set
	 * there stay attached to the pages.
	 */
	private class SearchSectionsPagerAdapter extends FragmentPagerAdapter
	{
		ArrayList<SearchFragment> mPageList = null;
		
		public SearchSectionsPagerAdapter(FragmentManager fm, ArrayList<SearchFragment> pageList)
		{
			super(fm);
			
			mPageList = pageList;
		}

		@Override
		public Fragment getItem(int position)
		{
			return mPageList.get(position);
		}

		@Override
		public int getCount()
		{
			return mPageList.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mPageList.get(position).getTitle();
		}
	}
}

/*
 * Shows a screen of flyer buttons, one per store, plus a website button. When the store-info
 * source is Dynamic, onCreate fills mUrlMap from the shared Data store list, keyed by each store's
 * id() with its user4() value. Each flyer click handler looks up one fixed store id in that map
 * and passes the value to openUrl, which asks the system to view it.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.HashMap;

public class BoggiosFlyersActivity extends ClientActivity
{
	public static final String DbKey = "db";
	public static final String DbWithMainKey = DbKey+"/main";
	
	/**
	 * Filled only in onCreate and only for a Dynamic source; otherwise it stays empty and every
	 * flyer click does nothing.
	 */
	private HashMap<String,String> mUrlMap = new HashMap<String,String>();

	/**
	 * These values must match the id() strings in the Data store list, or the matching button
	 * finds no URL.
	 */
	final String Id_Colborne = "808";
	final String Id_Ridgeway = "809";
	final String Id_Fonthill = "811";
	final String Id_NiagaraFalls = "810";
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boggiosflyers);

		limitLayout(R.id.socialmedia_layout);

    	View backButton = findViewById(R.id.back_header_button);
    	backButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				finish();
			}
		});
    	TextView headerTitle = (TextView)findViewById(R.id.header_title);
    	headerTitle.setText(this.getResources().getString(R.string.start_socialmedia_title));
    	

		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic)
		{
			if (Data.instance().getStoreInfoList().size() > 0)
			{
				// If two entries share an id, the later one's URL replaces the earlier one.
				for (StoreInfo info : Data.instance().getStoreInfoList())
				{
					mUrlMap.put(info.id(), info.user4());
				}
			}
		}
 	}
	
	/**
	 * Null or empty URLs are ignored, and any exception from parsing or from startActivity is
	 * swallowed, so a click can end with no visible effect.
	 */
	private void openUrl(String url)
	{
		try
		{
			if (url != null && !url.isEmpty())
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Each flyer handler opens a URL only when its id was loaded; a missing key is a silent no-op
	 * rather than a null passed on.
	 */
	public void onBoggiosPortColborneFlyersClicked(View view) 
	{
		if (mUrlMap.containsKey(Id_Colborne))
		{
			openUrl(mUrlMap.get(Id_Colborne));
		}
	}

	public void onBoggiosEdwardsFlyersClicked(View view) 
	{
		if (mUrlMap.containsKey(Id_Ridgeway))
		{
			openUrl(mUrlMap.get(Id_Ridgeway));
		}
	}

	public void onBoggiosFonthillFlyersClicked(View view) 
	{
		if (mUrlMap.containsKey(Id_Fonthill))
		{
			openUrl(mUrlMap.get(Id_Fonthill));
		}
	}

	public void onBoggiosMackinnonFlyersClicked(View view) 
	{
		if (mUrlMap.containsKey(Id_NiagaraFalls))
		{
			openUrl(mUrlMap.get(Id_NiagaraFalls));
		}
	}

	/**
	 * Unlike the flyer buttons, this URL is fixed and does not depend on the store list.
	 */
	public void onBoggiosWebsiteClicked(View view) 
	{
		openUrl("https://www.pharmacy.example");
	}

}

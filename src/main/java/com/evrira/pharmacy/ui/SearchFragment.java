/*
 * Abstract base for a fragment that shows stores in a multi-choice list with an optional search
 * field. A subclass supplies the layout, list and edit-field ids and the preferences key.
 * configure(context) must run before onCreateView, because it creates the DynamicStoreInfoAdapter
 * that the list and most methods use. Pressing the search key saves the text to shared preferences
 * and passes it to the OnSearchFragmentListener, which is also told when the view is built.
 * setStoreList stamps a load time that isStoreListExpired compares against a fifteen-minute
 * interval, and it clears the flag that scrolling sets.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.StoreInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public abstract class SearchFragment
        extends Fragment
        implements TextView.OnEditorActionListener
{
    private ListView mListView = null;
    private EditText mEditText = null;
    private DynamicStoreInfoAdapter mListAdapter = null;

    public abstract String getTitle();

    // interface the listeners need to implement
    public interface OnSearchFragmentListener
    {
        /**
         * Called at the end of onCreateView, once the list and the edit field are set up.
         */
        abstract void onConstructed(SearchFragment fragment);
        /**
         * Receives the field's text when the search action is pressed.
         */
        abstract void onSearchTextChanged(SearchFragment fragment, String text);
    }
    
    protected Context mContext = null;
    protected int mLayoutId = 0;
    protected int mListId = 0;
    protected int mEditId = 0;
    protected String mPreferencesKey = "";
    protected boolean mConstructed = false;
    private Date mLoadDate = null;
    private OnSearchFragmentListener mListener = null;
    /**
     * 1000 * 60 * 15 = 900000 milliseconds, which is fifteen minutes.
     */
    private final int EXPIRE_INTERVAL = 1000*60*15;
    /**
     * Set when the list starts scrolling and cleared by setStoreList, so it tells whether the user
     * has scrolled since the last load.
     */
    private boolean mUserActivity = false;
    
    public SearchFragment()
    {
    }
    
    /**
     * The last adapter argument is true only when the hidecheckboxonnonrefillablestores string
     * resource equals "true", ignoring case. The click listener passed here does nothing.
     */
    public void configure(Context context)
    {
        mContext = context;
        mListAdapter = new DynamicStoreInfoAdapter(null, mContext, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               // not hooked yet
            }
            
        }, ((mContext.getResources().getString(R.string.hidecheckboxonnonrefillablestores)).equalsIgnoreCase("true") ) );
    }
    
    /**
     * Needs configure to have run first, because the adapter is used here without a null check;
     * getStoreList and applySelected have the same rule.
     */
    public void setStoreSelectionChangedListener(DynamicStoreInfoAdapter.OnStoreSelectionChangedListener listener)
    {
        mListAdapter.setStoreSelectionChangedListener(listener);
    }
    
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, 
            Bundle savedInstanceState) 
    {
        View view = inflater.inflate(mLayoutId, container, false);

        mListView = (ListView)view.findViewById(mListId);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState)
            {
                // Any non-idle state, whether touch scrolling or a fling, counts as user activity.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) 
                {
                    mUserActivity = true;
                }
            }
            
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount)
            {
            }
        } );
        
        // An edit id of 0 means the layout has no search field; then getSearchText returns null
        // and the preference methods do nothing.
        if (0 != mEditId)
        {
            mEditText = ((EditText)view.findViewById(mEditId));
            if (null != mEditText)
            {
                mEditText.setOnEditorActionListener(this);
            }
        }
        
        // Has to follow the edit-field lookup, because loading does nothing while mEditText is
        // null.
        loadSearchTextFromPreferences();

        mConstructed = true;

        if (mListener != null)
            mListener.onConstructed(this);
        
        return view;
    }

    public boolean onEditorAction(TextView v,
                                  int actionId,
                                  KeyEvent event)
    {
        // Only the search action is consumed; returning false for any other action leaves it to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) 
        {
            saveSearchTextToPreferences();
            
            if (mListener != null)
                mListener.onSearchTextChanged(this, v.getText().toString());
            
            return true;
        }
        
        return false;
    }
    
    
    public boolean getUserActivity()
    {
        return mUserActivity;
    }
    
    public void useDistance(boolean useDistance)
    {
        if (mListAdapter != null)
            mListAdapter.useDistance(useDistance);
    }
    
    public void setStoreList(ArrayList<StoreInfo> infoList,
                             Set<String> selectedSet)
    {
        mLoadDate = new Date();
        
        if (mListAdapter != null)
            mListAdapter.setStoreList(infoList, selectedSet);
        
        mUserActivity = false;
    }

    public ArrayList<StoreInfo> getStoreList()
    {
        return mListAdapter.getStoreList();
    }
    
    public void addStore(StoreInfo info,
                         boolean placeAtTop)
    {
        if (mListAdapter != null)
            mListAdapter.addStore(info, placeAtTop);
    }

    public void applySelected(Set<String> selectedSet)
    {
        mListAdapter.applySelected(selectedSet);
    }
    
    public Date getLoadDate()
    {
        return mLoadDate;
    }
    
    /**
     * Example: a list loaded 10 minutes ago gives 600000 ms, which is below 900000, so it is not
     * expired; at 15 minutes or more it is. A list that was never loaded counts as expired.
     */
    public Boolean isStoreListExpired()
    {
        if (null == mLoadDate)
        {   // never been loaded, it is new
            return true;
        }
        
        Date today = new Date();
        long updateSpan = today.getTime() - mLoadDate.getTime();
        
        if (updateSpan < EXPIRE_INTERVAL)
        {   // not yet
            return false;
        }
        
        return true;
    }
    
    public String getSearchText()
    {
        if (null != mEditText)
        {
            return mEditText.getText().toString();
        }
        
        return null;
    }

    public void setOnSearchFragmentListener(OnSearchFragmentListener listener)
    {
        mListener = listener;
    }
    
    public OnSearchFragmentListener getOnSearchFragmentListener()
    {
        return mListener;
    }

    public void saveSearchTextToPreferences()
    {
        if ((mEditText != null) && (mPreferencesKey != null))
        {   // remember the search text for the next time the fragment is shown
            // Writes under mPreferencesKey in the private "pharmacy_cache" file that
            // loadSearchTextFromPreferences reads; commit writes synchronously.
            SharedPreferences pref = mContext.getSharedPreferences("pharmacy_cache",
                                                                   Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(mPreferencesKey, mEditText.getText().toString());
            edit.commit();
        }
    }
    
    public void loadSearchTextFromPreferences()
    {
        if ((mEditText != null) && (mPreferencesKey != null))
        {
            SharedPreferences pref = mContext.getSharedPreferences("pharmacy_cache",
                                                                   Context.MODE_PRIVATE);
            // A key that was never saved gives an empty field.
            mEditText.setText(pref.getString(mPreferencesKey, ""));
        }
    }

    public boolean isConstructed()
    {
        return mConstructed;
    }
}

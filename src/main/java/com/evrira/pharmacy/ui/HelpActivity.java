/*
 * Help screen that shows the help layout under a header titled from the help_caption string. The
 * header's back button finishes the activity, returning to whatever screen opened it.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;

public class HelpActivity extends ClientActivity
{
		@Override
    public void onCreate( Bundle savedInstanceState )
    {
				super.onCreate( savedInstanceState );
				setContentView( R.layout.help );
				limitLayout( R.id.help_layout );
        
        // Back button.
        findViewById( R.id.back_header_button ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
              finish();
            }
        });
        
        // Set the header caption!
        TextView textView = (TextView)findViewById( R.id.header_title );
        textView.setText( this.getResources().getString( R.string.help_caption ) );
    }
    
}

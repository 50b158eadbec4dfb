/*
 * Feeds a list view with one row per BackupDetails, showing the device name, the formatted
 * timestamp and a radio button. Rows behave as a single choice: tapping one clears the checked
 * flag on the item at prevpos, sets it on the tapped item and redraws. The selection lives in the
 * items' checked flags plus prevpos, which callers read or preset through getCurPosition and
 * setfoucsPosition.
 */
package com.samsung.android.scloud.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.samsung.android.scloud.backup.common.BackupConstants;

import java.util.List;

public class BackupDetailListAdapter extends BaseAdapter { 
	

	
	/**
	 * Cached in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder{
		TextView devicename;
        TextView date;
        RadioButton rdbtn;
    }
	
    private Context ctxt;
    private List<BackupDetails> elements;
	/**
	 * -1 means nothing is selected; otherwise it is an index into elements.
	 */
	private int prevpos = -1;
    
   
    public BackupDetailListAdapter(List<BackupDetails> elements, Context ctxt) {
        this.elements = elements;
        this.ctxt = ctxt;
        

    }


    public int getCount() {
        return elements.size();
    }


    public Object getItem(int position) {
        return elements.get(position);
    }

    public int getCurPosition(){
    	return prevpos;
    }
    
    /**
     * Only moves the index without checking any item, so the next tap clears whichever item sits
     * at this index.
     */
    public void setfoucsPosition(int pos){
    	prevpos = pos;
    }

    /**
     * The id is simply the position.
     */
    public long getItemId(int id) {
        return id;
    }
  
    public  View getView(int position, View convertView, ViewGroup parent) {
    	View detailbarview = convertView;
    	final int pos = position;
        BackupDetails device = elements.get(position);
        ViewHolder holder = null;
        
        // The layout is chosen by device flag only when a new row is inflated; recycled rows keep
        // their layout and holder.
        if(convertView == null){       	
        	
        	if(BackupConstants.DeviceList.IS_DEVICE_K){
        		detailbarview = LayoutInflater.from(ctxt).inflate(R.layout.devicedetaillist_k, null);

        	}else if (BackupConstants.DeviceList.IS_DEVICE_CHAGALL || BackupConstants.DeviceList.IS_DEVICE_KLIMT) {
        		detailbarview = LayoutInflater.from(ctxt).inflate(R.layout.devicedetaillist_dark, null);

        	} else {
        		detailbarview = LayoutInflater.from(ctxt).inflate(R.layout.devicedetaillist, null);

        	}
        	holder = new ViewHolder();
        	
        	holder.devicename =(TextView) detailbarview.findViewById(R.id.devicename);
        	holder.date=(TextView) detailbarview.findViewById(R.id.date);
        	holder.rdbtn =(RadioButton)detailbarview.findViewById(R.id.radiobttn);


        	detailbarview.setTag(holder);
        }
        else {
        
        	holder = (ViewHolder)detailbarview.getTag();

        }
        
        detailbarview.setClickable(true);   
     
        // The radio button ignores taps, so every tap reaches the row listener and the button only
        // mirrors the item's checked flag.
        holder.rdbtn.setClickable(false);
        
        // Set again on each bind, because a recycled row now stands for a different position,
        // captured here in pos.
        detailbarview.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {

				// For example, with prevpos 2, tapping row 5 unchecks item 2, checks item 5, sets
				// prevpos to 5 and redraws the list.
				if(prevpos>=0)
					elements.get(prevpos).setItemChecked(false);
				elements.get(pos).setItemChecked(true);
				prevpos =pos;
				notifyDataSetChanged();
			}
				
			});

        
        holder.devicename.setText(device.deviceName());
        holder.date.setText(device.getTimestampInTimeFormat());
        holder.rdbtn.setChecked(device.isItemChecked());
            
       
    
        return detailbarview;

    } 

 


}

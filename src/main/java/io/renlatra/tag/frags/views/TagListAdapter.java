/*
 * Shows each TagDevice in the held list as one row with a status icon, a title and a subtitle. Row
 * position serves as the item id. The list is kept by reference, so changes made to it elsewhere
 * are what later getCount and getView calls read.
 */
package io.renlatra.tag.frags.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;

import java.util.ArrayList;

public class TagListAdapter extends BaseAdapter{
	
	private ArrayList<TagDevice> tags;
	
	 public TagListAdapter(ArrayList<TagDevice> tags) {
		this.tags = tags;
	}
	@Override public int getCount() {
	    return tags.size();
	}
	
	@Override public Object getItem(int position) {
	    return tags.get(position);
	}
	
	@Override public long getItemId(int position) {
	    return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			// A recycled row is reused and a new one is inflated only when none is passed in;
			// attachToRoot is false so the list view adds the row itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_row, parent,false);
		}
		TagDevice tag = tags.get(position);
		((ImageView)convertView.findViewById(R.id.menu_ind)).setBackgroundResource(tag.status==1?R.drawable.loc_con:R.drawable.loc_discon);
		((TextView)convertView.findViewById(R.id.menu_title)).setText(tag.name+(tag.status==1&&tag.distanceText!=null?": "+tag.distanceText:((tag.lastAddress!=null&&tag.lastAddress.length()>0)?": "+tag.lastAddress:"")));
		((TextView)convertView.findViewById(R.id.menu_subtitle)).setText(tag.status==0&&tag.timeText!=null?tag.timeText:"Connected");
		return convertView;
	}

}

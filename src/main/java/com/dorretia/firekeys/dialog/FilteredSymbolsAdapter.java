/*
 * Supplies pages of 64 characters for the symbol grid, skipping any character whose text bounds
 * under a default Paint are empty. startChar and endChar hold the first and last characters of the
 * current page. setCode fills a page forward or backward from a code, and nextPage and prevPage
 * step just past those ends.
 */
package com.dorretia.firekeys.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorretia.R;

public class FilteredSymbolsAdapter extends BaseAdapter{
	
	/**
	 * Start is set above end, so the constructor's first setCode call is never skipped by the
	 * in-page check.
	 */
	char startChar = '\uffff';
	char endChar = 0;
	Context mContext;
	char[] chars;
	public FilteredSymbolsAdapter(Context context) {
		mContext = context;
		// getCount is fixed at 64, so the array has exactly as many slots as the grid requests.
		chars = new char[getCount()];
		setCode((char)0, true);
		
	}
	
	public  void setCode(char ch, boolean asc){
		// A code already on the current page leaves the page unchanged.
		if (ch >= startChar && ch <= endChar) 
			return;
		Rect bounds = new Rect();
		Paint p = new Paint();
		int cnt;
		if (asc) {
			for (cnt = 0; cnt < chars.length; ch++){
				if (hasPicture(ch, bounds, p)){
					if (cnt == 0) startChar = ch;
					if (cnt == chars.length - 1) endChar = ch;
					chars[cnt] = ch;
					cnt++;
				}
			}//end for
		}else{
			// The backward fill writes from the last slot down, so the page still reads in
			// ascending order and endChar is the first character found.
			for (cnt = chars.length - 1; cnt >=0; ch--){
				if (hasPicture(ch, bounds, p)){
					if (cnt == 0) startChar = ch;
					if (cnt == chars.length-1) endChar = ch;
					chars[cnt] = ch;
					cnt--;
				}
			}//end for
		}// end else
		
		notifyDataSetChanged();
		

	}

	private boolean hasPicture(char ch, Rect bounds, Paint p) {
		p.getTextBounds(new char[]{ch}, 0, 1, bounds);
		// Bounds that are all zero mark a character that draws nothing.
		return (bounds.left != 0 || bounds.right != 0 || bounds.top != 0 || bounds.bottom != 0);
	}

	public void nextPage() {
		setCode((char)(endChar + 1), true);
	}

	public void prevPage() {
		setCode((char)(startChar - 1), false);
	}
	
	
	@Override
	public int getCount() {
		return 64;
	}

	@Override
	public Character getItem(int position) {
		return chars[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 TextView res = new TextView(mContext);
		 Character item = getItem(position);
		 res.setText(new char[]{item}, 0, 1);
		 res.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		 res.setGravity(Gravity.CENTER);
	     res.setTextAppearance(mContext, R.style.SymbolFont);
		return res;
	}

}

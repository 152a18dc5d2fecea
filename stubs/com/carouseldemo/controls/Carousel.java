/*
 * Stand-in for the third-party 3D carousel widget (no 3D): shows the pictures of its Items
 * attribute in a row that scrolls sideways and frames the selected one.
 */
package com.carouseldemo.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.telnerel.hindirhymes.R;

/**
 * Reads picture IDs from the Items array resource named in the layout attributes, then adapts each
 * into a new padded ImageView whose white background shows only while selected.
 */
public class Carousel extends CarouselAdapter<SpinnerAdapter> {

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Carousel);
		TypedArray items = getResources().obtainTypedArray(a.getResourceId(R.styleable.Carousel_Items, 0));
		a.recycle();
		final int[] pictures = new int[items.length()];
		for (int i = 0; i < pictures.length; i++) {
			pictures[i] = items.getResourceId(i, 0);
		}
		items.recycle();
		setAdapter(new BaseAdapter() {
			public int getCount() {
				return pictures.length;
			}

			public Object getItem(int position) {
				return pictures[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView picture = new ImageView(parent.getContext());
				picture.setImageResource(pictures[position]);
				StateListDrawable frame = new StateListDrawable();
				frame.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.WHITE));
				picture.setBackground(frame);
				picture.setPadding(8, 8, 8, 8);
				return picture;
			}
		});
	}
}

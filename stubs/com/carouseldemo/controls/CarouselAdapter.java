/*
 * Stand-in for the third-party 3D carousel widget's adapter view (no 3D): a Gallery that reports a
 * tapped item to a CarouselAdapter.OnItemClickListener.
 */
package com.carouseldemo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;

public abstract class CarouselAdapter<T extends Adapter> extends Gallery {

	public interface OnItemClickListener {
		void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
	}

	public CarouselAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(CarouselAdapter.this, view, position, id);
			}
		});
	}
}

/*
 * Shows the product picker: the sidebar button opens the slide bar, and each of three images
 * starts BindActivity with "BLT", "BAN" or "MAN", the type codes DeviceViewMgr.loadView maps to
 * belt, band and man views.
 */
package com.teltetec.view;

import android.view.LayoutInflater;
import android.view.View;

import com.teltetec.activity.BindActivity;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.R;

public class ProductSelectView implements View.OnClickListener{
    public View mview ;
    /**
     * Must be called before any click, since onClick takes its context from the inflated view.
     */
    public void create(LayoutInflater inflater){
        mview = inflater.inflate(R.layout.product_select, null);

        mview.findViewById(R.id.sidebar).setOnClickListener(this);
        mview.findViewById(R.id.imageView2).setOnClickListener(this);
        mview.findViewById(R.id.imageView3).setOnClickListener(this);
        mview.findViewById(R.id.imageView4).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sidebar:
                MainActivity.showSlidBar(true);
                break;
            case R.id.imageView2:
                BindActivity.start(mview.getContext(), "BLT", null);
                break;
            case R.id.imageView3:
                BindActivity.start(mview.getContext(), "BAN", null);
                break;
            case R.id.imageView4:
                BindActivity.start(mview.getContext(), "MAN", null);
                break;
            default:
                break;
        }
    }
}

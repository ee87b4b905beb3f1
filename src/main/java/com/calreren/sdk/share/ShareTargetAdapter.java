/*
 * Lists ShareTarget entries in the share dialog using the platform select_dialog_item row, whose
 * text1 view ArrayAdapter fills with each target's toString. getView only adds drawable padding to
 * that view.
 */
package com.calreren.sdk.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calreren.sdk.media.CommonUtils;

final class ShareTargetAdapter extends ArrayAdapter<ShareTarget>
{
    ShareTargetAdapter(AppLifecycle appLifecycle,
                       Context context,
                       int layoutId,
                       int textViewId,
                       ShareTarget[] targets)
    {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, targets);
    }

    @NonNull
    @Override
    public final View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        // Use super class to create the View
        View view = super.getView(position, convertView, parent);
        TextView tv = view.findViewById(android.R.id.text1);
        // The padding comes from CommonUtils.dpToPxInt(10) and separates any compound drawable
        // from the label.
        tv.setCompoundDrawablePadding(CommonUtils.dpToPxInt(10));
        return view;
    }
}

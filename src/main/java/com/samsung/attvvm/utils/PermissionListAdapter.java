/*
 * Adapts a list of permission names into rows showing the label and icon of each permission's
 * permission group, as reported by the PackageManager. Each row comes from the layout resource
 * given to the constructor and is filled in getView.
 */
package com.samsung.attvvm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.attvvm.R;

import java.util.ArrayList;

/**
 * Permission List Adapter
 */
public class PermissionListAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    private final int mResource;
    private Context mContext;

    public PermissionListAdapter(Context context, int resource, ArrayList<String> permissions) {
        super(context, resource, permissions);
        mContext = context;
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated, without a parent, only when the list has none
        // to reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        String permission = getItem(position);
        TextView tv = (TextView) convertView.findViewById(R.id.permission_text);
        ImageView iv = (ImageView) convertView.findViewById(R.id.permission_icon);

        PackageManager pkgManager = mContext.getPackageManager();
        if (pkgManager == null) {
            return null;
        }

        String permissionGroup = null;
        Drawable icon = null;
        // If the permission or its group is not found, the exception is caught and the row gets
        // null text and no icon; a labelRes or icon of 0 likewise leaves that part empty.
        try {
            PermissionInfo pi = pkgManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo pgi = pkgManager.getPermissionGroupInfo(pi.group,
                    PackageManager.GET_META_DATA);

            if (pgi.labelRes != 0) {
                permissionGroup = mContext.getResources().getString(pgi.labelRes);
            }

            if (pgi.icon != 0) {
                icon = pgi.loadIcon(pkgManager);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv.setText(permissionGroup);
        // The row position is stored as a tag on both the text view and the row view.
        tv.setTag(position);
        iv.setImageDrawable(icon);
        convertView.setTag(position);
        return convertView;
    }
}

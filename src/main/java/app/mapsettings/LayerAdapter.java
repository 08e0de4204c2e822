/*
 * Backs the map settings list with LayerItem rows. setData must supply the item list and activity
 * before the list asks for counts or views, because both fields start null. Each row shows its
 * item's title and checked flag, and each row id is its item's key.
 */
package app.mapsettings;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmelia.androidapp.R;

import java.util.ArrayList;

class LayerAdapter extends BaseAdapter {
    ArrayList items = null;
    Activity activity = null;

    public void setData(final ArrayList items,final Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The cast expects every element to be a LayerItem; any other element throws
        // ClassCastException here and in getView.
        final LayerItem layerItem = (LayerItem) items.get(i);
        return layerItem.key;
    }

    @Override
    public View getView(final int pos, View view, final ViewGroup viewGroup) {
        final LayerItem layerItem = (LayerItem) getItem(pos);
        // A recycled row is reused as is; only when none is passed is a new row inflated, without
        // attaching it to the parent.
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = LayoutInflater.from(activity).inflate(R.layout.map_layer_item, null);
        }
        // The background is set on every call because recycled rows carry the previous item's
        // background: toggle and overlay rows get the selector, base rows black.
        if (layerItem.type == MapSettingsDialog.typeToggle || layerItem.type == MapSettingsDialog.typeOverlay) {
            view.setBackgroundResource(R.drawable.item_bg_selector);
        } else {
            view.setBackgroundColor(Color.BLACK);
        }

        final TextView title = (TextView) view.findViewById(R.id.mapLayerTitle);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.mapLayerCheckbox);

        title.setText(layerItem.title);
        checkBox.setChecked(layerItem.checked);

        return view;
    }
}

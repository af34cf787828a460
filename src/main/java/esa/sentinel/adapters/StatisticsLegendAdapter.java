/*
 * Fills a chart legend, with one row per StatisticsLegendModel showing a coloured box and the
 * model's value text. It recycles rows through a holder stored in each row's tag.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import esa.sentinel.R;
import esa.sentinel.ui.models.StatisticsLegendModel;

import java.util.ArrayList;

public class StatisticsLegendAdapter extends ArrayAdapter<StatisticsLegendModel> {
    Context context;

    /**
     * The list is handed straight to ArrayAdapter and not kept here, so entries are read only
     * through getItem.
     */
    public StatisticsLegendAdapter(ArrayList<StatisticsLegendModel> chartLegendContent, Context context) {
        super(context, R.layout.statistics_legend_row, chartLegendContent);
        this.context = context;

    }

    private static class LegendViewHolder {
        TextView colorView;
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatisticsLegendModel dataModel = getItem(position);
        LegendViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new LegendViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.statistics_legend_row, parent, false);
            viewHolder.colorView = (TextView) convertView.findViewById(R.id.colorBox);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.textBox);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (LegendViewHolder) convertView.getTag();
        }
        // Color.parseColor throws IllegalArgumentException if getColor returns a string it cannot
        // parse, such as one without the leading '#'.
        viewHolder.colorView.setBackgroundColor(Color.parseColor(dataModel.getColor()));
        viewHolder.textView.setText(dataModel.getValue());
        return convertView;
    }

}

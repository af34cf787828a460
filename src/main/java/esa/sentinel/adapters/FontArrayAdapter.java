package esa.sentinel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import esa.sentinel.SentinelApplication;

import java.util.List;

/**
 * Applies the regular typeface and 16sp text to both the closed spinner view and its drop-down
 * rows. The row layout resource must have a TextView as its root, or the casts fail.
 */
public class FontArrayAdapter extends ArrayAdapter<String> {

  public FontArrayAdapter(Context context, int resource, List<String> objects) {
    super(context, resource, objects);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
    textView.setTypeface(SentinelApplication.getInstance().getFonts().regularFont);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
    return textView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent){
    TextView textView = (TextView) super.getView(position, convertView, parent);
    textView.setTypeface(SentinelApplication.getInstance().getFonts().regularFont);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
    return textView;
  }
}

/*
 * Collects legend strings in separate lists and turns a label list and a value list into rows of a
 * list view. Callers fill the lists through the add methods, or read and change them through the
 * getters, which hand out the lists themselves. populateLegend pairs labels with values by
 * position, posts that work to the layout's queue, and sets a fresh adapter on the given ListView.
 */
package esa.sentinel.splash;

import android.content.Context;
import android.widget.ListView;
import android.widget.RelativeLayout;

import esa.sentinel.adapters.StatisticsLegendAdapter;
import esa.sentinel.ui.models.StatisticsLegendModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Defines builder able to generate statistics legend
 */
public class StatisticsLegendBuilder {
    
    private StatisticsLegendAdapter adapter;
    
    private final Date startTime = new Date();
    private List<String> labels = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    Context context;
    private List<String> keys = new ArrayList<>();
    private List<String> descriptions = new ArrayList<>();
    /**
     * Reused by every populateLegend run: cleared at the start of each run before the new rows are
     * added.
     */
    private ArrayList<StatisticsLegendModel> legendModels = new ArrayList<>();
    
    public StatisticsLegendBuilder(Context c) {context = c;}
    
    /**
     * Adds the given key
     *
     * @param key key
     */
    public void addKey(String key) {
        keys.add(key);
    }
    
    
    /**
     * Adds the given description
     *
     * @param desc description
     */
    public void addDescription(String desc) {
        descriptions.add(desc);
    }
    
    
    
    /**
     * Adds the given entry's value
     *
     * @param value value
     */
    public void addValue(String value) {
        values.add(value);
    }
    
    /**
     * Adds the given label
     *
     * @param label label
     */
    public void addLabel(String label) {
        labels.add(label);
    }
    
    
    /**
     * Gets keys
     *
     * @return keys
     */
    public List<String> getKeys() {
        
        
        // Returns the live list, so changes made through the returned list show up in the builder;
        // the same holds for the other getters.
        return keys;
        
    }
    
    /**
     * Gets descriptions
     *
     * @return descriptions
     */
    public List<String> getDescriptions() {
        
        
        return descriptions;
        
    }
    
    /**
     * Gets values
     *
     * @return values
     */
    public List<String> getValues(){
        
        
        return values;
        
    }
    
    
    /**
     * Gets labels
     *
     * @return labels
     */
    public List<String> getLabels() {
        return labels;
    }
    
    /**
     * Removes the given label
     */
    public void removeLabel(String label) {
        // List.remove drops only the first equal entry; a label that is not present leaves the
        // list unchanged.
        labels.remove(label);
    }
    
    
    /**
     * Show legend on screen
     */
    public void populateLegend(final List<String> label_list, final List<String> value_list, RelativeLayout rLayout, final ListView listView){
        // Null or empty input on either side does nothing, leaving any previous adapter in place.
        if(label_list != null && !label_list.isEmpty() && value_list != null && !value_list.isEmpty()) {
            
            
            // The lists are read when the posted task runs, not when it is posted, so changes made
            // in between are included.
            rLayout.post(new Runnable() {
                @Override
                public void run() {
                    legendModels.clear();
                    if ((label_list.isEmpty() || label_list != null) && (value_list.isEmpty() || value_list != null)) {
                        // Rows follow label_list: labels ["A","B"] with values ["10","20","30"]
                        // give rows (A,10) and (B,20); value_list needs at least as many entries
                        // as label_list, or get(index) throws IndexOutOfBoundsException.
                        for (int index = 0; index < label_list.size(); index++) {
                            StatisticsLegendModel legendModel = new StatisticsLegendModel(label_list.get(index), value_list.get(index));
                            legendModels.add(legendModel);
                        }
                        
                        adapter = new StatisticsLegendAdapter(legendModels, context);
                        listView.setAdapter(adapter);
                        
                    }
                }
            });
        }
    }
}

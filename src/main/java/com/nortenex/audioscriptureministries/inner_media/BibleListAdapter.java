package com.nortenex.audioscriptureministries.inner_media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortenex.audioscriptureministries.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists names with a checkbox each. The public map holds each name's checked state.
 */
public class BibleListAdapter extends RecyclerView.Adapter<BibleListAdapter.ViewHolder> {
    private ArrayList<String> localDataSet;
    /**
     * Every name in the data set needs an entry here before binding. A missing key gives null, and
     * unboxing it in onBindViewHolder throws NullPointerException.
     */
    public HashMap<String,Boolean>map = new HashMap<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);

            checkBox = view.findViewById(R.id.language_checkbox);
            textView = view.findViewById(R.id.language_name);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    public BibleListAdapter(ArrayList<String> dataSet) {
        localDataSet = dataSet;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.language_row, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.getTextView().setText(localDataSet.get(position));
        if(map.get(localDataSet.get(position))){
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both the row and the checkbox. A checkbox tap has already
                // toggled the box, so only row taps flip it here.
                if(!(view instanceof CheckBox )&& !viewHolder.checkBox.isChecked()){
                    viewHolder.checkBox.setChecked(true);
                } else if(!(view instanceof CheckBox) && viewHolder.checkBox.isChecked()) {
                    viewHolder.checkBox.setChecked(false);
                }
                // Uses getAdapterPosition rather than the bound position, so the stored key
                // follows the row if items moved since binding.
                if(viewHolder.checkBox.isChecked()){
                    map.put((localDataSet.get(viewHolder.getAdapterPosition())),true);
                } else {
                    map.put((localDataSet.get(viewHolder.getAdapterPosition())),false);
                }
            }
        };
        viewHolder.checkBox.setOnClickListener(o);
        viewHolder.itemView.setOnClickListener(o);




    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}

package com.dallero.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.dorsalor.suncoach.R;

import java.util.ArrayList;

/**
 * A set of date buttons in which the one equal to CurrentDate is highlighted. Tapping a button
 * moves the highlight to it.
 */
public class DatesAdapter extends ArrayAdapter<String> {
	
	public String CurrentDate;
	private Button markedButton = null;

    public DatesAdapter(Context context, ArrayList<String> dates, String currentDate) {
       // Resource id 0 is passed because getView inflates its own layout, so the ArrayAdapter's
       // default view is never used.
       super(context, 0, dates);
       this.CurrentDate = currentDate;
    }

    @Override
     public View getView(int position, View convertView, ViewGroup parent) {
		final String date = getItem(position); // Get the data item for this position

        // Always inflate a new view
        View result = LayoutInflater.from(getContext()).inflate(R.layout.date_button, parent, false);

        // Lookup view for data population
        final Button dateBtn = (Button) result.findViewById(R.id.button_date);

		// Populate the data into the template view using the data object
		dateBtn.setText(date);
		
		// Dates are matched as strings, so CurrentDate must use the same format as the list
		// entries. If several entries match, each is marked and markedButton keeps the last one.
		if (date.equals(this.CurrentDate)){
			// mark currently displayed date
			markButton(dateBtn);
			markedButton = dateBtn;
		}

        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CurrentDate = dateBtn.getText().toString();
            	// Only one marked button is tracked. It is null until some date has matched, and
            	// unmarkButton then does nothing.
            	unmarkButton(markedButton);
            	markButton(dateBtn);
            	markedButton = dateBtn;
            }
        });
		// Return the completed view to render on screen
		return result;
	}
	
	private void markButton(Button btn){
		btn.setBackground(getContext().getResources().getDrawable(R.drawable.button_orange));
		btn.setTextColor(getContext().getResources().getColor(R.color.colorDorsalor));
	}
	
	private void unmarkButton(Button btn){
		if (btn != null){
			btn.setBackground(getContext().getResources().getDrawable(R.drawable.button_white));
			btn.setTextColor(Color.parseColor("#ffffff"));
		}
	}
}

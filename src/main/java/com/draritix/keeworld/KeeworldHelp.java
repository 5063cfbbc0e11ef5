/*
 * Hides each help topic's description until it is tapped. On create, each RelativeLayout child of
 * the main list has its "desc"-tagged text saved in a map and replaced by the expand prompt. Each
 * topic's click listener keeps its own expanded flag and switches between the prompt and the saved
 * text.
 */
package com.draritix.keeworld;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;

import java.util.HashMap;

/**
 * Help activity used for saying how to use Keeworld.
 *
 */
public class KeeworldHelp extends Activity {
	
	/**
	 * The real description of each topic, keyed by its view; it lives and goes with this activity.
	 */
	private HashMap<View, CharSequence> descriptions = new HashMap<View, CharSequence>(11);
	/**
	 * Fallback only; onCreate replaces it with the localized string before any view uses it.
	 */
	private String mReplText = "-- Tap to expand --";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mReplText = getString(R.string.help_expand);
		setContentView(R.layout.help_main);
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
        int l = ll.getChildCount();
        for (int i = 0; i < l; i++) {
                View v = ll.getChildAt(i);
                if (v instanceof RelativeLayout) {
                        // Every RelativeLayout child must hold a TextView tagged "desc"; otherwise
                        // tv is null and getText throws.
                        TextView tv = (TextView)v.findViewWithTag("desc");
                        CharSequence txt = tv.getText();
                        descriptions.put(tv, txt);
                        tv.setText(mReplText);
                        v.setOnClickListener(new View.OnClickListener() {
							// Starts false because the prompt was just shown; one flag per topic,
							// so topics expand independently.
							private boolean expanded = false;
							@Override
							public void onClick(View view) {
								TextView tv = (TextView)view.findViewWithTag("desc");
								if (expanded) {
									tv.setText(mReplText);
								} else {
									tv.setText(descriptions.get(tv));
								}
								expanded = !expanded;
							}
                        });
                }
        }
	}
}

/*
 * Shows four radio buttons for flash mode and keeps the "flashmodePref" string preference in step
 * with them. getActionItem reads the stored mode, checks the matching button, then writes the mode
 * back from the group's selection. Each click rewrites the preference and then asks the activity
 * to apply it. The order of the buttons in the layout decides the stored value, because the mode
 * is picked by child index.
 */
package com.dravania.fastburstcamera.controls;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.RecorderActivity;

public class FlashOptionsActionBar implements ActionItem
{
    private RecorderActivity activity;

    public FlashOptionsActionBar(RecorderActivity ra)
    {
        activity=ra;
    }
    /**
     * Maps the checked button's position inside the group to a mode string: 0 is off, 1 is on, 2
     * is whileshooting and 3 is blink. An index outside 0 to 3 matches no case and writes nothing.
     */
    public void onFlashModeRadioButtonSelected(RadioGroup radioGroup)
    {
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        View rb = radioGroup.findViewById(checkedRadioButtonId);
        int index = radioGroup.indexOfChild(rb);

        Log.i("insta", "Selected "+index);

        switch (index)
        {
            case 0:
                preferences.edit().putString("flashmodePref", "off").commit();
                break;
            case 1:
                preferences.edit().putString("flashmodePref", "on").commit();
                break;
            case 2:

                preferences.edit().putString("flashmodePref", "whileshooting").commit();
                break;
            case 3:
                preferences.edit().putString("flashmodePref", "blink").commit();

                break;
        }

    }
    SharedPreferences preferences;

    TextView descText;


    @Override
    public View getActionItem(LayoutInflater layoutInflater)
    {
        // preferences is only set here, so onFlashModeRadioButtonSelected must not run before this
        // method.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String mode = preferences.getString("flashmodePref", "off");

        View v= (layoutInflater.inflate(R.layout.action_flashoptions_item, null));


        final RadioGroup radioGroup = (RadioGroup)v.findViewById(R.id.radiogroup);

        RadioButton offButton = (RadioButton)v.findViewById(R.id.off);
        RadioButton onButton = (RadioButton)v.findViewById(R.id.alwayson);
        RadioButton torchButton = (RadioButton)v.findViewById(R.id.whileshooting);
        RadioButton blinkButton = (RadioButton)v.findViewById(R.id.blinkeachshot);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                onFlashModeRadioButtonSelected(radioGroup);
                activity.updateFlashMode();
            }
        };

        onButton.setOnClickListener(onClickListener);
        offButton.setOnClickListener(onClickListener);
        torchButton.setOnClickListener(onClickListener);
        blinkButton.setOnClickListener(onClickListener);


        // A stored mode that matches none of the four strings leaves every button unchecked.
        if(mode.equals("off"))
            offButton.toggle();
        if(mode.equals("on"))
            onButton.toggle();
        if(mode.equals("whileshooting"))
            torchButton.toggle();
        if(mode.equals("blink"))
            blinkButton.toggle();

        // Rewrites the preference from the checked button. If the stored mode matched no button,
        // nothing is checked and nothing is written.
        onFlashModeRadioButtonSelected(radioGroup);

        return v;
    }

}

/*
 * Shows a dialog for choosing a sub-range of a burst's pictures, with a range seek bar between two
 * preview images. createRangeDialog loads the burst's pictures into the list that updatePictures
 * then indexes. Each change on the bar reloads only the preview whose end moved and forwards the
 * indices to the change listener. OK reports the selected bounds to the result listener, while
 * Cancel reports false with -1 and -1.
 */
package com.dravania.fastburstcamera.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;

import java.util.List;

public class RangeDialogHelper
{
    /**
     * The index of the picture now shown on each side; -1 means none, so the first update loads
     * both sides.
     */
    private long lastLeftIdx=-1;
    private long lastRightIdx=-1;
    private ImageView leftImage;
    private ImageView rightImage;

    private List<Picture> pics;

    /**
     * Indices must lie within pics, so this is only valid after createRangeDialog has filled the
     * list.
     */
    public void updatePictures(long left, long right)
    {
        if(left!=lastLeftIdx)
        {
            Picture leftPicture = pics.get(Util.safeLongToInt(left));
            // A null bitmap leaves the previous image in place but still records the index, so the
            // load is not retried for the same position.
            Bitmap bm = Util.getRotatedBitmap(leftPicture.getPath());
            if(bm!=null)
                leftImage.setImageBitmap(bm);
            lastLeftIdx=left;
        }

        if(right!=lastRightIdx)
        {
            Picture rightPicture= pics.get(Util.safeLongToInt(right));
            Bitmap bm = Util.getRotatedBitmap(rightPicture.getPath());
            if(bm!=null)
                rightImage.setImageBitmap(bm);
            lastRightIdx=right;
        }
    }

    public void createRangeDialog(Context context, long burstId, String title, final RangeDialogChangeListener listener ,
                                  final RangeDialogResultListener resultListener)
    {
        BurstDatabaseHelper bsh = new BurstDatabaseHelper(context);
        final  Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.rangepicker);
        dialog.setTitle(title);
        final RangeSeekBar rangeBar = (RangeSeekBar) dialog.findViewById(R.id.rangeBar);
        leftImage = (ImageView) dialog.findViewById(R.id.leftImg);
        rightImage = (ImageView) dialog.findViewById(R.id.rightImg);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener.onResult(true, rangeBar.getSelectedMinValue(),
                        rangeBar.getSelectedMaxValue());
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener.onResult(false, -1, -1);
                dialog.dismiss();
            }
        });


        final TextView largeTextView = (TextView) dialog.findViewById(R.id.textView1);

        pics = bsh.getPicturesInBurst(burstId);

        // With 12 pictures the bar covers indices 0 to 11.
        rangeBar.setRange(0L, pics.size()-1);

        // The listener is told the full range before the dialog shows, so its label starts out
        // filled.
        listener.onRangeChange(0,pics.size()-1, largeTextView);

        // Changes are reported while the thumbs are dragged, so the previews follow them.
        rangeBar.setNotifyWhileDragging(true);

        // A reused helper loads both previews of the new dialog too.
        lastLeftIdx=-1;
        lastRightIdx=-1;
        updatePictures(0,pics.size()-1);
        rangeBar.setOnRangeSeekBarChangeListener(
                new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
                    @Override public void rangeSeekBarValuesChanged(Long minValue, Long maxValue)
                    {
                        updatePictures(minValue,maxValue);
                        listener.onRangeChange(minValue,maxValue,largeTextView);

                    }
                }
        );


        dialog.show();
    }
}

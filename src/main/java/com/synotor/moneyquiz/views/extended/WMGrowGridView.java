/*
 * A GridView that sets its height to fit all its rows rather than scrolling them. When rowHeight
 * is positive, the first estimate is rows times rowHeight. Once children exist, the estimate is
 * replaced by the lowest bottom in the last visible row, and rowHeight is recalculated from it. If
 * no child is laid out yet, a background task polls until one appears and then requests a new
 * layout, which runs onMeasure again. The measured height is also copied into the layout params.
 */
package com.synotor.moneyquiz.views.extended;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class WMGrowGridView extends GridView {


    /**
     * Zero turns off row-based sizing. Once children exist, onMeasure overwrites this with the
     * measured average row height.
     */
    public int rowHeight = 0;

    public WMGrowGridView(Context context){
        super(context);
    }

    public WMGrowGridView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public WMGrowGridView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public WMGrowGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    WaitForItTask waitForItTask;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // By default the height is limited only by the largest size a measure spec can hold, so
        // the grid takes whatever height its content asks for.
        int measureHeightSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);

        if (rowHeight > 0 && this.getColumnWidth() > 0 && this.getNumColumns() > 0 && this.getAdapter() != null && this.getAdapter().getCount() > 0) {

            // Example: 7 items in 3 columns gives ceil(7 / 3) = 3 rows, so a rowHeight of 120
            // gives a first estimate of 360.
            int numRows = (int) Math.ceil((double) this.getAdapter().getCount() / (double) this.getNumColumns());
            int height = rowHeight * numRows;

            Log.e("Grid", "RowHeight: " + rowHeight);
            Log.e("Grid", "NumColumn: " + this.getNumColumns());
            Log.e("Grid", "NumItems: " + this.getAdapter().getCount());
            Log.e("Grid", "Height: " + height);

            if (this.getChildAt(0) != null) {
                int maxheight = 0;
                // Walks back over at most numColumns children, which is the last visible row; with
                // 8 children and 3 columns it checks indexes 7, 6 and 5.
                for (int i = this.getChildCount() - 1; i >= 0 && i > this.getChildCount() - 1 - this.getNumColumns(); --i) {
                    if (this.getChildAt(i).getBottom() > maxheight) {
                        maxheight = this.getChildAt(i).getBottom();
                    }
                }
                height = maxheight;

                // Integer division, so a bottom of 370 over 3 rows gives a rowHeight of 123.
                rowHeight = maxheight / numRows;

                Log.e("Grid", "Height2: " + height);
            } else {
                // The null check keeps only one polling task at a time; onPostExecute clears the
                // field.
                if (waitForItTask == null) {
                    waitForItTask = new WaitForItTask();
                    waitForItTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            measureHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, measureHeightSpec);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // The view must already have layout params at this point.
        params.height = getMeasuredHeight();
    }

    private class WaitForItTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            synchronized (this) {
                while (WMGrowGridView.this.getChildAt(0) == null) {
                    try {
                        // wait(100) releases the task's own monitor and times out after 100 ms, so
                        // the first child is checked about ten times a second.
                        this.wait(100);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            WMGrowGridView.this.waitForItTask = null;
            // onPostExecute runs on the main thread, so this layout request re-enters onMeasure
            // once children exist.
            WMGrowGridView.this.requestLayout();
        }


    }
}

/*
 * Shows one category statistic as a square list row: name, percentage text, description, category
 * image and a two-slice ring chart. initViews must run after inflation to find the child views.
 * setStat then fills the texts and image, configures the chart and feeds it the correct fraction
 * and its remainder. Each call to setStat starts a fresh animation.
 */
package com.synotor.moneyquiz.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.interfaces.ListItem;
import com.synotor.moneyquiz.objects.Stat;

import java.util.ArrayList;

public class StatListItem extends LinearLayout implements ListItem {

  TextView _categoryName;
  TextView _correctQuestionsPercentageTextView;
  TextView _totalQuestionsAnsweredTextView;
  ImageView _categoryImageView;
  PieChart _categoryQuestionsChart;

  Stat _stat;

  public StatListItem(Context context) {
    this(context, null);
  }

  public StatListItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StatListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @SuppressLint("NewApi")
  public StatListItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  public void initViews() {
    _categoryName = (TextView) findViewById(R.id.categoryName);
    _correctQuestionsPercentageTextView = (TextView) findViewById(R.id.correctQuestionsPercentageTextView);
    _totalQuestionsAnsweredTextView = (TextView) findViewById(R.id.totalQuestionsAnsweredTextView);
    _categoryImageView = (ImageView) findViewById(R.id.categoryImageView);
    _categoryQuestionsChart = (PieChart) findViewById(R.id.categoryQuestionsChart);
  }

  // Width is used for both dimensions, keeping the item square
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  public void setStat(Stat stat) {
    this._stat = stat;

    _categoryName.setText(_stat.getName());
    _correctQuestionsPercentageTextView.setText(_stat.getPercentage());
    _totalQuestionsAnsweredTextView.setText(_stat.getDescription());
    _categoryImageView.setImageResource(_stat.getCategoryImage());

    // The chart is drawn as a ring with no center text, slice labels or legend.
    _categoryQuestionsChart.setDrawCenterText(false);
    _categoryQuestionsChart.setDrawHoleEnabled(true);
    _categoryQuestionsChart.setHoleColor(Color.TRANSPARENT);
    _categoryQuestionsChart.setDrawSliceText(false);

    Legend legend = _categoryQuestionsChart.getLegend();
    legend.setEnabled(false);

    _categoryQuestionsChart.setDescription(null);
    _categoryQuestionsChart.setTransparentCircleColor(Color.WHITE);
    // Hole and translucent circle radii are percentages of the chart radius, so 70 and 73 leave a
    // thin white band just outside the hole.
    _categoryQuestionsChart.setHoleRadius(70f);
    _categoryQuestionsChart.setTransparentCircleRadius(73f);
    // A rotation of -90 degrees makes the first slice start at the top.
    _categoryQuestionsChart.setRotationAngle(-90);

    // With rotation and touch turned off, the chart does not react to gestures.
    _categoryQuestionsChart.setRotationEnabled(false);
    _categoryQuestionsChart.setTouchEnabled(false);

    // Populate the chart
    ArrayList<PieEntry> entries = new ArrayList<>();

    // The second slice is the remainder of 1, so getPercentageFloat is read as a fraction. For
    // 0.75 the slices are 0.75 and 0.25, drawn in mainBlue and lightGray in that order.
    entries.add(new PieEntry(_stat.getPercentageFloat()));
    entries.add(new PieEntry(1.0f - _stat.getPercentageFloat()));

    PieDataSet dataSet = new PieDataSet(entries, _stat.getName());
    dataSet.setSliceSpace(0f);
    dataSet.setColors(new int[]{getContext().getResources().getColor(R.color.mainBlue), getContext().getResources().getColor(R.color.lightGray)});
    // Values are hidden on both the data set and the data, so no numbers are drawn on the slices.
    dataSet.setDrawValues(false);

    PieData data = new PieData(dataSet);
    data.setDrawValues(false);

    _categoryQuestionsChart.setData(data);

    _categoryQuestionsChart.invalidate();
    // Each setStat restarts a 1.5 second vertical ease-in-out animation of the new data.
    _categoryQuestionsChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
  }

  public Stat getStat() {
    return _stat;
  }
}

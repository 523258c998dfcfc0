/*
 * Lays out visible children in a grid of equal cells, two per row, each rowHeight tall, while GONE
 * children take no space. onMeasure sizes each child exactly and makes the view as tall as its
 * rows plus one pixel per gap between rows. onLayout places the children left to right with
 * one-pixel gaps, and draw paints a grey centre line and row separators over them.
 */
package com.teltetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.teltetec.aswear.R;

import org.xclcharts.common.DensityUtil;

/**
 * 自定义宫格布局，分两列
 */
public class BoxLayout extends ViewGroup {

	private int column = 2;			// 列数
	/**
	 * The 180 default is overwritten with 80dp in pixels by the constructor.
	 */
	private int rowHeight =	180;	// 行高

	
	public BoxLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rowHeight = DensityUtil.dip2px(context, 80);
	}
	
	public BoxLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	/**
	 * 摆放组件
	 * @param changed 是否通过OnMeasure发生了修改,若有变化，则onLayout为组件指定显示位置.
	 * 
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int parentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		
		// 子组件宽度
		int childWidth = parentWidth / column - (column - 1);
		int byIndex = 0;		// 可见组件索引
		for (int i=0; i<getChildCount(); ++i) {
			View childView = getChildAt(i);
			// 如果是不可见组件，则不占空间，不显示
			if (childView.getVisibility() == View.GONE) {
				continue;
			}
			/**换行**/
			if (byIndex > 0 && byIndex % column == 0) {
				childTop += rowHeight + (1);
				childLeft = getPaddingLeft();
			}
			
			childView.layout(childLeft, childTop, childLeft + childWidth, childTop + rowHeight);
			childLeft = childLeft + childWidth + (1);
			byIndex++;
		}
		
	}

	
	/**
	 * 测量组件大小
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores heightMeasureSpec: 3 visible children make 2 rows, giving 2*rowHeight + padding
		// + 1 gap pixel.
		int parentHeight = rowHeight * this.getRowCount() + getPaddingTop() + getPaddingBottom() + (getRowCount() - 1);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		
		int childWidth = parentWidth / column - (column - 1);
		int childHeight = rowHeight;
		
		for (int i=0; i<getChildCount(); ++i) {
			View childView = getChildAt(i);
			// 如果是不可见组件，则取消测量
			if (childView.getVisibility() == View.GONE) 
				continue;
			childView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), parentHeight);
	}
	
	
	@Override 
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setColor(getResources().getColor(R.color.gray));
		// 画中心线
		canvas.drawLine(getMeasuredWidth()/2 - 1, getPaddingTop(), getMeasuredWidth()/2 - 1, getMeasuredHeight()-getPaddingBottom(), paint);
		// 画行分隔线
		int pos = getPaddingTop();
		// One line per boundary between rows, at each multiple of rowHeight below the top padding.
		for (int i=1; i<getRowCount(); ++i) {
			pos += rowHeight;
			canvas.drawLine(getPaddingLeft(), pos, getMeasuredWidth() - getPaddingRight(), pos, paint);
		}
		
	}
	
	/**
	 * 设置行高
	 */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		// requestLayout reruns measuring and layout, so every row takes the new height.
		requestLayout();
	}
	
	/**
	 * 行数
	 * @return
	 */
	public int getRowCount() {
		// 先获得可见控件的实际数量
		int count = 0;
		for (int i=0; i<getChildCount(); ++i) {
			if (getChildAt(i).getVisibility() == View.GONE) continue;
			count++;
		}
		// Rounds up: 5 visible children give 5/2 + 1 = 3 rows, 4 give 2, and none give 0.
		return count / column + (count % column == 0 ? 0 : 1);
	}

}

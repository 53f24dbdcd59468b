/*
 * Draws a vertical slider of nine stops on a line, with a cursor bitmap and a percent label, and
 * lets the user drag the cursor and snap it to the nearest stop. Two values move together:
 * m_SensitivityYPos, the cursor centre in pixels, and m_Sensitivity, the stop from 4 at the top to
 * -4 at the bottom. adjust snaps a position and sets the stop in the same step. Geometry is
 * computed in onSizeChanged, so a stop set before layout is only stored. Each draw rebuilds the
 * cursor hit rectangle that onTouchEvent tests on a press.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorsalor.suncoach.R;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class DorsalorSliderView extends View 
{
	private Bitmap m_Bitmap;
	private Paint m_Paint;
	
	private int m_IndicatorSize;
	private int m_RadiusCircle;
	private int m_RadiusCircleLarge;
	/**
	 * Maps circle index to stop from top to bottom. Index i holds 4 - i, so index 0 is 4 and index
	 * 8 is -4.
	 */
	private int[] m_SensitivityList;
	private int m_Sensitivity = 0;
	private RectF m_RectIndicator;
	/**
	 * True while a drag that began on the cursor is in progress. It enlarges the drawn cursor and
	 * lets move events reposition it.
	 */
	private boolean m_IndicatorHit = false;
    private float m_SensitivityYPos = 0.0f;
    
    private Paint m_PaintLine;
	private Paint m_PaintCircle;
	private Paint m_PaintIndicator;
    private float m_Density;
	private float m_Gap;
	private int m_Height;
	private int m_Width;
	private int m_HalfWidth;
	private int m_HalfHeight;
	private int m_LineLength;
	private float m_OffsetY;

	public DorsalorSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
	}
	
	public DorsalorSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
	}
	
	public DorsalorSliderView(Context context) {
        super(context);
        init(context);
	}
	
	/**
	 * Takes a stop value from -4 to 4, not a height. The cursor position is derived from this
	 * value in onSizeChanged, and here once the view has been laid out.
	 */
	public void setIndicator(int height) {
    	m_Sensitivity = height;
    	if(m_Height > 0) {
    		// Stop 4 sits on the first circle and -4 on the ninth. For example, with offset 25 and
    		// gap 25, stop 1 gives 25 + 25 * 3 = 100, which adjust keeps at 100 and maps back to
    		// 1.
    		m_SensitivityYPos = adjust(m_OffsetY + m_Gap * (4 - height));
    	}
    	invalidate();
	}
    
	private void init(Context context)
	{
		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
		m_SensitivityList = new int[9];
		m_SensitivityList[0] = 4;
		m_SensitivityList[1] = 3;
		m_SensitivityList[2] = 2;
		m_SensitivityList[3] = 1;
		m_SensitivityList[4] = 0;
		m_SensitivityList[5] = -1;
		m_SensitivityList[6] = -2;
		m_SensitivityList[7] = -3;
		m_SensitivityList[8] = -4;
		
		// Get density for any differences in screen
        m_Density = context.getResources().getDisplayMetrics().density;
        
        // Half the cursor's side in pixels; the bitmap is drawn at twice this size.
        m_IndicatorSize = (int)(15 * m_Density); //Indicator
        m_RadiusCircle = (int)(8 * m_Density);
        m_RadiusCircleLarge = (int)(12 * m_Density);
        
        m_PaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintLine.setStrokeWidth(2 * m_Density);
        m_PaintLine.setStyle(Paint.Style.FILL);
        m_PaintLine.setColor(Color.parseColor("#999999"));
        
        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        
        m_PaintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintCircle.setStyle(Paint.Style.FILL);
        m_PaintCircle.setColor(Color.parseColor("#cccccc"));
        
        m_PaintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintIndicator.setStyle(Paint.Style.FILL);
        m_PaintIndicator.setColor(ContextCompat.getColor(context, R.color.colorDorsalor));
        m_PaintIndicator.setTextSize(40);
        
		setIndicator(0);
	}
	
	protected void onMeasure(int p_WidthMeasureSpec, int p_HeightMeasureSpec)
	{
		setMeasuredDimension(p_WidthMeasureSpec, p_HeightMeasureSpec);
	}
	
	protected void onSizeChanged(int p_Width, int p_Height, int p_OldWidth, int p_OldHeight) 
	{
	    super.onSizeChanged(p_Width, p_Height, p_OldWidth, p_OldHeight);
	    
		m_Width = p_Width;
		m_Height = p_Height;
		m_HalfWidth = m_Width / 2;
		m_HalfHeight = m_Height / 2;
		
		// Leaves 25dp above the first circle and below the last one. The nine circles split the
		// remaining length into eight equal gaps.
		m_OffsetY = m_Density * 25;
		
		m_LineLength = m_Height - (int)(m_OffsetY * 2);
		m_Gap = m_LineLength / 8.0f;
		
		// A rough start position is derived from the stop and then snapped by adjust. At density 1
		// and height 250, the offset is 25, the gap 25 and the half height 125. Stop 0 gives 125 -
		// 7 = 118, between circles at 100 and 125. 125 is nearer, so the cursor lands on the
		// middle circle with stop 0.
		if(m_Sensitivity == 0) {
			m_SensitivityYPos = m_HalfHeight - m_IndicatorSize / 2;
		} else if(m_Sensitivity < 0) {
			m_SensitivityYPos = m_HalfHeight + (((m_Sensitivity * -1) * m_Gap) - m_RadiusCircle / 2);
		} else if(m_Sensitivity > 0) {
			m_SensitivityYPos = m_HalfHeight - ((m_Sensitivity * m_Gap) + m_RadiusCircle / 2);
		}
		
		m_SensitivityYPos = adjust(m_SensitivityYPos);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    super.onDraw(canvas);
                
        //Draw Line
        canvas.drawLine(m_HalfWidth, (int)m_OffsetY, m_HalfWidth, m_LineLength + m_OffsetY, m_PaintLine);
        
        //Draw Circles
        for(float y = 0; y < 9; ++y) {
        	// Circles 0, 4 and 8, the top, middle and bottom ones, get the larger radius.
        	if(y % 4 == 0) {
        		canvas.drawCircle(m_HalfWidth, m_OffsetY + m_Gap * y, m_RadiusCircleLarge, m_PaintCircle);
        	} else {
        		canvas.drawCircle(m_HalfWidth, m_OffsetY + m_Gap * y, m_RadiusCircle, m_PaintCircle);
        	}
        }
        
        drawIndicator(canvas);
	}
	
    private void drawBitmap(Canvas p_Canvas, Bitmap p_Bitmap, float x, float y, float width, float height) 
    {
        Rect l_SrcRect = new Rect(0, 0, p_Bitmap.getWidth(), p_Bitmap.getHeight());
        RectF l_DstRect = new RectF(x, y, x + width, y + height);
    	
    	p_Canvas.drawBitmap(p_Bitmap, l_SrcRect, l_DstRect, m_Paint);
    }
	
	private void drawIndicator(Canvas canvas) 
	{
		// Touch area always includes a margin around the indicator
		float l_TouchMargin = 4 * m_Density;
		float sensitivityTouchPlus = 0;
		
		// While dragging, the cursor is drawn 4dp larger on every side, still centred on the same
		// point.
		if(m_IndicatorHit) {
			sensitivityTouchPlus = 4 * m_Density;
		}
		
		float l_DiameterWithPlus = (m_IndicatorSize + sensitivityTouchPlus) * 2;
		float l_OffsetWithPlus = (m_IndicatorSize + sensitivityTouchPlus);
		drawBitmap(canvas, m_Bitmap, m_HalfWidth - m_IndicatorSize - sensitivityTouchPlus, m_SensitivityYPos - l_OffsetWithPlus, l_DiameterWithPlus, l_DiameterWithPlus);
		// The snapped position is discarded here. The call still sets m_Sensitivity to the stop
		// nearest the cursor, so the label drawn below follows the nearest stop during a drag.
		adjust(m_SensitivityYPos);
	
		// Print value
		String value = "";
		
		if(m_Sensitivity == 0) {
			value = " 0 %";
		} else if(m_Sensitivity > 0) {
			value = "+" + Utils.getSensitivity(getContext(), m_Sensitivity) + " %";
		} else if(m_Sensitivity < 0) {
			value = Utils.getSensitivity(getContext(), m_Sensitivity) + " %";
		}
			
		// The label sits 20dp right of the line, with its baseline 18 pixels below the cursor
		// centre.
		canvas.drawText(value, m_HalfWidth + (m_Density * 20), m_SensitivityYPos + 18, m_PaintIndicator);
		// The hit rectangle is the undragged cursor square plus a 4dp margin. onTouchEvent reads
		// it, so it exists only after the first draw.
		m_RectIndicator = new RectF(m_HalfWidth - m_IndicatorSize - l_TouchMargin, m_SensitivityYPos - m_IndicatorSize - l_TouchMargin, m_HalfWidth + m_IndicatorSize + l_TouchMargin, m_SensitivityYPos + m_IndicatorSize + l_TouchMargin);
	}

    public boolean onTouchEvent(MotionEvent event) 
    {
        super.onTouchEvent(event);
    
        int action = event.getAction();
        
        // If user lifted finger make sure to reposition indicator
        if(action == MotionEvent.ACTION_DOWN) {
        	// A press starts a drag only when it lands inside the rectangle from the last draw.
        	// Presses elsewhere leave the cursor where it is.
        	if(m_RectIndicator.contains(event.getX(), event.getY())) {
        		m_IndicatorHit = true;
        		Utils.log("HIT RECT!");
        	}
        } else if(action == MotionEvent.ACTION_UP) {
        	
        	m_IndicatorHit = false;
        	
			m_SensitivityYPos = adjust(m_SensitivityYPos);
        	
        } else if(action == MotionEvent.ACTION_MOVE && m_IndicatorHit) {
        	
        	// Beyond the top or bottom limit, the cursor is parked at that limit and snapped.
        	// Within the range it follows the finger unsnapped until release.
        	if(event.getY() < (int)(20 * m_Density)) {
        		m_SensitivityYPos = (int)(20 * m_Density) + m_IndicatorSize;
				m_SensitivityYPos = adjust(m_SensitivityYPos);
        	} else if(event.getY() > ((int)(20 * m_Density)) + m_Gap * 8) {
				m_SensitivityYPos = ((int)(20 * m_Density)) + m_Gap * 8;
				m_SensitivityYPos = adjust(m_SensitivityYPos);
			} else {
				m_SensitivityYPos = event.getY();
			}
        }
    
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view, so move and up events
        // arrive after the press.
        return true;
    }
    
	// adjust vertical Y position when user lift up fingers to a specific Y position
	private float adjust(float y) 
	{
		ArrayList<Integer> l_CircleYPos = new ArrayList<Integer>();
		
		for(float pos = 0; pos < 9; ++pos) {
			l_CircleYPos.add((int)(m_OffsetY + m_Gap * pos));
		}
		
        // Count the circles lying at or above the given position
    	int b_First = 0;
        
        for(Integer l_Cur : l_CircleYPos) {       	
        	if(l_Cur > y) {
        		break;
        	}
        	
        	++b_First;
        }
        
        // Circle just above the position (or the first one)
        int b = 0;
        int bS = 0;
        
        // When no circle lies at or above y, the first circle serves as both neighbours.
        if(b_First > 0) {
        	b = l_CircleYPos.get(b_First - 1);
        	bS = m_SensitivityList[b_First - 1];
        } else {
        	b = l_CircleYPos.get(0);
        	bS = m_SensitivityList[0];
        }
        
        // Circle just below the position, clamped to the last one
        int c = 0;
        int cS = 0;
        
        // Past the last circle, both neighbours become the last circle.
        if(b_First == l_CircleYPos.size()) {
        	b_First = l_CircleYPos.size() - 1;
        }
        
        c = l_CircleYPos.get(b_First);
        cS = m_SensitivityList[b_First];
        
		int l_FirstDiff = (int)y - b;
		int l_LastDiff = c - (int)y;
		
		Utils.log("FIRST " + l_FirstDiff + " LAST " + l_LastDiff + " INDICATOR " + y);
		
        // Ties go to the lower circle. For example, with circles at 100 and 125, y = 110 gives
        // distances 10 and 15, so y snaps to 100 and the stop becomes 1.
        if(l_FirstDiff < l_LastDiff) {
        	m_Sensitivity = bS;
        	y = b;
        } else {
        	m_Sensitivity = cS;
        	y = c;
        }
        
        return y;
	}
	
	/**
	 * Returns the stop last set by setIndicator or by a snap, in the range -4 to 4.
	 */
	public int getSensitivity() {
		return m_Sensitivity;
	}
}

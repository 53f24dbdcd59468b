/*
 * Draws a bar chart of twelve hourly UV readings centred on the day's clear-sky peak, taken from
 * the UVDataInfo given to setUVData. Each bar is labelled with its local hour, and the bar for the
 * current device hour is tinted. A forecast icon above each bar is chosen by the ratio of
 * cloud-corrected to clear-sky UV. A UV axis and two polylines, one clear-sky and one
 * cloud-corrected, are drawn over the bars. All geometry comes from the size recorded in
 * onSizeChanged, and paints and icons are built once in init.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.utils.Utils;

import java.util.Calendar;

public class DorsalorGraph extends View {

    private float m_Density;

    private Paint m_PaintBitmap;

    /**
     * Five icons, one for each ratio band in getForecastBitmap.
     */
    private Bitmap m_BitmapForecast1;
    private Bitmap m_BitmapForecast2;
    private Bitmap m_BitmapForecast3;
    private Bitmap m_BitmapForecast4;
    private Bitmap m_BitmapForecast5;

    private Paint m_PaintBlack;
    private Paint m_PaintBlackSmall;
    private Paint m_PaintGlass;
    private Paint m_PaintGlassLight;

    private Paint m_PaintLineClear;
    private Paint m_PaintLineCloud;

    /**
     * Nothing is drawn until this is set, and setUVData does not request a redraw itself.
     */
    private UVDataInfo m_Info;

    private double m_Width = 0;
    private double m_Height = 0;

    public DorsalorGraph(Context context) {
        super(context);
        init(context);
    }

    public DorsalorGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DorsalorGraph(Context context, AttributeSet attrs, int styleDef) {
        super(context, attrs, styleDef);
        init(context);
    }

    public void setUVData(final UVDataInfo info) {
        m_Info = info;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        m_Width = w;
        m_Height = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Scales the whole bitmap into the width-by-height box whose top-left corner is (x, y).
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height) {
        Rect srcRectangle = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dstRectangle = new RectF(x, y, width + x, height + y);
        canvas.drawBitmap(bitmap, srcRectangle, dstRectangle, m_PaintBitmap);
    }

    private void init(Context context) {
        m_Density = context.getResources().getDisplayMetrics().density;

        m_PaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Turns off bilinear filtering, so scaled icons are sampled by nearest pixel.
        m_PaintBitmap.setFilterBitmap(false);

        m_BitmapForecast1 = BitmapFactory.decodeResource(getResources(), R.drawable.forecast_1);
        m_BitmapForecast2 = BitmapFactory.decodeResource(getResources(), R.drawable.forecast_2);
        m_BitmapForecast3 = BitmapFactory.decodeResource(getResources(), R.drawable.forecast_3);
        m_BitmapForecast4 = BitmapFactory.decodeResource(getResources(), R.drawable.forecast_4);
        m_BitmapForecast5 = BitmapFactory.decodeResource(getResources(), R.drawable.forecast_5);


        m_PaintBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintBlack.setColor(getResources().getColor(R.color.colorUVGraphText));
        m_PaintBlack.setTypeface(Utils.getTypefaceRegular(context));
        m_PaintBlack.setTextSize(12 * m_Density);

        m_PaintBlackSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintBlackSmall.setColor(getResources().getColor(R.color.colorUVGraphText));
        m_PaintBlackSmall.setTypeface(Utils.getTypefaceRegular(context));
        m_PaintBlackSmall.setTextSize(8 * m_Density);

        m_PaintLineClear = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintLineClear.setColor(getResources().getColor(R.color.colorUVGraphClearSky));
        m_PaintLineClear.setStrokeWidth(3);

        m_PaintLineCloud = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintLineCloud.setColor(getResources().getColor(R.color.colorUVGraphClouded));
        m_PaintLineCloud.setStrokeWidth(3);

        m_PaintGlass = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintGlass.setColor(getResources().getColor(R.color.colorUVGraphBar));

        m_PaintGlassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintGlassLight.setColor(getResources().getColor(R.color.colorUVGraphBarCurrent));
    }

    /**
     * Maps value/max to one of five icons: up to 0.5 gives the first, then bands ending at 0.7,
     * 0.8, 0.9 and 1.0. A max of zero or less gives ratio 0 and the first icon. Example: 3 of 4
     * gives 0.75, the third icon.
     */
    private Bitmap getForecastBitmap(double value, double max) {
        double ratio = 0;
        if (max > 0) {
            ratio = value / max;
        }

        if (ratio >= 0 && ratio <= 0.5) {
            return m_BitmapForecast1;
        } else if (ratio > 0.5 && ratio <= 0.7) {
            return m_BitmapForecast2;
        } else if (ratio > 0.7 && ratio <= 0.8) {
            return m_BitmapForecast3;
        } else if (ratio > 0.8 && ratio <= 0.9) {
            return m_BitmapForecast4;
        } else if (ratio > 0.9 && ratio <= 1.0) {
            return m_BitmapForecast5;
        }

        // Negative ratios, and ratios above 1 where value exceeds max, fall through to null, and
        // the caller then skips drawing.
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (m_Info != null) {
            int padLeft = (int) (10 * m_Density);
            int padUnderHours = (int) (30 * m_Density);

            // Gap between neighbouring bars.
            int hourStick = (int) (2 * m_Density);

            int padRight = (int) (10 * m_Density);
            // Example at width 1080 and density 3: padUnderHours 90, padRight 30, hourStick 6, so
            // (1080 - 90 - 30 - 6*12) / 12 = 74 px per bar.
            int glassWidth = (int) (((m_Width - (float)padUnderHours - (float)padRight - ((float) hourStick * 12)) / 12.0));
            int padBottom = (int) (55 * m_Density);

            // Example: a height of 900 at density 3 leaves 900 - 165 = 735 px of bar height.
            int glassHeight = (int) (m_Height - padBottom);

            // top and bottom of the hour bars
            float glassTop = glassWidth - 4 * m_Density;
            // glassTop equals the side of the icons drawn at y = 0 below, so bars start right
            // under the icon row. With the numbers above, glassTop is 74 - 12 = 62 and glassBottom
            // is 735 + 62 = 797.
            float glassBottom = glassHeight + glassTop;

            double max = 0;
            int maxIndex = 0;

            for (int i = 0; i < m_Info.Data.size(); i++) {
                UVData data = m_Info.Data.get(i);

                // Using >= lets the last of several equal maxima win.
                if (data.UvClearSky >= max) {
                    max = data.UvClearSky;
                    maxIndex = i;
                }
            }

            // Shifts the window so the peak is the sixth of twelve bars. The bars read entries
            // peak-5 to peak+6 and the lines read peak-6 to peak+7. Data therefore needs the peak
            // at index 6 or later and at least seven entries after it, or get throws.
            maxIndex -= 5;

            // Device clock hour in 0-23, compared with each bar's local hour to pick the highlight
            // paint.
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            float hourWidth = padUnderHours;

            getForecastBitmap(1.0, 1.0);

            for (int i = maxIndex; i < maxIndex + 12; i++) {

                UVData data = m_Info.Data.get(i);

                int hour = data.getLocalTimeHour();

                float hourlen = m_PaintBlack.measureText("" + hour);
                // Centres the hour label under its bar, with its baseline 12 dp below glassBottom.
                canvas.drawText("" + hour, hourWidth + (glassWidth / 2.0f) - (hourlen / 2.0f), glassBottom + 12 * m_Density, m_PaintBlack);

                if (currentHour == hour) {
                    canvas.drawRect (hourWidth, glassTop, hourWidth + glassWidth, glassBottom, m_PaintGlassLight);
                } else {
                    canvas.drawRect (hourWidth, glassTop, hourWidth + glassWidth, glassBottom, m_PaintGlass);
                }

                if (m_Info != null) {
                    // Every entry whose getDmiTimeHour equals this bar's local hour draws its icon
                    // in the top row, inset 2 dp. Several matches overdraw the same square.
                    for (UVData d : m_Info.Data) {
                        if (d.getDmiTimeHour() == hour) {

                            Bitmap bitmap = getForecastBitmap(d.UvCloudCorrected, d.UvClearSky);
                            if (bitmap != null) {
                                drawBitmap(canvas, bitmap, hourWidth + 2 * m_Density, 0, glassWidth - 4 * m_Density, glassWidth - 4 * m_Density);
                            }
                        }
                    }
                }

                // Advances one bar pitch. After the loop, hourWidth lies one gap past the last
                // bar, which is where the Hr label goes.
                hourWidth += glassWidth + hourStick;
            }

            // HOUR
            canvas.drawText("Hr", hourWidth, glassBottom + 12 * m_Density, m_PaintBlackSmall);

            // The axis defaults to 11 steps labelled 0 to 10. Any value above 10 switches it to 17
            // steps, 0 to 16, labelling only even values. yHeight is pixels per UV unit, for
            // example 735 / 11 ≈ 66.8.
            double yMax = 11;
            float yHeight = glassHeight / 11.0f;
            boolean oddOfEven = false;

            for (UVData data : m_Info.Data) {
                if (data.UvClearSky > 10 || data.UvCloudCorrected > 10) {
                    yMax = 17;
                    yHeight = glassHeight / 17.0f;
                    oddOfEven = true;
                    break;
                }
            }

            int val = 0;
            float yPosition = glassBottom;
            // Labels climb from glassBottom by yHeight each step. After yMax steps, yPosition has
            // risen by glassHeight and sits at glassTop.
            for (int i = 0; i < yMax; i++) {
                if (oddOfEven) {
                    if (i % 2 == 0) {
                        canvas.drawText("" + val, padLeft, yPosition, m_PaintBlack);
                    }
                } else {
                    canvas.drawText("" + val, padLeft, yPosition, m_PaintBlack);
                }
                val++;
                yPosition -= yHeight;
            }

            canvas.drawText("UV", padLeft, yPosition - 5 * m_Density, m_PaintBlackSmall);


            float lastX = 0;
            float lastY = 0;

            float lastXClouded = 0;
            float lastYClouded = 0;

            // Fourteen points, from one entry before the first bar to one after the last. Each is
            // plotted at glassBottom minus its UV times yHeight.
            int startIndex = maxIndex - 1;
            for (int i = startIndex; i < startIndex + 14; i++) {
                UVData data = m_Info.Data.get(i);

                // Zero coordinates mean no point has been placed yet. The first point sets lastX
                // to padUnderHours, so this branch runs once.
                if (lastX == 0 && lastY == 0) {
                    // Later points start at the first entry's minute offset inside a bar. With 30
                    // minutes and glassWidth 74, that is 90 + 30 * 74 / 60 = 127.
                    hourWidth = (int) (padUnderHours + (data.getLocalTimeMinutes() * (glassWidth / 60.0f)) );

                    // The first point itself is pinned to the left edge of the bars.
                    lastX = padUnderHours;
                    lastY = glassBottom - ((float)data.UvClearSky * yHeight);

                    lastXClouded = padUnderHours;
                    lastYClouded = glassBottom - ((float)data.UvCloudCorrected * yHeight);

                } else {

                    // Right edge of the last bar; with the numbers above, 90 + 74*12 + 6*11 = 1044.
                    double xPosition = padUnderHours + glassWidth * 12 + hourStick * 11;
                    // never draw past the right edge of the last bar
                    xPosition = hourWidth > xPosition ? xPosition : hourWidth;

                    float newYPosition = glassBottom - ((float)data.UvClearSky * yHeight);

                    canvas.drawLine(lastX, lastY, (float) xPosition, newYPosition, m_PaintLineClear);

                    lastX = (float) xPosition;
                    lastY = newYPosition;


                    float newYPositionClouded = glassBottom - ((float)data.UvCloudCorrected * yHeight);
                    canvas.drawLine(lastXClouded, lastYClouded, (float) xPosition, newYPositionClouded, m_PaintLineCloud);

                    lastXClouded = (float) xPosition;
                    lastYClouded = newYPositionClouded;

                    // The next point is one bar pitch to the right: 127, 207, 287 and so on. The
                    // last would fall at 1087 and is clamped to 1044.
                    hourWidth = (float) (xPosition + (glassWidth + hourStick));
                }
            }

        }
    }

}

/*
 * Plots a scrolling line chart of recent sensor readings over axes that are drawn once and cached.
 * Each reading is appended to listPointF, which keeps at most maxValueAxisX values and drops the
 * oldest once full, then a redraw is requested. The first onDraw paints the frame, axes,
 * arrowheads, grid and labels into the cache; that same pass computes the origin, the plot
 * rectangle and the pixels per unit on each axis. Every onDraw copies the cache and draws the
 * polyline through an offscreen bitmap the size of the plot rectangle, so the line relies on
 * values only the axes pass sets.
 */
package ua.dp.bitmaster.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import detector.bitmaster.dp.ua.metaldetector2.DataSensorProvider;
import detector.bitmaster.dp.ua.metaldetector2.R;

import java.util.LinkedList;

public class GraphicsView extends View implements DataSensorProvider.Observer {

    /**
     * Plot area in view pixels; null until the first onDraw builds the cache.
     */
    private RectF rectFAxisXY;

    /**
     * Data origin in view pixels: the left end of the x axis, at the top edge of its stroke.
     */
    private PointF pointCenter;
    /**
     * Axes image at the measured size, built on the first onDraw and reused by every later one.
     */
    private Bitmap cache;

    private String textAxisX;

    private String textAxisY;
    /*Length Cathetus Arrow*/
    private float lengthCathetusArrow = 0;
    /* Length Arrow */
    private float lengthArrow = 20;

    /**
     * Number of samples across the x axis and the capacity of the sample list.
     */
    private int maxValueAxisX = 30;
    /**
     * Value mapped to the top of the plot area; horizontal grid lines fall every 5 units.
     */
    private int maxValueAxisY = 200;

    //The value of the scale is The ratio of the size of the screen to the size of the application data
    private float widthOneAxisX;
    private float widthOneAxisY;

    /**
     * Multiplier of lengthArrow that insets the plot area from the arrow tips: 1.5 * 20 = 30 px by
     * default.
     */
    private float indentValue = 1.5f;
    /**
     * Gap kept below the x axis and left of the y axis, inside the frame.
     */
    private float marginX = 30f;

    Canvas canvas;
    /**
     * Readings oldest first; list index i is plotted at x = i units.
     */
    LinkedList<Float> listPointF = new LinkedList<Float>();

    public GraphicsView(Context context) {
        super(context);
        textAxisX = "t";
        textAxisY = "mT";
    }

    public GraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        textAxisX = "t";
        textAxisY = "mT";
    }

    public GraphicsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textAxisX = "t";
        textAxisY = "mT";
    }

    public String getTextAxisX() {
        return textAxisX;
    }

    public void setTextAxisX(String textAxisX) {
        this.textAxisX = textAxisX;
    }

    public String getTextAxisY() {
        return textAxisY;
    }

    public void setTextAxisY(String textAxisY) {
        this.textAxisY = textAxisY;
    }

    public float getMarginX() {
        return marginX;
    }

    public void setMarginX(float marginX) {
        this.marginX = marginX;
        invalidate();
    }

    /**
     * Read only when the axes cache is built, since the x scale is computed there.
     */
    public void setMaxValueAxisX(int value) {
        maxValueAxisX = value;

    }

    private int getMaxValueAxisX() {
        return maxValueAxisX;
    }

    /**
     * Read only when the axes cache is built, since the y scale is computed there.
     */
    public void setMaxValueAxisY(int value) {
        maxValueAxisY = value;

    }

    private int getMaxValueAxisY() {
        return maxValueAxisY;
    }

    public void setLengthCathetusArrow(float value) {
        lengthCathetusArrow = value;
        invalidate();
    }

    public float getLengthCathetusArrow() {
        return lengthCathetusArrow;
    }

    public float getLengthArrow() {
        return lengthArrow;
    }

    public void setLengthArrow(float value) {
        lengthArrow = value;
        invalidate();
    }

    public void clearGraphics() {
        listPointF.clear();
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size the parent offers, whatever the spec mode.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        canvas = viewCanvas;
        // The coordinate system is drawn once and cached
        if(cache == null) {
            // Uses the measured size, so this runs after layout.
            cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            drawCartesianSystemCoordinate(new Canvas(cache));
        }

        viewCanvas.drawBitmap(cache, 0, 0, new Paint());

        // rectFAxisXY is set by the cache pass above; a bitmap of the plot area's size cuts off
        // any part of the line outside it, such as values above maxValueAxisY.
        Bitmap graphics = Bitmap.createBitmap((int)getRectFAxisXY().width(), (int)getRectFAxisXY().height(), Bitmap.Config.ARGB_8888);
        Canvas graphicsCanvas = new Canvas(graphics);
        // drawGraphics works in view coordinates, so the bitmap's origin is moved to the plot's.
        graphicsCanvas.translate(-getRectFAxisXY().left, -getRectFAxisXY().top);
        drawGraphics(graphicsCanvas);
        viewCanvas.drawBitmap(graphics, getRectFAxisXY().left, getRectFAxisXY().top, new Paint());

    }

    @Override
    public void onMagneticSensorChanged(float value) {
        // With the default 30, the 31st reading evicts the first, so the chart scrolls left by one
        // unit.
        if(listPointF.size() < maxValueAxisX) {
            listPointF.addLast(value);
        } else {
            listPointF.removeFirst();
            listPointF.addLast(value);
        }

        invalidate();
    }

    private void drawGraphics(Canvas canvas) {
        // The loop indexes a snapshot of the list.
        LinkedList<Float> points = (LinkedList<Float>) listPointF.clone();


        PointF[] pointF = new PointF[points.size()];

        for (int i = 0; i < points.size(); i++) {
            PointF p = new PointF();

            if (i == 0) {
                p.x = 0f;
            } else {
                p.x = i;

            }
            p.y = points.get(i);
            pointF[i] = p;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.graphics_line_color));
        paint.setStrokeWidth(2f);

        for (int i = 0; i < pointF.length; i++) {

            // The first sample has no predecessor, so a zero-length line marks it; each later
            // sample draws a segment from the one before.
            if (i == 0) {
                // Screen y grows downward, so values are subtracted from the origin: at 2 px per
                // unit, value 100 sits 200 px above the x axis.
                canvas.drawLine(getPointCenter().x + pointF[i].x * getWidthOneAxisX(),
                        getPointCenter().y - (pointF[i].y * getWidthOneAxisY()),
                        getPointCenter().x + pointF[i].x * getWidthOneAxisX(),
                        getPointCenter().y - (pointF[i].y * getWidthOneAxisY()),
                        paint);
            } else {
                canvas.drawLine(getPointCenter().x + (pointF[i - 1].x * getWidthOneAxisX()),
                        getPointCenter().y - (pointF[i - 1].y * getWidthOneAxisY()),
                        getPointCenter().x + (pointF[i].x * getWidthOneAxisX()),
                        getPointCenter().y - (pointF[i].y * getWidthOneAxisY()),
                        paint);
            }
        }
    }

    /**
     * Paints the static chart into the cache canvas and sets pointCenter, rectFAxisXY and both
     * unit widths, which drawGraphics needs, so it must run before the first drawGraphics.
     */
    private void drawCartesianSystemCoordinate(Canvas canvas) {

        Resources resources = getResources();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /*Paint bound_rect*/
        paint.setColor(resources.getColor(R.color.graphics_bound));

        paint.setStyle(Paint.Style.STROKE);

        float dimenRectBound = resources.getDimension(R.dimen.graphics_bound_size);
        paint.setStrokeWidth(dimenRectBound);
        // On the cache canvas the clip is the whole bitmap, so the frame outlines the view and
        // half its stroke falls outside.
        Rect r  = canvas.getClipBounds();
        canvas.drawRect(r, paint);

        /*Paint axis x*/
        /*Color Axis x*/
        int colorPaintAxisX = resources.getColor(R.color.graphics_axis_x);
        paint.setColor(colorPaintAxisX);
        float dimenAxisX = resources.getDimension(R.dimen.graphics_axis_x_size);
        paint.setStrokeWidth(dimenAxisX);
        /*Bottom Axis x*/
        float MxAxisX = getMarginX() + dimenRectBound + dimenAxisX / 2;
        float MyAxisX = getMeasuredHeight() - MxAxisX;

        /*Top of an axis x*/
        float NxAxisX = getMeasuredWidth() - dimenRectBound / 2;
        float BxAxisX = NxAxisX - getLengthArrow();

        canvas.drawLine(MxAxisX, MyAxisX, BxAxisX, MyAxisX, paint);

        /*Arrow*/
        PointF[] pointX = new PointF[3];
        pointX[0] = new PointF(NxAxisX, MyAxisX);
        // Arrowhead half-width is the axis stroke plus lengthCathetusArrow; with the default 0 it
        // equals the stroke.
        float B12length = dimenAxisX + getLengthCathetusArrow();
        pointX[1] = new PointF(BxAxisX, MyAxisX - B12length);
        pointX[2] = new PointF(BxAxisX, MyAxisX + B12length);

        drawArrow(pointX, canvas, colorPaintAxisX);

        /*Paint axis y*/
        /*Color Axis y*/
        int colorPaintAxisY = resources.getColor(R.color.graphics_axis_y);
        paint.setColor(colorPaintAxisY);
        float dimenAxisY = resources.getDimension(R.dimen.graphics_axis_y_size);
        paint.setStrokeWidth(dimenAxisY);
        /*Bottom Axis y*/
        float FxAxisY = MxAxisX - dimenAxisY / 2;
        float FyAxisY = MyAxisX + dimenAxisX / 2;
        /*Top of an axis y*/
        float RyAxisY = dimenRectBound/2;
        float SyAxisY = RyAxisY + getLengthArrow();

        canvas.drawLine(FxAxisY, FyAxisY, FxAxisY, SyAxisY, paint);

        /*Arrow*/
        PointF[] pointY = new PointF[3];
        pointY[0] = new PointF(FxAxisY, RyAxisY);

        float S12length = dimenAxisY + getLengthCathetusArrow();
        pointY[1] = new PointF(FxAxisY - S12length, SyAxisY);

        pointY[2] = new PointF(FxAxisY + S12length, SyAxisY);

        drawArrow(pointY, canvas, colorPaintAxisY);

        /*center of system*/
        PointF centerOfSystem = new PointF(MxAxisX, MyAxisX - dimenAxisX / 2);
        setPointCenter(centerOfSystem);

        /*Diagram bound rect*/
        float lengthIndent = getIndentValue() * getLengthArrow();
        RectF rect = new RectF(getPointCenter().x, RyAxisY + lengthIndent, NxAxisX - lengthIndent, MyAxisX - dimenAxisX / 2);

        setRectFAxisXY(rect);

        /*grid AxisX*/
        float dimenNetAxis = resources.getDimension(R.dimen.graphics_axis_net_size);
        paint.setStrokeWidth(dimenNetAxis);

        int colorPaintNetAxis = resources.getColor(R.color.graphics_axis_net);
        paint.setColor(colorPaintNetAxis);

        // Pixels per sample: a 600 px wide plot with 30 samples gives 20 px per unit.
        setWidthOneAxisX((getRectFAxisXY().right - getPointCenter().x) / getMaxValueAxisX());

        for(int i = 1; i <= getMaxValueAxisX(); i++) {
            float xAxisX = getPointCenter().x + (getWidthOneAxisX() * i);
            // Vertical grid lines are left out at every fifth position.
            if(i%5 != 0) {
                canvas.drawLine(xAxisX,
                    getPointCenter().y,
                    xAxisX,
                    getRectFAxisXY().top, paint);
            }
        }

        // Pixels per value unit: a 400 px tall plot with maximum 200 gives 2 px per unit.
        setWidthOneAxisY((getPointCenter().y - getRectFAxisXY().top) / getMaxValueAxisY());

        for(int i = 1; i <= getMaxValueAxisY(); i++) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A grid line every 5 units; at each multiple of 20 a tick across the y axis and a
            // number label are added.
            if(i%5 == 0) {
                float yAxisX = (getPointCenter().y - (getWidthOneAxisY() * i));

                if(i%20 == 0) {
                    canvas.drawLine(getPointCenter().x,
                            yAxisX,
                            getRectFAxisXY().right,
                            yAxisX, paint);

                    p.setStrokeWidth(dimenNetAxis);
                    p.setColor(colorPaintAxisY);
                    canvas.drawLine(FxAxisY + dimenAxisY,
                            yAxisX,
                            FxAxisY - dimenAxisY,
                            yAxisX, p);

                    // Centred at half its width plus 3 px left of the tick, the label's right edge
                    // ends 3 px from the tick; it is lowered by twice the descent and uses the
                    // default text size.
                    float textWidthLabelAxisY = p.measureText(String.valueOf(i));
                    p.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(i),
                            FxAxisY - dimenAxisY - textWidthLabelAxisY / 2 - 3,
                            p.descent() * 2 + yAxisX, p);
                } else {
                    canvas.drawLine(getPointCenter().x,
                            yAxisX,
                            getRectFAxisXY().right,
                            yAxisX, paint);
                }
            }

        }


        /*Axis name*/

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setStrokeWidth(1);
        paintText.setTextSize(resources.getDimension(R.dimen.graphics_text_axis_size));

        paintText.setColor(colorPaintAxisX);
        // The x axis name is centred over the arrowhead and raised above the axis by the y
        // arrowhead's half-width plus 10 px.
        canvas.drawText(getTextAxisX(), NxAxisX - getLengthArrow()/2,
                FyAxisY - S12length - 10,
                paintText);

        paintText.setTextAlign(Paint.Align.RIGHT);
        // "0" is right-aligned to the y axis's right edge, 20 px below the x axis line.
        canvas.drawText("0", dimenAxisY/2 + FxAxisY, 20 + MyAxisX, paintText);

        paintText.setColor(colorPaintAxisY);
        paintText.setTextAlign(Paint.Align.LEFT);
        // The y axis name starts right of the y axis, with its baseline lengthArrow px from the
        // top.
        canvas.drawText(getTextAxisY(), getLengthArrow()/2 + FxAxisY, getLengthArrow(), paintText);

    }

    private float getIndentValue() {
        return indentValue;
    }

    /**
     * Fills the triangle through the three points; point[0] is the tip and the other two form the
     * base.
     */
    private void drawArrow(PointF[] point, Canvas canvas, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        Path path = new Path();
        path.moveTo(point[0].x, point[0].y); // used for first point
        path.lineTo(point[1].x, point[1].y);
        path.lineTo(point[2].x, point[2].y);
        /*Used to close connection with first point*/
        path.lineTo(point[0].x, point[0].y);

        canvas.drawPath(path, paint);
    }


    private void setPointCenter(PointF pointF) {
        pointCenter = pointF;
    }

    private PointF getPointCenter() {
        return pointCenter;
    }

    private void setRectFAxisXY(RectF rectF) {
        rectFAxisXY = rectF;
    }

    private RectF getRectFAxisXY() {
        return rectFAxisXY;
    }

    private float getWidthOneAxisX() {
        return widthOneAxisX;
    }

    private void setWidthOneAxisX(float widthOneAxisX) {
        this.widthOneAxisX = widthOneAxisX;
    }

    private float getWidthOneAxisY() {
        return widthOneAxisY;
    }

    private void setWidthOneAxisY(float widthOneAxisY) {
        this.widthOneAxisY = widthOneAxisY;
    }


}

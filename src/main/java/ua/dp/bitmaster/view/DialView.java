/*
 * Draws a gauge from three images: a dial, an arrow rotated by the latest reading, and a centre
 * point over the arrow. The view's Options holds the image ids and the current angle, and its
 * Drawer keeps a reference to that same Options object, so an angle stored through the view is
 * picked up at the next draw. onMeasure sizes the view to a square and has the Drawer decode and
 * scale its bitmaps for that side before onDraw paints them.
 */
package ua.dp.bitmaster.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import detector.bitmaster.dp.ua.metaldetector2.DataSensorProvider;
import detector.bitmaster.dp.ua.metaldetector2.R;

public class DialView extends View implements DataSensorProvider.Observer {
	private Options options;
	private Drawer drawer;

	public DialView(Context context) {
		super(context);
		init();
	}

	public DialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int dlSide = Math.min(width, height);
		// Bitmaps are decoded and scaled here, so the Drawer can only draw after a measure pass;
		// each measure decodes them again.
		drawer.init(dlSide);
		setMeasuredDimension(dlSide, dlSide);
	}

	@Override
    protected void onDraw(Canvas canvas) {
        drawer.draw(canvas);
    }

	public Options getOptions() {
		// Returns a clone, so editing the result does not move the arrow until it is passed back
		// through setOptions.
		return options.copy();
	}

	public void setOptions(Options options) {
		this.options = options;
		// A new Drawer is built because each Drawer holds the Options object it was given.
		drawer = new Drawer(options, getContext());
		// The new Drawer loads its bitmaps in onMeasure.
		requestLayout();
		invalidate();
	}

	public float getCurrentDegree() {
		return getOptions().getCurrentDegree();
	}

	private void setCurrentDegree(float degree) {
		// invalidate schedules onDraw, which reads this angle through the Drawer's shared Options.
		options.setCurrentDegree(degree);
		invalidate();
	}

    @Override
    public void onMagneticSensorChanged(float value) {
        // The raw reading is passed on and Options adds minDegree, so a reading of 0 points the
        // arrow at -99 degrees by default.
        setCurrentDegree(value);
    }

	private void init() {
		options = new Options();
		drawer = new Drawer(options, getContext());
	}

	/**
	 * currentDegree is stored already offset by minDegree; maxDegree is not read by the code
	 * shown.
	 */
	public static class Options implements Cloneable {
		private float currentDegree;
		private Context context;
		public float minDegree;
		public float maxDegree;
		public int point;
		public int dial;
		public int arrow;

		public Options() {
			minDegree = -99;
			maxDegree = 101;
			currentDegree = minDegree;
			point = R.drawable.point;
			dial = R.drawable.dial;
			arrow = R.drawable.arrow;
		}

		public void setCurrentDegree(float value) {
			// Example with the defaults: value 50 gives -99 + 50 = -49 degrees of rotation.
			currentDegree = minDegree + value;
			
		}
		
		public float getCurrentDegree() {
			return currentDegree;
		}

		public Options copy() {
			Options options = null;
			try {
				// Object.clone copies each field one by one; the class implements Cloneable, so
				// the catch is not expected to run.
				options = (Options) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			return options;
		}
	}

	/**
	 * Holds the decoded bitmaps and the centre of a square of side length; init must run before
	 * draw, since until then the bitmaps are null and the centre is 0.
	 */
	public static class Drawer {

		private Bitmap point;
		private Bitmap dial;
		private Bitmap arrow;
		private Paint paint;
		private Context context;
		private Options options;
		private float centerXY;

		public Drawer(Options options, Context context) {
			this.context = context;
			this.options = options;
		}

		private void init(int length) {
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Resources resources = context.getResources();
			setDial(BitmapFactory.decodeResource(resources, options.dial));
			setArrow(BitmapFactory.decodeResource(resources, options.arrow));
			setPoint(BitmapFactory.decodeResource(resources, options.point));
			setCenterXY(length / 2f);
			// The dial takes width length, and its height follows from the image's height/width
			// ratio in integer arithmetic, so a square image becomes length by length.
			setDial(resizeBitmap(getDial(), length, getDial().getHeight() * length / getDial().getWidth()));
			// The arrow keeps its own width and is stretched to 80% of the radius: length 500
			// gives 250 * 0.8 = 200 px.
			float arrowHeight = (float) ((length / 2f) * 0.8);
			setArrow(resizeBitmap(getArrow(), getArrow().getWidth(), (int)arrowHeight));
		}

		private void draw(Canvas canvas) {
			// Drawing order sets stacking: dial, then arrow, then the point over the arrow's
			// pivot.
			canvas.drawBitmap(getDial(), 0, 0, paint);
			drawArrow(canvas, options.getCurrentDegree(), paint);
			drawPoint(canvas, paint);
		}

		private void drawArrow(Canvas canvas, float degree, Paint paint) {
			float centerXY = getCenterXY();
			Bitmap image = getArrow();
			Matrix matrix = rotateDegrees(degree, image, centerXY);
			canvas.drawBitmap(image, matrix, paint);
		}

		private void drawPoint(Canvas canvas, Paint paint) {
			Bitmap point = getPoint();
			float centerXY = getCenterXY();
			canvas.drawBitmap(
					point,
					centerXY - (point.getWidth() / 2),
					centerXY - (point.getHeight() / 2),
					paint
			);
		}
		
		private float getCenterXY() {
			return centerXY;
		}
		
		private void setCenterXY(float value) {
			centerXY = value;
		}
		
		/**
		 * Rotates about the arrow's bottom centre and places that pivot on the dial centre:
		 * preTranslate moves the pivot to the origin before rotating, the first postTranslate
		 * moves it back, and the second shifts the image so (w/2, h) lands on (centerXY,
		 * centerXY). Example: a 20 x 200 arrow with centerXY 250 ends with its base at (250, 250).
		 */
		private Matrix rotateDegrees(float degree, Bitmap bitmap, float centerXY) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degree);
			matrix.preTranslate( - bitmap.getWidth() / 2,  - bitmap.getHeight());
			matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight());
			matrix.postTranslate(centerXY - (bitmap.getWidth() / 2), centerXY - (bitmap.getHeight()));
			return matrix;
		}

		private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
			// The filter flag smooths the scaled image.
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		private Bitmap getDial() {
			return dial;
		}

		private Bitmap getArrow() {
			return arrow;
		}

		private Bitmap getPoint() {
			return point;
		}

		private void setDial(Bitmap bitmap) {
			dial = bitmap;
		}

		private void setArrow(Bitmap bitmap) {
			arrow = bitmap;
		}

		private void setPoint(Bitmap bitmap) {
			point = bitmap;
		}
		
	}
}

/*
 * A Drawable that paints a bitmap clipped to an oval, optionally with a fill circle underneath and
 * one or two colored rings on top. Each constructor copies the source into a mutable ARGB_8888
 * bitmap through prepareBitmap, builds the Paints it needs, and then calls maskBitmapCorner to
 * wrap the copy in a shader. draw paints only the layers whose Paint exists, so the constructor
 * chosen decides the look: fill only, ring A only, or fill with rings A and B. The oval's
 * rectangle stays empty until onBoundsChange copies the bounds into it.
 */
package ch.lordaro.mtel.selfcare.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundImgWithRing extends Drawable  {
    private Paint mPaintFill = null;
    private Paint mPaintRingA = null;
    private Paint mPaintRingB = null;
    /**
     * Fully transparent by default, so the fill circle paints nothing visible until setFillColor
     * changes it.
     */
    private int mFillColor = 0x00000000;
    private int mRingColorA;
    private int mRingColorB;
    /**
     * Set only by the ring constructors, as a fraction of imgSize.x.
     */
    private float strokeW;
    /**
     * Supplies the centre and radius of every circle in draw; the oval image uses the bounds
     * instead.
     */
    private Point imgSize = new Point();
    private Bitmap mutableBitmap;    // Canvas needs a mutable bitmap

    private RectF  mRectF;

    private Paint   mPaint;

    private Bitmap mBitmap;
    private Bitmap bmp_resImg;
    private int mBitmapWidth;
    private int mBitmapHeight;

    /**
     * Fill-only variant: no ring Paints are created, so draw skips both rings.
     */
    public RoundImgWithRing(Bitmap _bmp_resImg) {
        bmp_resImg = _bmp_resImg;
        prepareBitmap();

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setColor(mFillColor);

        maskBitmapCorner();
    }

    public RoundImgWithRing(Bitmap _bmp_resImg, int _ringColorA) {
        bmp_resImg = _bmp_resImg;
        mRingColorA = _ringColorA;
        prepareBitmap();

        float sizeRatio = 0.05f;   // stroke width as fraction of bmp width
        // For an image 200 px wide, 200 * 0.05 gives a 10 px stroke.
        strokeW = imgSize.x * sizeRatio;

        mPaintRingA = new Paint();
        mPaintRingA.setAntiAlias(true);
        mPaintRingA.setColor(mRingColorA);
        mPaintRingA.setStrokeWidth(strokeW);
        mPaintRingA.setStyle(Paint.Style.STROKE);

        maskBitmapCorner();
    }

    public RoundImgWithRing(Bitmap _bmp_resImg, int _ringColorA, int _ringColorB) {
        bmp_resImg = _bmp_resImg;
        mRingColorA = _ringColorA;
        mRingColorB = _ringColorB;
        prepareBitmap();

        float sizeRatio = 0.02f;   // stroke width as fraction of bmp width
        // A thinner stroke, since two rings share the edge: 200 px wide gives 4 px.
        strokeW = imgSize.x * sizeRatio;

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setColor(mFillColor);

        mPaintRingA = new Paint();
        mPaintRingA.setAntiAlias(true);
        mPaintRingA.setColor(mRingColorA);
        mPaintRingA.setStrokeWidth(strokeW);
        mPaintRingA.setStyle(Paint.Style.STROKE);

        mPaintRingB = new Paint();
        mPaintRingB.setAntiAlias(true);
        mPaintRingB.setColor(mRingColorB);
        mPaintRingB.setStrokeWidth(strokeW);
        mPaintRingB.setStyle(Paint.Style.STROKE);

        maskBitmapCorner();
    }

    private void prepareBitmap() {
        if (bmp_resImg != null) {
            // Must be mutable !!!!!!!!!!!
            Bitmap workingBitmap = Bitmap.createBitmap(bmp_resImg);
            // The copy is made with isMutable true because the Canvas built below requires a
            // mutable bitmap.
            mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mBitmap = mutableBitmap;
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();

            // real img size
            Canvas canvas = new Canvas(mutableBitmap);
            // Sizes are scaled to the density of a canvas made on the copy; these values, not the
            // bounds, place every circle in draw.
            imgSize.x = bmp_resImg.getScaledWidth(canvas);
            imgSize.y = bmp_resImg.getScaledHeight(canvas);

            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            myOptions.inDither = true;
            myOptions.inScaled = false;
            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            myOptions.inPurgeable = true;
        }
    }

    private void maskBitmapCorner() {
        mRectF = new RectF();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        // CLAMP repeats the edge pixels beyond the bitmap. The shader lays the bitmap at its own
        // pixel size from the canvas origin and does not scale it to the bounds.
        BitmapShader shader = new BitmapShader(mutableBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // 1. Draw Fill Color
        if(mPaintFill != null) {
            // imgSize holds ints, so /2 is integer division: a width of 201 gives a centre and
            // radius of 100.
            canvas.drawCircle(imgSize.x / 2, imgSize.y / 2, imgSize.x / 2, mPaintFill);
        }

        // 2. Draw Round Image
        canvas.drawOval(mRectF, mPaint);

        // 3. Draw Ring A
        if (mPaintRingA != null) {
            // Pulling the radius in by half the stroke keeps the ring inside the image. Width 200
            // with stroke 10 gives radius 95, so the ring covers 90 to 100.
            float strokeR = (imgSize.x / 2) - (strokeW / 2.f);
            canvas.drawCircle(imgSize.x / 2, imgSize.y / 2, strokeR, mPaintRingA);
        }

        // 4. Draw Ring B
        if (mPaintRingB != null) {
            float strokeRel = 0.85f;    // inset of ring B relative to stroke width (strokeW / strokeRel)
            // Dividing by 0.85 places ring B further in than ring A. With stroke 4, ring A's
            // radius is 98 and ring B's is 100 - 4 / 0.85 ≈ 95.3.
            float strokeR = (imgSize.x / 2) - (strokeW / strokeRel);
            canvas.drawCircle(imgSize.x / 2, imgSize.y / 2, strokeR, mPaintRingB);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The oval carrying the image follows these bounds, and draw relies on this having run at
        // least once.
        mRectF.set(bounds);
    }

    /**
     * mPaintFill is created only by the one- and three-argument constructors, mPaintRingA by the
     * two ring constructors, and mPaintRingB by the three-argument one, so each color setter needs
     * the matching constructor.
     */
    public void setFillColor (int _fillColor) {
        mFillColor = _fillColor;
        mPaintFill.setColor(mFillColor);
        invalidateSelf();
    }

    public void setRingColorA (int _ringColorA) {
        mRingColorA = _ringColorA;
        mPaintRingA.setColor(mRingColorA);
        invalidateSelf();
    }

    public void setRingColorB (int _ringColorB) {
        mRingColorB = _ringColorB;
        mPaintRingB.setColor(mRingColorB);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // This setter, like the color-filter, anti-alias, filter and dither setters, changes only
        // the image Paint, not the fill or the rings.
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the oval leaves the corners of the bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the pixel size of the mutable copy.
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    public void setAntiAlias(boolean aa) {
        mPaint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        mPaint.setDither(dither);
        invalidateSelf();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    // Debug log, disabled
    private void DLog(String msg) {
    }
}

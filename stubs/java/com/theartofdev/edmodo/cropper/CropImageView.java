// Stand-in for the edmodo Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper):
// a small working crop view, usable from XML.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Shows a bitmap fitted to the view with a crop rectangle: drag inside to move, near a corner to resize. */
public class CropImageView extends View {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    private Bitmap mBitmap;
    private Guidelines mGuidelines = Guidelines.ON_TOUCH;
    private final RectF mImageRect = new RectF();   // where the bitmap is drawn, view coordinates
    private final RectF mCropRect = new RectF();    // crop rectangle, view coordinates
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float mTouchRadius;
    private final float mMinSize;
    private int mDragCorner = -1;  // 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, 4 move
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTouchRadius = 24 * density;
        mMinSize = 32 * density;
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mLinePaint.setColor(0xAAFFFFFF);
        mLinePaint.setStrokeWidth(density);
        mDimPaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    /** The part of the bitmap under the crop rectangle (the whole bitmap before the view is laid out). */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) return null;
        if (mImageRect.isEmpty()) return mBitmap;
        float scale = mBitmap.getWidth() / mImageRect.width();
        int x = clamp(Math.round((mCropRect.left - mImageRect.left) * scale), 0, mBitmap.getWidth() - 1);
        int y = clamp(Math.round((mCropRect.top - mImageRect.top) * scale), 0, mBitmap.getHeight() - 1);
        int w = clamp(Math.round(mCropRect.width() * scale), 1, mBitmap.getWidth() - x);
        int h = clamp(Math.round(mCropRect.height() * scale), 1, mBitmap.getHeight() - y);
        return Bitmap.createBitmap(mBitmap, x, y, w, h);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the bitmap into the view (centred) and resets the crop rectangle to 80% of it. */
    private void layoutImage() {
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap == null || vw <= 0 || vh <= 0) {
            mImageRect.setEmpty();
            mCropRect.setEmpty();
            return;
        }
        float scale = Math.min((float) vw / mBitmap.getWidth(), (float) vh / mBitmap.getHeight());
        float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (vw - w) / 2, top = getPaddingTop() + (vh - h) / 2;
        mImageRect.set(left, top, left + w, top + h);
        mCropRect.set(mImageRect);
        mCropRect.inset(w * 0.1f, h * 0.1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mImageRect.isEmpty()) return;
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
        RectF r = mCropRect;
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, r.top, mDimPaint);
        canvas.drawRect(mImageRect.left, r.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
        canvas.drawRect(mImageRect.left, r.top, r.left, r.bottom, mDimPaint);
        canvas.drawRect(r.right, r.top, mImageRect.right, r.bottom, mDimPaint);
        if (mGuidelines == Guidelines.ON || (mGuidelines == Guidelines.ON_TOUCH && mDragCorner >= 0)) {
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
                canvas.drawLine(x, r.top, x, r.bottom, mLinePaint);
                canvas.drawLine(r.left, y, r.right, y, mLinePaint);
            }
        }
        canvas.drawRect(r, mBorderPaint);
        float c = mTouchRadius / 2;
        canvas.drawRect(r.left - 3, r.top - 3, r.left + c, r.top + c, mBorderPaint);
        canvas.drawRect(r.right - c, r.top - 3, r.right + 3, r.top + c, mBorderPaint);
        canvas.drawRect(r.right - c, r.bottom - c, r.right + 3, r.bottom + 3, mBorderPaint);
        canvas.drawRect(r.left - 3, r.bottom - c, r.left + c, r.bottom + 3, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCropRect.isEmpty()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragCorner = findTarget(x, y);
                if (mDragCorner < 0) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragCorner < 0) return false;
                drag(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragCorner = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return true;
    }

    private int findTarget(float x, float y) {
        RectF r = mCropRect;
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= mTouchRadius && Math.abs(y - corners[i][1]) <= mTouchRadius) return i;
        }
        return r.contains(x, y) ? 4 : -1;
    }

    private void drag(float dx, float dy) {
        RectF r = mCropRect, b = mImageRect;
        float min = Math.min(mMinSize, Math.min(b.width(), b.height()));
        switch (mDragCorner) {
            case 4:
                dx = Math.max(b.left - r.left, Math.min(b.right - r.right, dx));
                dy = Math.max(b.top - r.top, Math.min(b.bottom - r.bottom, dy));
                r.offset(dx, dy);
                break;
            case 0:
                r.left = Math.max(b.left, Math.min(r.right - min, r.left + dx));
                r.top = Math.max(b.top, Math.min(r.bottom - min, r.top + dy));
                break;
            case 1:
                r.right = Math.min(b.right, Math.max(r.left + min, r.right + dx));
                r.top = Math.max(b.top, Math.min(r.bottom - min, r.top + dy));
                break;
            case 2:
                r.right = Math.min(b.right, Math.max(r.left + min, r.right + dx));
                r.bottom = Math.min(b.bottom, Math.max(r.top + min, r.bottom + dy));
                break;
            case 3:
                r.left = Math.max(b.left, Math.min(r.right - min, r.left + dx));
                r.bottom = Math.min(b.bottom, Math.max(r.top + min, r.bottom + dy));
                break;
        }
    }
}

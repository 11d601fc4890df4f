/*
 * Draws a round gauge: a background ring bitmap, a weight number with its unit, a caption string,
 * and a second bitmap shown through a pie-shaped clip whose sweep follows the progress.
 * setProgress and setBMI store values and call invalidate, and onDraw reads them along with the
 * stored unit preference. The center, radius and bounding square are worked out once in onDraw
 * after each layout, because onLayout clears mInit. recycle frees both bitmaps, after which the
 * view must not draw again.
 */
package com.zalvavex.phone.treadmill.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;

/**
 * 
 * 圆形进度的View
 * 
 */
@SuppressLint("NewApi")
public class CircleView extends View {

	// 空白区域的角度
	private float mBlankAngle = 52;
	// 背景是否可以点击
	private boolean mCanTapInCircle = false;
	// 中间圆形正切于矩阵
	private RectF mCircleRect = null;
	// 当前百分之几的角度
	private float mCurrentAngle = 0;
	// 100%的值
	private float mHundredPercent = 307.9999f;
	// 是否初始化
	private boolean mInit = false;
	/**
	 * Both drawables are cast to BitmapDrawable in onDraw and resycleBtmap, so these resources
	 * must be bitmaps or a ClassCastException follows.
	 */
	private Drawable mLightCircleBackground = null;
	private Drawable mLightCircleProgress = null;
	// 画笔
	private Paint mIMGPaint = null;
	private Paint mPaintText_P = null;
	private Path mPath = null;
	// 当前的进度值
	private float mProgress = 0;
	private String mBMI = "BMI:0";

	private int mProgressTextSize = 55;
	private int mProgressTypeSize = 30;

	// 半径
	private int mRadius = 0;
	// 弧角度
	private float mRangAngle = 308f;
	private int mTouchOuter = 80;

	// 中心点X位置
	private int mXCenterPosition = 0;
	// 中心Y位置
	private int mYCenterPosition = 0;
	private Typeface mTypeface;

	/**
	 * Reassigned on every onDraw: white when the shown weight is above zero, gray otherwise.
	 */
	private int weightColor = getResources().getColor(R.color.gray_more_3);

	public CircleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// 关闭硬件加速
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A software layer keeps the canvas.clipPath call in onDraw working on devices whose
			// hardware renderer cannot clip to a path.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		mTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/th.ttf");
		// 显示背景
		mLightCircleBackground = getResources().getDrawable(
				R.drawable.lights_circle_bg);
		mLightCircleProgress = getResources().getDrawable(
				R.drawable.lights_circle);
		// Pixel sizes from the dimens replace the field defaults; the unit label later uses a
		// third of mProgressTextSize.
		mProgressTextSize = getResources().getDimensionPixelSize(
				R.dimen.circie_progress_size);
		mProgressTypeSize = getResources().getDimensionPixelSize(
				R.dimen.circie_type_size);

		mIMGPaint = new Paint();
		mIMGPaint.setAntiAlias(true);
		mIMGPaint.setColor(Color.RED);
		// 设置抗锯齿
		mIMGPaint.setAntiAlias(true);
		// 设置为实心
		mIMGPaint.setStyle(Paint.Style.FILL);
		// 边缘为圆形
		mIMGPaint.setStrokeCap(Paint.Cap.ROUND);

		mCircleRect = new RectF();
		mPath = new Path();

		// 设置文字的画笔
		mPaintText_P = new Paint();
		mPaintText_P.setAntiAlias(true);
		mPaintText_P.setStrokeWidth(0);
		mPaintText_P.setTypeface(mTypeface);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		String unit = PreferenceUtil.getString(getContext(),
				"key_unit", "kg");

		// 侧滑的区域
		if (getResources().getDisplayMetrics().densityDpi * mTouchOuter >= mTouchOuter) {
			mTouchOuter = getResources().getDisplayMetrics().densityDpi
					* mTouchOuter;
		}
		// 只初始化一次
		if (!mInit) {
			mInit = true;
			// 求得中心点
			mXCenterPosition = getMeasuredWidth() / 2;
			mYCenterPosition = getMeasuredHeight() / 2;

			// 半径不超过背景图宽度的一半
			int bgWidth = ((BitmapDrawable) mLightCircleBackground)
					.getIntrinsicWidth();
			// Radius is half the smaller side, capped at half the background bitmap's width; e.g.
			// a 600x400 view with a 300 px wide bitmap gives min(300, 200) = 200, capped to 150.
			int minWidth = Math.min(mXCenterPosition, mYCenterPosition);
			if (minWidth > bgWidth / 2) {
				minWidth = bgWidth / 2;
			}

			mRadius = minWidth;

			// Square around the circle; both bitmaps are scaled into it and arcTo sweeps along it.
			mCircleRect.left = mXCenterPosition - mRadius;
			mCircleRect.top = mYCenterPosition - mRadius;
			mCircleRect.right = mXCenterPosition + mRadius;
			mCircleRect.bottom = mYCenterPosition + mRadius;
		}

		// 去除锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// 得到当前绘制内容
		String curTitle = mBMI;
		Bitmap circleBg = ((BitmapDrawable) mLightCircleBackground).getBitmap();
		Bitmap circleProgress = ((BitmapDrawable) mLightCircleProgress)
				.getBitmap();
		// 长度
		int titleLength = curTitle.length();

		// 设置画笔
		mPaintText_P.setTypeface(null);
		mPaintText_P.setColor(getResources().getColor(R.color.weight_blue));
		mPaintText_P.setTextSize(mProgressTypeSize);

		// 宽度
		float titleWidth = mPaintText_P.measureText(curTitle, 0, titleLength);

		// 绘制BMI
		float titleLeft = mXCenterPosition - titleWidth / 2;
		float titleBootom = mYCenterPosition + mRadius / 2f;

		canvas.drawText(curTitle, titleLeft, titleBootom, mPaintText_P);

		// mProgress stays unconverted and only the drawn number changes when the unit preference
		// contains "lb", so getProgress still returns the stored value.
		float weight = mProgress;
		if(unit.contains("lb")){
			weight = DataUtil.getPound(mProgress);
		}
		// 绘制进度
		if (weight>0) {
			weightColor = Color.WHITE;
		} else {
			weightColor = getResources().getColor(R.color.gray_more_3);
		}
		String progressStr = String.valueOf(weight);
		Rect progressStrRect = new Rect();

		mPaintText_P.setTypeface(mTypeface);
		mPaintText_P.setTextSize(mProgressTextSize);

		mPaintText_P.getTextBounds(progressStr, 0, progressStr.length(),
				progressStrRect);
		mPaintText_P.setColor(weightColor);

		// 得到宽度
		float progressText_wigth = mPaintText_P.measureText(progressStr, 0,
				progressStr.length());

		// 绘制背景
		canvas.drawBitmap(circleBg, null, mCircleRect, mIMGPaint);

		// The background is drawn before this text so the number lands on top; its baseline is the
		// center, so the digits sit above the middle and the unit goes below.
		canvas.drawText(progressStr, mXCenterPosition - progressText_wigth / 2,
				mYCenterPosition, mPaintText_P);

		// 绘制单位
		mPaintText_P.setTextSize(mProgressTextSize / 3);
		mPaintText_P.setColor(getResources().getColor(R.color.weight_blue));

		Paint.FontMetrics unitFontMetrics = mPaintText_P.getFontMetrics();
		// 得到字体的高度
		float unitStrHeight = Math.abs(unitFontMetrics.top
				- unitFontMetrics.bottom);
		// 绘制文字
		float unit_wigth = mPaintText_P.measureText(unit, 0, unit.length());

		// The baseline is one full font height (top to bottom) below the center, which keeps the
		// unit clear of the number above it.
		canvas.drawText(unit, mXCenterPosition - unit_wigth / 2,
				mYCenterPosition + unitStrHeight, mPaintText_P);

		// 绘制路径
		mPath.reset();
		// Builds a pie wedge: center, then the arc's start point, then the arc, then back to the
		// center.
		mPath.moveTo(mXCenterPosition, mYCenterPosition);
		// With a blank angle of 52 the wedge starts at 116 degrees, measured clockwise from three
		// o'clock, so disX is negative and disY positive, giving a point below and left of center
		// that leaves the 52-degree gap centered at the bottom.
		double disX = mRadius
				* Math.cos(Math.PI * (90 + mBlankAngle / 2) / 180);
		double disY = mRadius
				* Math.sin(Math.PI * (90 + mBlankAngle / 2) / 180);
		mPath.lineTo((float) (mXCenterPosition + disX),
				(float) (mYCenterPosition + disY));
		// The sweep is mCurrentAngle; at 0 the wedge collapses to a line and no progress bitmap
		// shows.
		mPath.arcTo(mCircleRect, 90 + mBlankAngle / 2, mCurrentAngle);
		mPath.close();

		// 设置裁剪路径
		canvas.save();
		// Only the part of the progress bitmap inside the wedge gets painted over the background.
		canvas.clipPath(mPath);
		// 绘制进度
		canvas.drawBitmap(circleProgress, null, mCircleRect, mIMGPaint);

		// Restoring drops the clip, so later drawing is not confined to the wedge.
		canvas.restore();
		super.onDraw(canvas);
	}

	/***
	 * 释放资源
	 * 
	 * @param drawable
	 */
	private void resycleBtmap(Drawable drawable) {
		// A null drawable is skipped; after recycle neither bitmap can be drawn, so call this only
		// once the view will not draw again.
		if (drawable != null) {
			// 释放资源
			drawable.setCallback(null);
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}

	/***
	 * 获取进度
	 * 
	 * @return
	 */
	public double getProgress() {
		return mProgress;
	}

	/***
	 * 是否可以点击圆盘
	 * 
	 * @return
	 */
	public boolean isCanTap() {
		return mCanTapInCircle;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Clearing mInit makes the next onDraw recompute the center, radius and square for the new
		// size; mTouchOuter also goes back to 80.
		mInit = false;
		mTouchOuter = 80;
		invalidate();
	}

	/**
	 * 释放所有资源
	 */
	public void recycle() {
		// 释放背景
		resycleBtmap(mLightCircleBackground);
		resycleBtmap(mLightCircleProgress);
	}

	/**
	 * 设置进度
	 * 
	 * @param progress
	 */
	public void setProgress(float progress) {
		mProgress = progress;

		// Maps 0..180 onto the 308-degree arc, e.g. 90 gives 154 degrees; 180 or more is pinned to
		// mHundredPercent.
		mCurrentAngle = progress / 180 * mRangAngle;
		if (progress >= 180) {
			mCurrentAngle = mHundredPercent;
		}

		// 刷新
		invalidate();
	}

	/**
	 * 设置提示内容
	 * 
	 * @param bMI
	 */
	public void setBMI(String bMI) {
		mBMI = bMI;
		invalidate();
	}

	/**
	 * 设置圆是否可以点击
	 * 
	 * @param canTap
	 */
	public void setTappable(boolean canTap) {
		mCanTapInCircle = canTap;
	}
}

package com.velnovex.hom.woa.widgets.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Wheel whose rows are text items, with an optional label drawn after the current item. Rows are
 * twice the text size tall; the current item is drawn darker and bold.
 */
public abstract class TextWheelView extends AbstractWheelView {
    /** Rows shown at once; odd, so one row sits in the middle. */
    private static final int VISIBLE_ITEMS = 5;

    private static final int VALUE_TEXT_COLOR = 0xFF222222;
    private static final int ITEMS_TEXT_COLOR = 0xFF999999;

    private String label;

    private int itemHeight;
    /** Gap between the item text and the label, and around the content, in px. */
    private int gap;
    /** Width of the widest item text, found in onMeasure. */
    private float maxTextWidth;

    private TextPaint itemsPaint;
    private TextPaint valuePaint;

    protected TextWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    protected TextWheelView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        itemsPaint.setColor(ITEMS_TEXT_COLOR);
        itemsPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(VALUE_TEXT_COLOR);
        valuePaint.setFakeBoldText(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Text of item index, 0 &lt;= index &lt; getItemsCount(); may be null. */
    protected abstract String getItemText(int index);

    /** Text size in px; read again on every measure and draw. */
    protected abstract int getTextSizePx();

    /**
     * Text drawn after the current item, e.g. a unit such as "年".
     */
    public void setLabel(String newLabel) {
        label = newLabel;
        requestLayout();
        invalidate();
    }

    @Override
    protected int getItemHeight() {
        return itemHeight;
    }

    /**
     * Brings the paints and row height in line with getTextSizePx(). Subclasses call it once
     * their text size is known.
     */
    protected void applyTextSize() {
        int textSize = getTextSizePx();
        itemHeight = Math.max(textSize * 2, 1);
        gap = textSize / 2;
        itemsPaint.setTextSize(textSize);
        valuePaint.setTextSize(textSize);
        setCenterLineWidth(Math.max(1, textSize / 14));
    }

    /**
     * Text of the row at position index, wrapping on a cyclic wheel; null for no row.
     */
    private String getRowText(int index) {
        int item = itemIndex(index);
        return item < 0 ? null : getItemText(item);
    }

    // ---------------------------------------------------------------- measure and draw

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        applyTextSize();
        maxTextWidth = 0;
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            String text = getItemText(i);
            if (text != null) {
                maxTextWidth = Math.max(maxTextWidth, valuePaint.measureText(text));
            }
        }
        setWheelMeasuredDimension((int) Math.ceil(maxTextWidth) + labelWidth() + gap * 2, VISIBLE_ITEMS,
                widthMeasureSpec, heightMeasureSpec);
    }

    private int labelWidth() {
        if (label == null || label.length() == 0) {
            return 0;
        }
        return (int) Math.ceil(valuePaint.measureText(label)) + gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        applyTextSize();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int centerY = getCenterY();
        // The widest item and the label form one block, centred in the width.
        float blockLeft = (left + right - maxTextWidth - labelWidth()) / 2f;
        float textX = blockLeft + maxTextWidth / 2f;

        drawCenterLines(canvas, left, right, centerY);

        if (getItemsCount() > 0) {
            int half = VISIBLE_ITEMS / 2 + 1;
            int currentItem = getCurrentItem();
            canvas.save();
            canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
            for (int i = -half; i <= half; i++) {
                String text = getRowText(currentItem + i);
                if (text == null) {
                    continue;
                }
                float rowCenter = centerY + i * itemHeight + getScrollingOffset();
                TextPaint paint = Math.abs(rowCenter - centerY) < itemHeight / 2f ? valuePaint : itemsPaint;
                float baseline = rowCenter - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(text, textX, baseline, paint);
            }
            canvas.restore();
        }

        if (label != null && label.length() > 0) {
            valuePaint.setTextAlign(Paint.Align.LEFT);
            float baseline = centerY - (valuePaint.ascent() + valuePaint.descent()) / 2f;
            canvas.drawText(label, blockLeft + maxTextWidth + gap, baseline, valuePaint);
            valuePaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}

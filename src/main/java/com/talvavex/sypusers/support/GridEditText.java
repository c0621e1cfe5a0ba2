/*
 * Draws a six-cell grid over a single-line EditText, with one character centred in each filled
 * cell; the length filter keeps the text within the cells.
 */
package com.talvavex.sypusers.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Berth number input: six cells, one character each, six characters at most.
 */
public class GridEditText extends EditText {

    private static final int CELLS = 6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CELLS)});
        setSingleLine();
        setCursorVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw skips super, so only these boxes and characters appear; each cell is a sixth of
        // the width, e.g. 600 px gives 100 px cells and the third character centred at x 250.
        float cell = getWidth() / (float) CELLS;
        String text = getText().toString();
        paint.setTextSize(getTextSize());
        for (int i = 0; i < CELLS; i++) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            // Inset by 4 px on every side, so neighbouring boxes leave an 8 px gap.
            canvas.drawRect(i * cell + 4, 4, (i + 1) * cell - 4, getHeight() - 4, paint);
            if (i < text.length()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getCurrentTextColor());
                // The baseline at half height minus the midpoint of ascent and descent centres the
                // glyph vertically; ascent is negative.
                canvas.drawText(text.substring(i, i + 1), i * cell + cell / 2,
                        getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
        }
    }
}

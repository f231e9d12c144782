/*
 * Lets the user draw an unlock pattern on a 3x3 grid. onTouchEvent feeds each touch point to
 * addCellAt. addCellAt maps the point to a cell and appends the cell when the point lies near the
 * cell's centre and the cell is new. The listener gets a copy of the pattern at start, at each
 * added cell and on release. onDraw reads the pattern, displayMode, inProgress and the last touch
 * point to draw the joining lines, a trailing line to the finger, and the dots. A caller can set
 * Wrong after checking the pattern, and the next touch-down resets it to Correct.
 */
package com.ixledor.screentime.feature.settings.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. A drag across the dots draws a pattern; lifting the finger reports it.
 */
public class PatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Grid position with row and column each in 0..2, as addCellAt creates it.
     */
    public static class Cell {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they were drawn; the isDrawn check keeps each cell in it at most once.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    /**
     * True from ACTION_DOWN until UP or CANCEL; moves outside that window add nothing.
     */
    private boolean inProgress = false;
    /**
     * The last touch point, kept for the line from the last cell to the finger.
     */
    private float touchX;
    private float touchY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Resets the mode to Correct as well, and calls no listener.
     */
    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Stored for every action, so onDraw's trailing line follows the finger.
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from an empty pattern in Correct mode.
                clearPattern();
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // One MOVE can batch several points. Checking them oldest first keeps the
                    // order, so a fast stroke still picks up a dot that it crossed between two
                    // events.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    // A release that touched no dot reports nothing. The copy stays unchanged when
                    // the next gesture clears the pattern.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                // Other actions, such as a second finger, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the cell whose dot is under (x, y), if it is not in the pattern yet.
     */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth);
        // Width 300 gives 100 px cells, so x = 250 falls in column 2.
        int row = (int) (y / cellHeight);
        // Casting to int truncates toward zero, so x = -50 would also give column 0; the sign
        // checks reject it. A column or row above 2 means the point is at or past the far edge.
        if (x < 0 || y < 0 || column > 2 || row > 2 || isDrawn(row, column)) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        // A hit needs the point within 35% of the smaller cell side of the centre. With 100 px
        // cells the radius is 35, so (250, 150) hits row 1, column 2, while (210, 110) is about 57
        // px away and misses. A diagonal stroke can therefore pass between dots.
        float hitRadius = Math.min(cellWidth, cellHeight) * 0.35f;
        if (dx * dx + dy * dy > hitRadius * hitRadius) {
            return;
        }
        pattern.add(new Cell(row, column));
        if (listener != null) {
            // Sends a fresh copy each time, so the listener can keep it while drawing goes on.
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    private boolean isDrawn(int row, int column) {
        for (Cell cell : pattern) {
            if (cell.row == row && cell.column == column) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // The dot radius is 10% of the smaller cell side and also sets the line width. Dots that
        // are part of the pattern are drawn twice as large.
        float dot = Math.min(cellWidth, cellHeight) * 0.1f;
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x3F, 0x51, 0xB5);

        paint.setColor(color);
        paint.setStrokeWidth(dot);
        // Lines are drawn first, so the dots painted after them sit on top.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine((from.column + 0.5f) * cellWidth, (from.row + 0.5f) * cellHeight,
                    (to.column + 0.5f) * cellWidth, (to.row + 0.5f) * cellHeight, paint);
        }
        // The trailing line shows only while a gesture is in progress.
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight, touchX, touchY, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean drawn = isDrawn(row, column);
                paint.setColor(drawn ? color : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, drawn ? dot * 2 : dot, paint);
            }
        }
    }
}

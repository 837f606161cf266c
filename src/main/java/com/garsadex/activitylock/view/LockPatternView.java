/*
 * Draws a 3x3 grid of dots and turns touch gestures into an ordered list of Cell objects,
 * reporting start, progress, completion and cancellation to one PatternListener. Touches go from
 * onTouchEvent to handleDown, handleMove and handleUp, each of which calls detectCell. detectCell
 * hit-tests the point, fills in a skipped middle cell and appends to pattern while marking the
 * parallel selected grid. Each added cell starts a radius animation and a highlight animation on
 * its DotState. onDraw reads those states together with selected, pattern, lastX/lastY and
 * displayMode to paint the dots, the connecting lines and the trailing segment to the finger. The
 * Animate mode replays the stored pattern over time, and the pattern, mode and flags are kept
 * across state saves through SavedState.
 */
package com.garsadex.activitylock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.ssl.vpn.common.ThemeColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LockPatternView extends View {
    /**
     * Size of one grid cell in pixels, set only in onSizeChanged; before the first layout it is 0,
     * so every center and hit zone collapses onto the padding.
     */
    private float cellWidth;
    private float cellHeight;
    /**
     * Fixed 5-pixel insets on each side, separate from the View's own padding.
     */
    private final int paddingLeft = 5;
    private final int paddingTop = 5;
    private final int paddingRight = 5;
    private final int paddingBottom = 5;
    
    private boolean touched = false;
    private Paint cellPaint;
    private Paint pathPaint;
    /**
     * Cells in the order they were joined; hitTestCell refuses cells already marked in selected,
     * so it never holds more than 9.
     */
    private ArrayList pattern;
    /**
     * selected[row][column] mirrors membership in pattern, except in Animate mode, where onDraw
     * rebuilds it every frame to show how far the replay has got.
     */
    private boolean[][] selected;
    /**
     * Last touch position, or the moving point during an Animate replay; the trailing segment runs
     * from the last joined cell to here. It is -1 until the first touch.
     */
    private float lastX;
    private float lastY;
    private DisplayMode displayMode;
    private boolean inputEnabled;
    private boolean stealthMode;
    private boolean tactileFeedbackEnabled;
    /**
     * True from the first joined cell until the gesture ends; while set, lines use regularColor
     * and the trailing segment is drawn.
     */
    private boolean drawing;
    /**
     * Fraction of each cell's width and height that counts as a hit, centered in the cell.
     */
    private float hitFactor;
    private final Path linePath;
    private final Rect invalidRect;
    /**
     * dirtyRect collects the area changed by one move event; invalidRect keeps the previous
     * event's area so that both get redrawn.
     */
    private final Rect dirtyRect;
    private PatternListener patternListener;
    /**
     * 0 forces a square, 1 caps height at width and 2 caps width at height; nothing in this class
     * changes it from 0.
     */
    private int aspectMode;
    private int regularColor;
    private int wrongColor;
    private int correctColor;
    private final int strokeWidth;
    /**
     * Radius bounds in pixels: each dot rests at minCellSize, and the press animation grows it to
     * maxCellSize.
     */
    final int minCellSize;
    final int maxCellSize;
    /**
     * Reference time for the Animate replay, set by setDisplayMode.
     */
    private long animStartTime;

    /**
     * Per-dot animation state read by onDraw, indexed [row][column] like selected.
     */
    private final DotState[][] cells;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attr) {
        super(context, attr);
        cellPaint = new Paint();
        pathPaint = new Paint();
        // Capacity 9 matches the most cells one pattern can hold.
        pattern = new ArrayList(9);
        selected = new boolean[3][3];
        lastX = -1f;
        lastY = -1f;
        displayMode = DisplayMode.Correct;
        inputEnabled = true;
        stealthMode = false;
        tactileFeedbackEnabled = true;
        drawing = false;
        hitFactor = 0.6f;
        linePath = new Path();
        invalidRect = new Rect();
        dirtyRect = new Rect();
        aspectMode = 0;
        setClickable(true);
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        regularColor = -1;
        wrongColor = ThemeColors.RED_ERROR;
        correctColor = ThemeColors.TEAL;
        pathPaint.setColor(regularColor);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        strokeWidth = DisplayUtils.dpToPx(3.0F);
        pathPaint.setStrokeWidth((float) strokeWidth);
        minCellSize = DisplayUtils.dpToPx(12.0F);
        maxCellSize = DisplayUtils.dpToPx(28.0F);
        cellPaint.setAntiAlias(true);
        cellPaint.setDither(true);
        cells = new DotState[3][3];

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                cells[i][j] = new DotState();
                // Every dot starts at the resting radius.
                cells[i][j].radius = minCellSize;
            }
        }

        fadeInterpolator = new StandardEaseInterpolator();
        pressInterpolator = new DecelerateCurveInterpolator();
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setOnPatternListener(PatternListener patternListener) {
        this.patternListener = patternListener;
    }

    /**
     * Copies the given cells, marks each one in selected and then applies displayMode. Every
     * cell's row and column must be 0..2, or the array write throws.
     */
    public void setPattern(DisplayMode displayMode, List pattern) {
        this.pattern.clear();
        this.pattern.addAll(pattern);
        clearCellSelection();
        Iterator cell = pattern.iterator();

        while (cell.hasNext()) {
            Cell cell1 = (Cell) cell.next();
            selected[cell1.getRow()][cell1.getColumn()] = true;
        }

        setDisplayMode(displayMode);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;

        // Animate needs a non-empty pattern and throws IllegalStateException otherwise. It records
        // the start time, moves lastX/lastY to the first cell's center and clears selected, so the
        // replay in onDraw starts from an empty grid.
        if (displayMode == DisplayMode.Animate) {
            if (this.pattern.size() == 0) {
                throw new IllegalStateException("you must have a pattern to animate if you want to set the display mode to animate");
            }

            animStartTime = SystemClock.elapsedRealtime();
            Cell first = (Cell) this.pattern.get(0);
            this.lastX = this.columnCenterX(first.getColumn());
            this.lastY = this.rowCenterY(first.getRow());
            clearCellSelection();
        }

        invalidate();
    }

    /**
     * Every notify method does nothing when no listener is set; progress passes the live pattern
     * list, not a copy.
     */
    private void notifyCellAdded() {
        if (patternListener != null) {
            patternListener.onPatternProgress(pattern);
        }
    }

    private void notifyPatternStart() {
        if (patternListener != null) {
            patternListener.onPatternStart();
        }
    }

    private void notifyPatternDetected() {
        if (patternListener != null) {
            patternListener.onPatternDetected(pattern);
        }
    }

    private void notifyPatternCleared() {
        if (patternListener != null) {
            patternListener.onPatternCleared();
        }
    }

    /**
     * Empties the pattern and the selection and returns to Correct, without notifying the listener
     * and without changing drawing or any running animation.
     */
    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        pattern.clear();
        clearCellSelection();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private void clearCellSelection() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selected[i][j] = false;
            }
        }
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: a 310-pixel-wide view gives (310 - 5 - 5) / 3 = 100-pixel cells.
        cellWidth = (w - paddingLeft - paddingRight) / 3.0F;
        cellHeight = (h - paddingTop - paddingBottom) / 3.0F;
    }

    private int measureDimension(int measureSpec, int preferred) {
        int defaultSize = preferred;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // UNSPECIFIED keeps the preferred size, and EXACTLY takes the given size.
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                defaultSize = Math.max(size, preferred);
                break;
            case MeasureSpec.EXACTLY:
                defaultSize = size;
        }

        return defaultSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumWidth = getSuggestedMinimumWidth();
        int minimumHeight = getSuggestedMinimumHeight();
        int viewWidth = measureDimension(widthMeasureSpec, minimumWidth);
        int viewHeight = measureDimension(heightMeasureSpec, minimumHeight);
        int matchedSize;

        switch (aspectMode) {
            case 0:
                // Example in mode 0: a 400 x 600 measurement becomes 400 x 400.
                matchedSize = Math.min(viewWidth, viewHeight);
                viewHeight = matchedSize;
                viewWidth = matchedSize;
                break;
            case 1:
                viewHeight = Math.min(viewWidth, viewHeight);
                break;
            case 2:
                viewWidth = Math.min(viewWidth, viewHeight);
                break;
            default:
                break;
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Returns the newly hit cell, or null. On a hit it may append two cells, first the skipped
     * middle cell and then the hit one, and it then gives haptic feedback.
     */
    private Cell detectCell(float x, float y) {
        Cell hit = hitTestCell(x, y);
        Cell fillInGapCell = null;

        if (hit != null) {
            ArrayList pattern = this.pattern;

            if (!pattern.isEmpty()) {
                // A jump of two cells along a row or column also takes the cell in between
                Cell lastCell = (Cell) pattern.get(pattern.size() - 1);
                int dRow = hit.row - lastCell.row;
                int dColumn = hit.column - lastCell.column;
                int fillInRow = lastCell.row;
                int fillInColumn = lastCell.column;

                // Example: from (0,0) to (2,2) both deltas are 2, which gives the middle cell
                // (1,1). From (0,0) to (2,1) dColumn is 1, so the row is not stepped and the
                // fill-in stays on the last cell.
                if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                    fillInRow = lastCell.row + (dRow > 0 ? 1 : -1);
                }

                if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                    fillInColumn = lastCell.column + (dColumn > 0 ? 1 : -1);
                }

                fillInGapCell = Cell.of(fillInRow, fillInColumn);
            }
            // With no gap the fill-in equals the last cell, which is already selected, so nothing
            // extra is added; a middle cell that is already used is skipped as well.
            if (fillInGapCell != null && !selected[fillInGapCell.row][fillInGapCell.column]) {
                addCell(fillInGapCell);
            }

            addCell(hit);

            if (tactileFeedbackEnabled) {
                // These flags make the feedback fire even when the global or the view's haptic
                // setting is off.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            }

            return hit;
        } else {
            return null;
        }
    }

    private void addCell(Cell cell) {
        // The cell is marked in selected before it is appended, so later hit tests already refuse
        // it when the listener is notified.
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);

        if (!stealthMode) {
            animateCell(cell);
        }

        notifyCellAdded();
    }

    private void animateCell(Cell cell) {
        final DotState state = cells[cell.row][cell.column];
        Runnable endRunnable = new DelayedAnimationRunnable(this, state);
        // Grows the dot from minCellSize to maxCellSize over 96 ms; DelayedAnimationRunnable runs
        // once that growth ends.
        animateValue(minCellSize, maxCellSize, 96L, pressInterpolator, state, endRunnable);
        // The highlight animates from the last touch position to the cell's center over 100 ms.
        animateCellHighlight(state, lastX, lastY, columnCenterX(cell.column), rowCenterY(cell.row));
    }

    private void animateCellHighlight(final DotState state, float fromX, float fromY, float toX, float toY) {
        ValueAnimator highlightAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
        highlightAnim.addUpdateListener(new DotPathUpdateListener(this, state, fromX, toX, fromY, toY));
        highlightAnim.addListener(new ClearAnimatorListener(this, state));
        highlightAnim.setInterpolator(fadeInterpolator);
        highlightAnim.setDuration(100L);
        highlightAnim.start();
        // Kept on the dot so that cancelAnimations can stop it when the finger lifts.
        state.animator = highlightAnim;
    }

    void animateValue(float startValue, float endValue, long duration, Interpolator interpolator, DotState state, Runnable endRunnable) {
        ValueAnimator sizeAnim = ValueAnimator.ofFloat(startValue, endValue);
        sizeAnim.addUpdateListener(new DotRadiusUpdateListener(this, state));

        if (endRunnable != null) {
            sizeAnim.addListener(new RunOnEndAnimatorListener(this, endRunnable));
        }

        sizeAnim.setInterpolator(interpolator);
        sizeAnim.setDuration(duration);
        sizeAnim.start();
    }

    Interpolator fadeInterpolator;
    private Interpolator pressInterpolator;

    /**
     * Returns null for a point outside every hit zone or on a cell already in the pattern, which
     * limits each cell to one use.
     */
    private Cell hitTestCell(float x, float y) {
        int row = rowAt(y);

        if (row < 0) {
            return null;
        } else {
            int column = columnAt(x);

            if (column < 0) {
                return null;
            } else {
                return selected[row][column] ? null : Cell.of(row, column);
            }
        }
    }

    private int rowAt(float y) {
        // Example: with cellHeight 100 and hitFactor 0.6 the zone is 60 tall and starts at 20 + 5
        // = 25, so row 0 covers y 25..85 and row 1 covers 125..185; y 100 falls in a gap and gives
        // -1.
        float hitSize = cellHeight * hitFactor;
        float topPadding = (cellHeight - hitSize) / 2f + (float) paddingTop;

        for (int i = 0; i < 3; i++) {
            float hitTop = topPadding + (float) i * cellHeight;
            float hitBottom = hitTop + hitSize;

            if (y >= hitTop && y <= hitBottom) {
                return i;
            }
        }

        return -1;
    }

    private int columnAt(float x) {
        float hitSize = cellWidth * hitFactor;
        float leftPadding = (cellWidth - hitSize) / 2f + (float) paddingLeft;

        for (int i = 0; i < 3; i++) {
            float hitLeft = leftPadding + (float) i * cellWidth;
            float hitRight = hitLeft + hitSize;

            if (x >= hitLeft && x <= hitRight) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while input or the view is disabled.
        if (!inputEnabled || !isEnabled()) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handleDown(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    handleUp(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel only clears and reports when a pattern was being drawn.
                    if (drawing) {
                        drawing = false;
                        resetPattern();
                        notifyPatternCleared();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    private void handleMove(MotionEvent event) {
        int patternSize;
        float historicalX;
        float historicalY;
        float previousX;
        float previousY;
        Cell hit;
        int patternSizePreHitDetect;
        float radius = (float)strokeWidth;
        int historySize = event.getHistorySize();
        dirtyRect.setEmpty();
        boolean invalidateNow = false;

        // Walks every batched historical point before the current one, so a fast swipe that
        // crosses a dot between events still joins it.
        for (int i = 0; i < historySize + 1; i++) {
            if (i < historySize) {
                historicalX = event.getHistoricalX(i);
            } else {
                historicalX = event.getX();
            }

            if (i < historySize) {
                historicalY = event.getHistoricalY(i);
            } else {
                historicalY = event.getY();
            }

            hit = detectCell(historicalX, historicalY);
            // Read after detectCell, so it already counts any cell just added; a hit with size 1
            // means this move, not the down event, joined the first cell.
            patternSizePreHitDetect = pattern.size();

            if (hit != null && patternSizePreHitDetect == 1) {
                drawing = true;
                notifyPatternStart();
            }

            float dx = Math.abs(historicalX - lastX);
            float dy = Math.abs(historicalY - lastY);

            // Any movement at all forces a redraw at the end of this method.
            if (dx > 0.0F || dy > 0.0F) {
                invalidateNow = true;
            }

            if (drawing) {
                patternSize = patternSizePreHitDetect;

                if (patternSizePreHitDetect > 0) {
                    Cell lastCell = (Cell) pattern.get(patternSize - 1);
                    previousX = columnCenterX(lastCell.column);
                    previousY = rowCenterY(lastCell.row);
                    // The dirty area covers the segment from the last joined cell's center to the
                    // touch point, widened by the stroke width; a new hit widens it to that cell's
                    // full box.
                    float left = Math.min(previousX, historicalX) - radius;
                    float right = Math.max(previousX, historicalX) + radius;
                    float top = Math.min(previousY, historicalY) - radius;
                    float bottom = Math.max(previousY, historicalY) + radius;

                    if (hit != null) {
                        float widthOffset = cellWidth * 0.5F;
                        float heightOffset = cellHeight * 0.5F;
                        float hitCenterX = columnCenterX(hit.column);
                        float hitCenterY = rowCenterY(hit.row);

                        left = Math.min(hitCenterX - widthOffset, left);
                        right = Math.max(hitCenterX + widthOffset, right);
                        top = Math.min(hitCenterY - heightOffset, top);
                        bottom = Math.max(hitCenterY + heightOffset, bottom);
                    }

                    // Gathers the areas of all historical points into one rectangle.
                    dirtyRect.union(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
                }
            }
        }

        lastX = event.getX();
        lastY = event.getY();

        if (invalidateNow) {
            // Merging in the previous event's area erases the old trailing segment; the current
            // area is then kept for the next event.
            invalidRect.union(dirtyRect);
            invalidate(invalidRect);
            invalidRect.set(dirtyRect);
        }
    }

    private void handleUp(MotionEvent event) {
        // An empty pattern does nothing. Otherwise drawing stops, the highlight animations stop
        // and the pattern goes to onPatternDetected; it stays on screen until something clears it.
        if (!pattern.isEmpty()) {
            drawing = false;
            cancelAnimations();
            notifyPatternDetected();
            invalidate();
        }
    }

    private void cancelAnimations() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                DotState state = cells[i][j];

                if (state.animator != null) {
                    state.animator.cancel();
                    // Float.MIN_VALUE marks "no highlight in progress", so onDraw then ends this
                    // dot's segment at the cell's center.
                    state.currentX = Float.MIN_VALUE;
                    state.currentY = Float.MIN_VALUE;
                }
            }
        }
    }

    private void handleDown(MotionEvent event) {
        // Every press begins from an empty pattern.
        resetPattern();
        float x = event.getX();
        float y = event.getY();
        Cell hitCell = detectCell(x, y);

        if (hitCell != null) {
            drawing = true;
            displayMode = DisplayMode.Correct;
            notifyPatternStart();
        } else if (drawing) {
            drawing = false;
            notifyPatternCleared();
        }

        if (hitCell != null) {
            float cellCenterX = columnCenterX(hitCell.column);
            float cellCenterY = rowCenterY(hitCell.row);
            float halfCellWidth = cellWidth / 2.0F;
            float halfCellHeight = cellHeight / 2.0F;
            // Only the hit cell's rectangle is redrawn.
            invalidate((int) (cellCenterX - halfCellWidth), (int) (cellCenterY - halfCellHeight),
                    (int) (cellCenterX + halfCellWidth), (int) (cellCenterY + halfCellHeight)
            );
        }

        lastX = x;
        lastY = y;
    }

    private float columnCenterX(int column) {
        // Example with cellWidth 100: column 1 is centered at 100 + 5 + 50 = 155 pixels.
        return cellWidth * (float) column + (float) paddingLeft + cellWidth / 2.0F;
    }

    private float rowCenterY(int row) {
        return cellHeight * (float) row + (float) paddingTop + cellHeight / 2.0F;
    }
    
    private float distanceAlpha(float x1, float y1, float x2, float y2) {
        float dis = (float) Math.sqrt((double)( (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) ));
        // The trailing segment is transparent within 0.3 cell widths of the last dot and opaque
        // beyond 0.55, linear in between; for example, cellWidth 100 and a distance of 40 give
        // (0.4 - 0.3) * 4 = 0.4.
        float alpha = Math.max(0, (dis / cellWidth - 0.3f) * 4);
        alpha = Math.min(1, alpha);
        return alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ArrayList pattern = this.pattern;
        int count = pattern.size();
        boolean[][] cellStates = selected;

        int f;

        if (displayMode == DisplayMode.Animate) {
            // Each cell of the pattern gets 700 ms, plus one extra slot per cycle
            int oneCycle = (count + 1) * 700;
            f = (int)(SystemClock.elapsedRealtime() - animStartTime) % oneCycle;
            int spotInCycle = f / 700;
            clearCellSelection();

            for (int i = 0; i < spotInCycle; i++) {
                Cell cell = (Cell) pattern.get(i);
                cellStates[cell.getRow()][cell.getColumn()] = true;
            }

            // No moving point is placed before the first cell or in the final, extra slot, where
            // every cell is already shown.
            boolean betweenCells = spotInCycle > 0 && spotInCycle < count;

            if (betweenCells) {
                float percentageOfNextCell = (float) (f % 700) / 700.0F;
                Cell currentCell = (Cell) pattern.get(spotInCycle - 1);
                float currentCenterX = columnCenterX(currentCell.column);
                float currentCenterY = rowCenterY(currentCell.row);
                Cell nextCell = (Cell) pattern.get(spotInCycle);
                float dx = columnCenterX(nextCell.column) - currentCenterX;
                float dy = rowCenterY(nextCell.row) - currentCenterY;
                dx *= percentageOfNextCell;
                dy *= percentageOfNextCell;
                lastX = currentCenterX + dx;
                lastY = currentCenterY + dy;
            }

            // Requests the next frame, so the replay keeps running as long as the mode is Animate.
            invalidate();
        }

        Path currentPath = linePath;
        currentPath.rewind();

        for (f = 0; f < 3; f++) {
            float topY = rowCenterY(f);

            for (int j = 0; j < 3; j++) {
                DotState cellState = cells[f][j];
                float centerX = columnCenterX(j);
                // The dot's animated radius times its scale; offsetY then shifts it vertically.
                float size = cellState.radius;
                size *= cellState.scale;
                drawCell(canvas, (int) centerX, (int) topY + cellState.offsetY, size, cellStates[f][j], cellState.maxScale);
            }
        }
        if (!stealthMode) {
            // setColor also restores full alpha after the trailing segment's alpha change in the
            // previous frame.
            pathPaint.setColor(getCurrentColor(true));
            boolean anyCells = false;
            float lastCenterX = 0.0F;
            float lastCenterY = 0.0F;

            for (f = 0; f < count; ++f) {
                Cell cell = (Cell) pattern.get(f);

                // Stops at the first cell not marked, which during a replay limits the lines to
                // cells already reached.
                if (!cellStates[cell.row][cell.column]) {
                    break;
                }

                float centerX = columnCenterX(cell.column);
                float centerY = rowCenterY(cell.row);

                if (f != 0) {
                    DotState currentDotState = this.cells[cell.row][cell.column];
                    currentPath.rewind();
                    currentPath.moveTo(lastCenterX, lastCenterY);

                    // While a highlight is running, the segment ends at its current point instead
                    // of the cell's center.
                    if (currentDotState.currentX != Float.MIN_VALUE && currentDotState.currentY != Float.MIN_VALUE) {
                        currentPath.lineTo(currentDotState.currentX, currentDotState.currentY);
                    } else {
                        currentPath.lineTo(centerX, centerY);
                    }

                    canvas.drawPath(currentPath, pathPaint);
                }

                lastCenterX = centerX;
                lastCenterY = centerY;
                anyCells = true;
            }

            // The trailing segment to the finger, or to the replay's moving point, is drawn only
            // while drawing or animating.
            if (drawing || displayMode == DisplayMode.Animate) {
                if (anyCells) {
                    currentPath.rewind();
                    currentPath.moveTo(lastCenterX, lastCenterY);
                    currentPath.lineTo(lastX, lastY);
                    pathPaint.setAlpha((int) (this.distanceAlpha(lastX, lastY, lastCenterX, lastCenterY) * 255));
                    canvas.drawPath(currentPath, pathPaint);
                }
            }
        }
    }

    private int getCurrentColor(boolean partOfPattern) {
        // While drawing, in stealth mode, or for cells outside the pattern the color is
        // regularColor; otherwise it is wrongColor for Wrong and correctColor for Correct or
        // Animate.
        if (partOfPattern && !stealthMode && !drawing) {
            if (displayMode == DisplayMode.Wrong) {
                return wrongColor;
            }
            if (displayMode != DisplayMode.Correct && displayMode != DisplayMode.Animate) {
                throw new IllegalStateException("unknown display mode " + displayMode);
            }
            return correctColor;
        }
        return regularColor;
    }

    private void drawCell(Canvas canvas, float cX, float cY, float radius, boolean partOfPattern, float maxAlphaScale) {
        cellPaint.setColor(getCurrentColor(partOfPattern));
        cellPaint.setAlpha((int) (maxAlphaScale * 255));
        // The size passed in is halved to get the circle radius, and maxAlphaScale sets the
        // opacity from 0 to 1.
        canvas.drawCircle(cX, cY, radius / 2.0F, cellPaint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The display mode is saved as its ordinal, and the pattern goes through
        // PatternUtils.encodePattern.
        return new SavedState(superState, PatternUtils.encodePattern(pattern), displayMode.ordinal(), inputEnabled, stealthMode, tactileFeedbackEnabled);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState produced above; the mode comes back through DisplayMode.values(),
        // so the order of the DisplayMode constants must match between save and restore.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // setPattern with Correct rebuilds pattern and selected. The saved mode is then assigned
        // directly, so setDisplayMode's Animate setup does not run again.
        setPattern(DisplayMode.Correct, PatternUtils.decodePattern(ss.getEncodedPattern()));
        displayMode = DisplayMode.values()[ss.getDisplayMode()];
        inputEnabled = ss.isInputEnabled();
        stealthMode = ss.isInStealthMode();
        tactileFeedbackEnabled = ss.isTactileFeedbackEnabled();
    }

    /**
     * One dot of the 3x3 grid; the nine instances are shared, so cells compare by identity.
     */
    public static class Cell {
        final int row;
        final int column;

        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * The pattern (as PatternUtils.encodePattern gives it), the display mode ordinal and the three
     * flags kept across a state save.
     */
    static class SavedState extends BaseSavedState {
        private final String encodedPattern;
        private final int displayMode;
        private final boolean inputEnabled;
        private final boolean inStealthMode;
        private final boolean tactileFeedbackEnabled;

        SavedState(Parcelable superState, String encodedPattern, int displayMode,
                   boolean inputEnabled, boolean inStealthMode, boolean tactileFeedbackEnabled) {
            super(superState);
            this.encodedPattern = encodedPattern;
            this.displayMode = displayMode;
            this.inputEnabled = inputEnabled;
            this.inStealthMode = inStealthMode;
            this.tactileFeedbackEnabled = tactileFeedbackEnabled;
        }

        private SavedState(Parcel in) {
            super(in);
            encodedPattern = in.readString();
            displayMode = in.readInt();
            inputEnabled = in.readInt() != 0;
            inStealthMode = in.readInt() != 0;
            tactileFeedbackEnabled = in.readInt() != 0;
        }

        String getEncodedPattern() {
            return encodedPattern;
        }

        int getDisplayMode() {
            return displayMode;
        }

        boolean isInputEnabled() {
            return inputEnabled;
        }

        boolean isInStealthMode() {
            return inStealthMode;
        }

        boolean isTactileFeedbackEnabled() {
            return tactileFeedbackEnabled;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(encodedPattern);
            dest.writeInt(displayMode);
            dest.writeInt(inputEnabled ? 1 : 0);
            dest.writeInt(inStealthMode ? 1 : 0);
            dest.writeInt(tactileFeedbackEnabled ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

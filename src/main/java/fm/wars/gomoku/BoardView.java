/*
 * Draws a 15×15 board as a RelativeLayout, with child ImageViews for stones, TextViews for move
 * numbers, a message strip along the bottom, a red crosshair and a scaled win/loss image. Geometry
 * comes from setBoardSize or readViewSize and must be set before stones or labels are placed,
 * because their margins are computed once from cellWidth and gridLeft when the view is created.
 * setBoardState rebuilds every point from a Board and maps coordinates through flipped as (14-x,
 * 14-y). placeStone adds a single blinking stone and records lastMove in unflipped coordinates,
 * and clearLastMove later removes it. Touches go to the hosting Context, which must implement
 * TouchListener.
 */
package fm.wars.gomoku;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import java.util.Locale;

import me.grantland.widget.AutofitHelper;

public class BoardView extends RelativeLayout {

    /**
     * Implemented by the hosting activity; the constructor casts its Context to this type, so any
     * other Context throws ClassCastException.
     */
    public static interface TouchListener
    {
        void onBoardTouch(MotionEvent event);
    }

    /**
     * Zero means no size has been read yet; hasSize and showCrosshair check for this before they
     * use any geometry.
     */
    int boardWidth = 0;
    int boardHeight;

    /**
     * The win and loss images, with pixel sizes read from their bitmaps in initialize;
     * animateResult uses the sizes to keep the aspect ratio.
     */
    Drawable winImage;
    Drawable lossImage;
    int winImageWidth;
    int winImageHeight;
    int lossImageWidth;
    int lossImageHeight;

    private Context context;
    private TouchListener touchListener;

    private Drawable blackStone;
    private Drawable whiteStone;
    private Drawable blackLastStone;
    private Drawable whiteLastStone;

    /**
     * Indexed [y][x] in display coordinates, which are already flipped when flipped is set; null
     * marks an empty point.
     */
    private ImageView[][] stoneViews;
    private TextView[][] moveLabels;
    private TextView messageView;

    int stoneWidth;
    int stoneHeight;
    private int labelWidth;
    private int labelHeight;
    /**
     * Holds unflipped board coordinates; lastMove[0] < 0 means there is no last move.
     */
    private int[] lastMove;

    private int messageWidth;
    private int messageHeight;

    /**
     * Centre of the first intersection, half a cell in from the top-left edge.
     */
    float gridLeft;
    float gridTop;

    float cellWidth;
    float cellHeight;

    private boolean crosshairShown;
    private View crosshairRow;
    private View crosshairColumn;

    /**
     * The last applied state, so setBoardState reloads the background only when style or
     * orientation changes.
     */
    boolean flipped;
    boolean revealAll;
    boolean darkBoard;

    public  BoardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        this.touchListener = (TouchListener)context;

        initialize();
    }

    /**
     * The message view is recreated and the geometry recomputed, but stones and labels already on
     * the board keep their old margins.
     */
    public void setBoardSize(int width, int height)
    {
        boardWidth = width;
        boardHeight = height;

        createMessageView(width, height);
        updateGeometry();
    }

    /**
     * Before layout, getWidth() returns 0, so hasSize stays false until this is called again after
     * layout.
     */
    public void readViewSize()
    {
        boardWidth = getWidth();
        boardHeight = getHeight();

        createMessageView(boardWidth, boardHeight);

        updateGeometry();
    }

    private void updateGeometry()
    {
        // Example: a 600×600 view gives cellWidth 40, gridLeft 20 and stoneD (int)(40*0.98) = 39,
        // which makes a label 31 wide and 39 high.
        this.cellWidth = 1.00f * boardWidth / 15;
        this.cellHeight = 1.00f * boardHeight / 15;

        int stoneD = (int)( (cellWidth < cellHeight ? cellWidth : cellHeight) * 0.98f);
        stoneWidth = stoneD;
        stoneHeight = stoneD;

        this.labelWidth = (int)(stoneD * 0.8);
        this.labelHeight = stoneD;

        this.gridLeft = 0.5f * boardWidth / 15;
        this.gridTop = 0.5f * boardHeight / 15;
    }

    private void showMessage(String message)
    {
        // Removing the view first lets it be added again, because addView throws if the view
        // already has a parent.
        removeMessage();

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(messageWidth, messageHeight);
        ((RelativeLayout.LayoutParams)params).leftMargin = 0;
        ((RelativeLayout.LayoutParams)params).topMargin = boardHeight - messageHeight;

        message = MessageText.resolve(context, message);

        messageView.setText(message);
        addView(messageView, params);
    }

    /**
     * moveNumber is a flag here, not a move number: 0 means a plain stone, 1 means last-move
     * artwork, and 2 means last-move artwork that also blinks.
     */
    private void updateStone(int boardSize, int x, int y, int stone, int moveNumber)
    {
        // lock
        synchronized (this) {

            // Clearing bit 0 turns flag 1 into 0 and leaves 2 as 2, so reveal mode drops the
            // last-move marker from setBoardState but keeps the blinking stone from placeStone.
            if (revealAll)
                moveNumber &= ~1;

            // get current stone view
            ImageView view = stoneViews[y][x];

            if (stone == 0)
            {
                // remove stone if needed
                if (view != null)
                {
                    removeView(view);
                    stoneViews[y][x] = null;
                }
            }
            else
            {
                // clam tag: stone (1=black, 2=white), plus 10 for the last move
                int clamType;
                clamType = stone;
                // Example: a white stone with a non-zero flag gives 12 and the tag "12".
                clamType += moveNumber != 0 ? 10 : 0; // last move

                String tagString = Integer.toString(clamType);

                // An existing view whose tag already matches is left untouched, which avoids
                // restarting its image or blink.
                if (view == null || !tagString.equals(view.getTag()))
                {
                    // create new stone view if not exists
                    if (view == null) {
                        view = new ImageView(context);

                        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(stoneWidth, stoneHeight);
                        // Centres the stone on the intersection: x=3 on a 600px board gives
                        // (int)(20+120-19.5) = 140.
                        int left = (int)(gridLeft + cellWidth * x - stoneWidth / 2.0);
                        int top = (int)(gridTop + cellHeight * y - stoneHeight / 2.0);
                        if (boardSize == 9)
                        {
                            if (y == 8)
                                top = (int)(top - cellHeight * 0.08);
                            else if (y > 0)
                                top = (int)(top - cellHeight * 0.04);
                        }
                        ((RelativeLayout.LayoutParams)params).leftMargin = left;
                        ((RelativeLayout.LayoutParams)params).topMargin = top;
                        addView(view, params);
                        stoneViews[y][x] = view;
                    }

                    // set stones
                    Drawable stoneImage = (clamType == 11) ? blackLastStone : blackStone;
                    stoneImage = (clamType == 2) ? whiteStone : stoneImage;
                    stoneImage = (clamType == 12) ? whiteLastStone : stoneImage;

                    view.setImageDrawable(stoneImage);
                    view.setTag(tagString);

                    // Only placeStone passes 2, so stones drawn by setBoardState never blink.
                    if (moveNumber == 2)
                    {
                        blinkStone(x, y);
                    }
                }
            }
        }
    }

    private void initialize()
    {
        this.lastMove = new int[] { -1 , -1 };
        this.stoneViews = new ImageView[15][15];
        this.moveLabels = new TextView[15][15];

        TextView[][] sizeLabels = new TextView[2][15];
        TextView[][] tempLabels = new TextView[2][15];

        // init crosshair
        crosshairShown = false;
        // The crosshair views are built once here and re-added by showCrosshair each time it is
        // shown.
        crosshairRow = new View(this.context);
        crosshairRow.setBackground(new ColorDrawable(Color.RED));
        crosshairColumn = new View(this.context);
        crosshairColumn.setBackground(new ColorDrawable(Color.RED));

        // init clam images
        Resources resources = this.context.getResources();
        this.blackStone = ResourcesCompat.getDrawable(resources, R.drawable.black_clam, null);
        this.blackLastStone = ResourcesCompat.getDrawable(resources, R.drawable.black_last_clam, null);
        this.whiteStone = ResourcesCompat.getDrawable(resources, R.drawable.white_clam, null);
        this.whiteLastStone = ResourcesCompat.getDrawable(resources, R.drawable.white_last_clam, null);

        // win/loss message image
        winImage = resources.getDrawable(R.drawable.win);
        lossImage = resources.getDrawable(R.drawable.loss);

        // get dimensions
        BitmapDrawable drawable = (BitmapDrawable)winImage;
        winImageWidth = drawable.getBitmap().getWidth();
        winImageHeight = drawable.getBitmap().getHeight();
        drawable = (BitmapDrawable)lossImage;
        lossImageWidth = drawable.getBitmap().getWidth();
        lossImageHeight = drawable.getBitmap().getHeight();
    }

    /**
     * The strip spans the full width at 10% of the height, for example 600×80 on a 600×800 view.
     */
    private void createMessageView(int width, int height)
    {
        this.messageView = new TextView(this.context);
        TextViewCompat.setTextAppearance(messageView, R.style.SmallTextStyle);
        messageView.setTextColor(Color.parseColor("#D4FB79"));
        TextViewCompat.setTextAppearance(messageView, R.style.LightShadowText);
        messageView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        messageView.setTypeface(null, Typeface.BOLD);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        messageView.setShadowLayer(2.5f, 6, 8, Color.argb(200,0,0,0));

        messageWidth = width;
        messageHeight = (int)(height * 0.10);
    }

    /**
     * Fades opacity from 1 to 0 over 500 ms, reversing forever, until clearLastMove calls
     * clearAnimation.
     */
    private synchronized void blinkStone(int x, int y)
    {
        ImageView view = stoneViews[y][x];
        if (view == null) return;

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    private void removeMessage()
    {
        this.removeView(messageView);
    }

    /**
     * Returns true only when a last move existed at another point and was cleared; with no last
     * move, or the same point, nothing changes. x and y must be unflipped to match lastMove.
     */
    public boolean clearLastMoveIfOther(int x, int y)
    {
        if (lastMove[0] >= 0)
        {
            if (x != lastMove[0] || y != lastMove[1])
            {
                clearLastMove();
                return true;
            }
        }
        return false;
    }

    public boolean hasLastMove()
    {
        return lastMove[0] >= 0;
    }


    /**
     * factor is a fraction of the width: with 600px and 0.25, x < 150 passes.
     */
    public boolean isLeftOf(float x, float factor)
    {
        return x < boardWidth * factor;
    }

    public boolean hasSize()
    {
        return boardWidth > 0;
    }

    public boolean isRightOf(float x, float factor) {
        return x > boardWidth * factor;
    }

    /**
     * x and y are display intersections, with no flip applied. While shown, later calls return at
     * once, so moving the crosshair needs hideCrosshair first.
     */
    public void showCrosshair(int x, int y)
    {
        if (crosshairShown) return;

        if (boardWidth <= 0)
        {
            return;
        }

        // horizontal line for row
        LayoutParams params = new LayoutParams(boardWidth, 4);
        params.leftMargin = 0;
        // The 4px line starts 2px above the intersection so that it is centred on it.
        params.topMargin = (int)(gridTop + cellHeight * y - 2);
        removeView(crosshairRow);
        addView(crosshairRow, params);

        // vertical line for column
        params = new LayoutParams(4, boardHeight);
        params.leftMargin = (int)(gridLeft + cellWidth * x - 2);
        params.topMargin = 0;
        addView(crosshairColumn, params);

        crosshairShown = true;
    }


    /**
     * winner == 1 shows the win image; any other value shows the loss image.
     */
    public void animateResult(int winner)
    {
        final ImageView image = new ImageView(this.context);

        // image to be scaled
        image.setImageDrawable(winner == 1 ? winImage : lossImage);

        int height = winner == 1 ? winImageHeight : lossImageHeight;
        int width = winner == 1 ? winImageWidth : lossImageWidth;

        int destWidth = 10;
        // Starts 10px wide with the image's aspect ratio, for example 200×100 gives 10×5.
        int destHeight = destWidth * height / width;

        // starting view size
        LayoutParams params = new RelativeLayout.LayoutParams(destWidth, destHeight);
        // Example: on a 600px board the scale is 312/10 = 31.2, so the image ends at 52% of the
        // width. The default pivot is the view centre, so it grows in place.
        float scale = boardWidth * 0.52f / destWidth;

        int left = (boardWidth - destWidth) / 2;
        int top = (boardHeight - destHeight) / 2;
        params.leftMargin = left;
        params.topMargin = top;
        addView(image, params);

        // apply scale animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX",  new float[] {scale} );
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY",  new float[] {scale} );
        scaleX.setDuration(800) ;
        scaleY.setDuration(800);

        // start animation
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The image is removed once scaling ends, so nothing is left on the board
                // afterwards.
                removeView(image);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (this.touchListener != null)
        {
            this.touchListener.onBoardTouch(event);
        }
        // Returning true claims the gesture, so the listener keeps getting the move and up events
        // after a down.
        return true;
    }

    /**
     * Takes unflipped coordinates and converts them for display. A blinking stone from an earlier
     * call is left as it is; clearLastMove or clearLastMoveIfOther removes it.
     */
    public void placeStone(int x, int y, int stone)
    {
        if (flipped)
            updateStone(15, 14 - x, 14 - y, stone, 2);
        else
            updateStone(15, x, y, stone, 2);

        lastMove[0] = x;
        lastMove[1] = y;
    }


    public void clearLastMove()
    {
        if (lastMove[0] >= 0)
        {
            int lx = flipped ? 14 - lastMove[0] : lastMove[0];
            int ly = flipped ? 14 - lastMove[1] : lastMove[1];
            ImageView view = stoneViews[ly][lx];
            // Stops the blink before the view is removed.
            if (view != null) view.clearAnimation();

            // Passing stone 0 removes the last-move stone view completely, not just its marker.
            updateStone(15, lx, ly, 0, 0);
        }

        lastMove[0] = -1;
    }

    public int columnAt(float x)
    {
        // Rounds to the nearest column, for example x=85 on a 600px board gives 65/40 + 0.5 =
        // 2.125, so column 2; the result is in display coordinates.
        return (int)(((x - gridLeft)/cellWidth+100)+.5-100);
    }

    public int rowAt(float y)
    {
        return (int)(((y - gridTop)/cellHeight+100)+.5-100);
    }

    public void hideCrosshair()
    {
        if (crosshairShown)
        {
            removeView(crosshairRow);
            removeView(crosshairColumn);
            crosshairShown = false;
        }
    }

    /**
     * Rebuilds all 225 points. Board values are read at unflipped (x, y) and drawn at the flipped
     * (lx, ly).
     */
    public void setBoardState(Board board, boolean flipped, int maxMove, boolean revealAll, boolean darkBoard)
    {
        // The fields start false, so a first call that is light and unflipped keeps the background
        // from the layout.
        if (darkBoard != this.darkBoard || flipped != this.flipped) // if board style or orientation is changed
        {
            int id;
            if (darkBoard)
                if (flipped) id = R.drawable.board_n1; else id = R.drawable.board_n0;
            else
                id = R.drawable.board;

            this.setBackgroundResource(id);
        }

        this.flipped = flipped;
        this.revealAll = revealAll;
        this.darkBoard = darkBoard;

        for (int y = 0; y < 15; y++)
        {
            for (int x = 0; x < 15; x++)
            {
                int lx = x;
                int ly = y;

                if (flipped)
                {
                    lx = 14 - x;
                    ly = 14 - y;
                }

                // stone at this position
                int stone = board.stoneAt(x, y);

                // position in the Board (Board always keeps original position, so it may be flipped to reflect mirror mode)
                int index = y * 32 + x;

                boolean last = board.lastMoveIndex == index;

                TextView moveLabel = moveLabels[ly][lx];

                int num = board.moveNumbers[index];
                if ((maxMove < 0 || num < board.numberingStart) && !revealAll) // hide the move number unless it is to be shown or reveal mode is enabled
                {
                    // Example: with numberingStart 10, move 4 is hidden unless revealAll is set.
                    num = -1;
                }

                // numbered stones get no last move flag
                updateStone(15, lx, ly, stone, num >= 0 ? 0 : last ? 1 : 0);

                if (num >= 0)
                {
                    if (moveLabel == null)
                    {
                        moveLabel = new TextView(context);
                        moveLabel.setGravity(Gravity.CENTER);
                        moveLabel.setTypeface(null, Typeface.NORMAL);

                        AutofitHelper autofit =
                                AutofitHelper.create(moveLabel);
                        // The text starts at cellHeight/5.5, about 7.3 for 40px cells, and
                        // AutofitHelper shrinks it to one line no smaller than 4.
                        autofit.setMaxTextSize(cellHeight / 5.5f);
                        autofit.setTextSize(cellHeight / 5.5f);
                        autofit.setMinTextSize(4.0f);
                        autofit.setMaxLines(1);
                        autofit.setEnabled(true);

                        moveLabels[ly][lx] = moveLabel;

                        int left = (int)(gridLeft + cellWidth * lx - labelWidth / 2.0 - 1);
                        // Centres the label on the intersection, then shifts it 1px left and up
                        // and a further 5% of its height up.
                        int top = (int)(gridTop + cellHeight * ly - labelHeight / 2.0 - 1 - labelHeight * 0.05);

                        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
                        ((RelativeLayout.LayoutParams)params).leftMargin = left;
                        ((RelativeLayout.LayoutParams)params).topMargin = top;

                        addView(moveLabel, params);
                    }
                    // num is zero-based, so move 0 shows "1"; Locale.ENGLISH keeps the digits
                    // ASCII.
                    String numberString = String.format(Locale.ENGLISH, "%d", num + 1);
                    moveLabel.setText(numberString);

                    // text color (stone complimental)
                    int textColor = Color.parseColor("#000000");
                    // Black stones (1) get white numbers and all others get black ones.
                    if (stone==1) textColor = Color.parseColor("#ffffff");
                    moveLabel.setTextColor(textColor);
                }
                else
                {
                    if (moveLabel != null)
                    {
                        removeView(moveLabel);
                        moveLabels[ly][lx] = null;
                    }
                }
            }
        }

        // A message starting with "vs-" is not shown, and a null message clears the strip.
        if (board.message != null && !board.message.startsWith("vs-"))
            showMessage(board.message);
        else
            removeMessage();
    }
}

/*
 * Runs timed "make a four" puzzles: the user plays one side and the board answers with a winning
 * or blocking move. SolverSession drives it: its callbacks load a problem into solutionHistory,
 * start the clock, and later swap in the result layout. Each tap goes through onBoardTouch,
 * onBoardCell and isPlayable, then playMove. playMove records the move and posts the reply on
 * replyHandler after 300 ms. refreshBoard then rebuilds gameBoard from solutionHistory, so the
 * history is the single source of board state. moveCount counts only moves made since the problem
 * loaded, and its parity tells whether a reply is still pending.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SolvingActivity extends BaseActivity2
    implements SolverSession.SolverListener, BoardView.TouchListener, ProblemPool.ProblemPoolListener {

    boolean pendingUpdate = false;
    String loadGameId;
    TextView titleLabel;
	BoardView boardView;
	TextView whoToPlayLabel;

    Drawable blackStoneDrawable;
    Drawable whiteStoneDrawable;
    ImageView playerColorView;

	Board gameBoard;
    int moveCount;

    int hoverX = -1;
    int hoverY = -1;

    long remainingTimeMs;
    long lastTickSeconds;
    AdView adView;

    SolverSession solverSession;
    Countdown countdown;
    /** Posts the computer's reply 300 ms after a move; undoMoves drops a reply still to come. */
    final Handler replyHandler = new Handler();

    ProblemPool problemPool;

    Button undoButton;
    TextView difficultyLabel;
    TextView correctRatioLabel;
    TextView clockView;
    int layoutId;

    MoveHistory solutionHistory;

    /**
     * A tap is accepted only when a board exists, it is not finished, and moveCount is even. An
     * odd count means the user's move is down but its reply has not been posted yet. Coordinates
     * must also fall on the 15x15 grid and hit an empty point.
     */
    private boolean isPlayable(int x, int y) {
        if (gameBoard == null) return false;
        if (gameBoard.finished) return false;

        if ((moveCount & 1) == 1) {
            return false;
        }

        if (x < 0 || x >= 15) return false;
        if (y < 0 || y >= 15) return false;

        return gameBoard.stoneAt(x, y) == 0;
    }

    // gameStatus: 0 = in progress, 1 = solved, -1 = failed
    private boolean refreshBoard(int gameStatus) {
        int SENTE = 0;

        if (!boardView.hasSize()) {
            pendingUpdate = true;
            return false;
        }
        pendingUpdate = false;

        // In a live attempt the difficulty and ratio labels are hidden and the button means
        // resign. Otherwise it means retry, and the labels show the problem's difficulty and ploss
        // as a percentage of pwin + ploss, e.g. ploss 3, pwin 1 gives 75.0.
        if (solverSession.state.live) {
            difficultyLabel.setAlpha(0.0f);
            correctRatioLabel.setAlpha(0.0f);

            undoButton.setText(R.string.resign_s);
        } else {
            undoButton.setText(R.string.solving_retry);

            int difficulty = (int) solverSession.state.newPR;
            difficultyLabel.setText(String.format(getString(R.string.solving_difficulty_format), difficulty));

            int total = solverSession.state.pwin + solverSession.state.ploss;
            float ratio = total == 0 ? 0.0f : solverSession.state.ploss * 100.0f / total;
            correctRatioLabel.setText(String.format(getString(R.string.correct_ratio_format), ratio, solverSession.state.ploss, total));
            difficultyLabel.setAlpha(1.0f);
            correctRatioLabel.setAlpha(1.0f);
        }
        // The board is rebuilt from scratch each time so it always matches solutionHistory,
        // including after undoMoves has popped moves.
        gameBoard = new Board();

        gameBoard.loadMoves(solutionHistory);
        if (gameStatus == -1) {
            gameBoard.finished = true;
        }

        boardView.setBoardState(gameBoard, false, -1, false, true);

        // initialMoveCount is the problem's own move count, so undo or resign appears only once
        // the user has added a move.
        undoButton.setVisibility(gameBoard.getMoveCount() > initialMoveCount ? View.VISIBLE : View.INVISIBLE);

        // Even history length means black is to move, e.g. 4 moves gives black and 5 gives white.
        int color = SENTE + solutionHistory.moveCount();
        int colorMod = color & 1;

        whoToPlayLabel.setText(colorMod == 0 ? R.string.black_turn : R.string.white_turn);
        playerColorView.setImageDrawable(colorMod == 0 ? blackStoneDrawable : whiteStoneDrawable);

        // A solved live attempt stops only the live search. A failed live attempt ends the session
        // with reason "dead".
        if (gameStatus == 1) {
            if (solverSession.state.live) {
                stopLiveSearch();
            }
        } else if (gameStatus == -1 && solverSession.state.live) {
            endGame("dead");
        }


        if (gameStatus != 0) {
            boardView.animateResult(gameStatus);
        }

        return false;
    }

	private void loadGameById(String loadGameId) {
		this.progressDialog.show();
		SolverSession.getInstance().loadGame(loadGameId);
	}

    private boolean playMove(int x, int y) {
        // MOVE_5 counts as a legal move and later passes status 1 to refreshBoard. Any result
        // other than MOVE_OK or MOVE_5 is rejected with a toast.
        Board.MoveResult checkResult = gameBoard.tryMove(x, y);
        int numOfFives = 0;
        if (checkResult == Board.MoveResult.MOVE_5) {
            numOfFives = 1;
        } else if (checkResult != Board.MoveResult.MOVE_OK) {
            showMoveError(checkResult);
            return false;
        }

        // A legal move is still rejected unless it makes a four, so every user move must threaten.
        if (!gameBoard.makesFour(x, y)) {
            showToast(R.string.not_4);
            return false;
        }

        solutionHistory.addMove(x, y);
        moveCount++;

        // Whatever cancelCountdown returns is subtracted from remainingTimeMs. It returns 0 when
        // no countdown is running. The reply below restarts the clock from this value.
        remainingTimeMs -= cancelCountdown();
        refreshBoard(numOfFives);

		// Progress is saved right after the user's move, before any reply is added.
		solverSession.saveProgress();

        // A five ends the attempt, so no reply is scheduled. Otherwise moveCount is now odd and
        // stays odd until this Runnable adds the reply.
        if (numOfFives == 0) {
            replyHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // 0 = in progress, 1 = solved, -1 = failed
                        int gameStatus = -1;

                        // A reply is a single int holding x = reply % 32 and y = reply / 32. For
                        // example, 231 gives x 7 and y 7. A negative value means no such move.
                        int reply = gameBoard.findWinningMove();

                        if (reply >= 0) {
                            solutionHistory.addMove(reply % 32, reply / 32);
                            moveCount++;
                        } else {
                            reply = gameBoard.findDefendingMove();

                            if (reply >= 0) {
                                solutionHistory.addMove(reply % 32, reply / 32);
                                moveCount++;

                                // Status stays -1 unless the user can still make a four after
                                // this fallback reply (0). It becomes 1 when there is no reply at all.
                                gameBoard.loadMoves(solutionHistory);
                                if (gameBoard.canContinue()) {
                                    gameStatus = 0;
                                }
                            } else {
                                gameStatus = 1;
                            }
                        }

                        // The clock restarts with at least 5000 ms, so a user left with 1200 ms
                        // gets 5000 ms for the next move.
                        long newRemainingTimeMs = remainingTimeMs;
                        if (newRemainingTimeMs < 5000) newRemainingTimeMs = 5000;
                        startCountdown(newRemainingTimeMs);

                        refreshBoard(gameStatus);
                    }
                },
                300
            );
        }

        return true;
    }

    private void showMoveError(Board.MoveResult checkResult) {
        if (checkResult == Board.MoveResult.MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN) {
            showToast(R.string.notify_first_move_not_tengen);
        } else if (checkResult == Board.MoveResult.MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8) {
            showToast(R.string.notify_second_move_not_tengen8);
        } else if (checkResult == Board.MoveResult.MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24) {
            showToast(R.string.notify_third_move_not_tengen24);
        } else if (checkResult == Board.MoveResult.MOVE_ILLEGAL_6) {
            showToast(R.string.notify_6);
        } else if (checkResult == Board.MoveResult.MOVE_ILLEGAL_33) {
            showToast(R.string.notify_33);
        } else if (checkResult == Board.MoveResult.MOVE_ILLEGAL_44) {
            showToast(R.string.notify_44);
        }
    }

    /**
     * Toasts are centred so they show over the board rather than at the screen edge.
     */
    private void showToast(int messageId) {
        Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Each sound helper plays only when the "gameSFX" preference is on, which defaults to true.
     */
    private void playStoneSfx() {
        if (prefs.getBoolean("gameSFX", true)) SoundManager.getInstance().playStone();
    }

    private void playAlertSfx() {
        if (prefs.getBoolean("gameSFX", true)) SoundManager.getInstance().playAlert();
    }

    private void playWinSfx() {
        if (prefs.getBoolean("gameSFX", true)) SoundManager.getInstance().playWin();
    }

    private void playDefaultSfx() {
        playAlertSfx();
    }

    /**
     * Synchronized so two taps cannot both pass isPlayable before moveCount changes. The cell must
     * equal the one recorded on ACTION_DOWN.
     */
    private synchronized void onBoardCell(int x, int y) {
        if (x != hoverX || y != hoverY) return;
        if (isPlayable(x, y)) {
            if (playMove(x, y)) {
                playStoneSfx();
            }
        }
    }

    @Override
    public void onSolverStarted(SolverSession session) {
        progressDialog.dismiss();

        if (SolverSession.getInstance().state.live) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideAd();
            SolverSession.getInstance().saveProgress();
        } else {
            showAd();
        }

		solutionHistory = new MoveHistory();
		solutionHistory.load(session.state.pdata, session.state.isotope, 0);

        moveCount = 0;
        remainingTimeMs = solverSession.state.limit * 1000;
        lastTickSeconds = solverSession.state.limit;
        startCountdown(remainingTimeMs);
        gameBoard = new Board();
        gameBoard.loadMoves(solutionHistory);
        // Recorded after loading so refreshBoard can tell the problem's moves from the user's.
        initialMoveCount = gameBoard.getMoveCount();
        refreshBoard(0);
    }

    private void startSolving() {
        solverSession.start("renju");
    }

    @Override
    public void onSolverEvent(SolverSession session, SolverSession.SolverEvent event) {

    }

    /**
     * Sounds at most once per whole second, and only at 10 s or below or on multiples of 10. For
     * example, 47 s is silent, 40 s plays the default sound, 7 s the alert and 2 s the stone
     * sound. lastTickSeconds starts at the full limit, so the first tick stays silent.
     */
    private void onSecondsChanged(long seconds) {
        if (seconds == lastTickSeconds) return;
        boolean changed = seconds <= 10 || (seconds % 10) == 0;
        if (!changed) return;

        lastTickSeconds = seconds;

        if (seconds <= 2) playStoneSfx();
        else if (3 <= seconds && seconds <= 10) playAlertSfx();
        else playDefaultSfx();
    }

    @Override
    public void onSolverCommand(SolverSession session, String command) {
        // Only the "user" command is handled. Every other command is ignored.
        if (command.equals("user")) {
            onUserCommand();
        }
    }

    @Override
    public void onSolverNotice(SolverSession session, String notice) {

    }

    void onTimeUp() {
        endGame("timeup");
        UiHelper.showMessage(this, R.string.solving_timeup);
    }
    /**
     * Returns at once if this layout is already shown, so the content view and views are not
     * rebuilt. The posted Runnable runs after layout, when the board can read its size, then
     * reveals the content and runs any refresh deferred by refreshBoard.
     */
    void setupSolvingLayout() {
        if (layoutId == R.layout.activity_solving) return;
        layoutId = R.layout.activity_solving;
        setContentView(R.layout.activity_solving);
        setupAd();

		boardView = findViewById(R.id.board);
        whoToPlayLabel = findViewById(R.id.whoToPlayLabel);
        undoButton = findViewById(R.id.undoButton);
        difficultyLabel = findViewById(R.id.difficulty_label);
        correctRatioLabel = findViewById(R.id.correct_ratio_label);
        clockView = findViewById(R.id.clock_view);
        playerColorView = findViewById(R.id.player_color);
        titleLabel = findViewById(R.id.titleBar);

        boardView = findViewById(R.id.board);
        undoButton = findViewById(R.id.undoButton);
        difficultyLabel = findViewById(R.id.difficulty_label);
        correctRatioLabel = findViewById(R.id.correct_ratio_label);
        clockView = findViewById(R.id.clock_view);

        boardView.post(new Runnable() {
            @Override
            public void run() {
                boardView.readViewSize();

                ConstraintLayout layout = findViewById(R.id.content);
                layout.setAlpha(1.0f);

                if (pendingUpdate) {
                    refreshBoard(0);
                }
            }
        });

		titleLabel.setText(R.string.solving_game_title);
        undoButton.setVisibility(View.INVISIBLE);
        clockView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns early when already showing the result layout. Like the solving layout, the board
     * size is read in a post, and a deferred showResultUpdate runs there.
     */
    void setupResultLayout() {
        if (layoutId == R.layout.solving_result) return;
        layoutId = R.layout.solving_result;
        setContentView(R.layout.solving_result);

        adView = findViewById(R.id.solving_result_banner);
        ViewGroup.LayoutParams adParams = adView.getLayoutParams();
        adParams.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(adParams);

        AdHelper ad = new AdHelper(this);
        if (ad.isAdEnabled()) {
            adView.loadAd(ad.buildRequest());
        }

        boardView = findViewById(R.id.board);

        boardView.post(new Runnable() {
            @Override
            public void run() {
                boardView.readViewSize();

                ConstraintLayout layout = findViewById(R.id.content);
                layout.setAlpha(1.0f);

                if (pendingUpdate) {
                    showResultUpdate();
                }
            }
        });

    }

    /**
     * Nothing is shown unless the rating rose. Reaching a new dan wins over a win count. A win
     * count shows at every 10 below 100 and at every 100, e.g. 30 or 200 but not 150.
     */
    void showAchievement(float newRating, float oldRating, int uwin) {
        if (newRating <= oldRating) return;

        int oldDan = UiHelper.toDan((int) oldRating);
        int newDan = UiHelper.toDan((int) newRating);

        String message = null;

        if (oldDan < newDan) {
            message = getString(R.string.solving_achievement_dan_format, UiHelper.formatDan(this, newDan, false));
        } else if (uwin < 100 && (uwin % 10 == 0) || (uwin % 100 == 0)) {
            message = getString(R.string.solving_achievement_win_format, uwin);
        }

        if (message == null) return;

        AchievementDialog dlg = new AchievementDialog(this,
                getString(R.string.solving_achieved_following), message, ProblemPool.ICON, ""
        );
        dlg.show();
    }

    @Override
    public void onSolverFinished(SolverSession session) {

        progressDialog.dismiss();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (SolverSession.getInstance().state.error == null) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupResultLayout();
                    showResultUpdate();
                }
            }, 300);

        }
    }

    /**
     * Like refreshBoard, this defers itself through pendingUpdate until the board view has a size.
     * It then reloads the problem's moves, resets moveCount, and fills the rating change and
     * result labels from the session state.
     */
    boolean showResultUpdate() {
        if (!boardView.hasSize()) {
            pendingUpdate = true;
            return false;
        }

        pendingUpdate = false;

        float newUR = SolverSession.getInstance().state.newUR;
        float oldUR = SolverSession.getInstance().state.oldUR;
        int newDan = UiHelper.toDan((int)newUR);
        String ratingText = UiHelper.formatDan(this, newDan, true);
        String updownText = UiHelper.formatChange(oldUR, newUR);

        int difficultyLevel = (int)SolverSession.getInstance().state.newPR;
        int pwin = SolverSession.getInstance().state.pwin;
        int ploss = SolverSession.getInstance().state.ploss;

        TextView updateLabel = findViewById(R.id.update_label);
        updateLabel.setText(ratingText + " " + updownText);

        showAchievement(newUR, oldUR, SolverSession.getInstance().state.newUWin);

        solutionHistory = new MoveHistory();
        solutionHistory.load(SolverSession.getInstance().state.pdata, SolverSession.getInstance().state.isotope, 0);
        moveCount = 0;

        gameBoard.loadMoves(solutionHistory);

        boardView.setBoardState(gameBoard, false, -1, false, true);

        // Same formula as refreshBoard: ploss as a percentage of pwin + ploss, 0 when both are 0.
        float ratio = pwin + ploss == 0 ? 0.0f :(ploss * 100.0f / (pwin + ploss));
        TextView solvedLabel = findViewById(R.id.solved_label);
        TextView correctRatioLabel = findViewById(R.id.correct_ratio_label);

        solvedLabel.setText(newUR > oldUR ?
            getString(R.string.solved_problem_difficulty_format, difficultyLevel) :
            getString(R.string.failed_to_solve_problem_difficulty_format, difficultyLevel));

        int total = pwin + ploss;
        correctRatioLabel.setText(getString(R.string.total_correct_ratio_format, ratio, ploss, total));

        whoToPlayLabel = findViewById(R.id.whoToPlayLabel);
        playerColorView = findViewById(R.id.player_color);

        int color = solutionHistory.moveCount();
        int colorMod = color & 1;

        whoToPlayLabel.setText(colorMod == 0 ? R.string.teban_sente : R.string.teban_gote);
        playerColorView.setImageDrawable(colorMod == 0 ? blackStoneDrawable : whiteStoneDrawable);

        return true;
    }

    void showClock(long leftTimeInMs) {
        // Rounds up to whole seconds, so 1500 ms shows 2 and 1 ms shows 1, while 0 shows 0.
        long leftSeconds = (leftTimeInMs + 999) / 1000;

        clockView.setText(String.valueOf(leftSeconds));
    }

    void endGame(String reason) {
        cancelCountdown();
        solverSession.finish(reason);
    }

    void hideAd() {
        adView.setVisibility(View.INVISIBLE);
    }

    void setupAd() {
        adView = findViewById(R.id.adView);
        ViewGroup.LayoutParams adParams = adView.getLayoutParams();
        adParams.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(adParams);

        AdHelper ad = new AdHelper(this);
        if (ad.isAdEnabled()) {
            adView.loadAd(ad.buildRequest());
        }
    }

    void undoMoves() {
        // Pops exactly moveCount moves, which rewinds to the problem's start and keeps its own
        // moves.
        replyHandler.removeCallbacksAndMessages(null); // a reply still to come
        while (moveCount > 0) {
            solutionHistory.undoMove();
            moveCount--;
        }
    }

    void confirmResign() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.are_you_sure_resign);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				endGame("resign");
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

    }

    void showAd() {
        adView.setVisibility(View.VISIBLE);
    }

	void stopLiveSearch() {
        cancelCountdown();

		solverSession.stopLive();
    }

    /**
     * Returns what the stopped Countdown reports, or 0 when none is running. The field is cleared
     * so a later call does nothing.
     */
    long cancelCountdown() {
        long leftTime = 0;

        if (countdown != null) {
            leftTime = countdown.stop();
            countdown = null;
        }
        return leftTime;
    }

    void startCountdown(final long limitMs) {
        // Only live attempts are timed. Any running countdown is stopped first so two never tick
        // at once.
        if (!solverSession.state.live) return;

        cancelCountdown();

        final long startTime = System.currentTimeMillis();

        countdown = new Countdown(startTime, new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                long elapsedTime = currentTime - startTime;
                // The elapsed time is clamped at zero in case the system clock moves backwards.
                // Time left is measured from this start, not from the previous countdown.
                if (elapsedTime < 0) elapsedTime = 0;

                long leftTimeInMs = limitMs - elapsedTime;
                showClock(leftTimeInMs);

                // At zero or below, the countdown is cancelled before onTimeUp so the time-up path
                // runs once.
                if (leftTimeInMs <= 0) {
                    cancelCountdown();
                    onTimeUp();
                }

                long leftSeconds = (leftTimeInMs + 999) / 1000;

                onSecondsChanged(leftSeconds);
            }
        });
    }

    int initialMoveCount = 0;

    @Override
	public void resetProblems() {
		ProblemManager2.getInstance().reset();
	}

    /**
     * A tap counts only if it is pressed and released on the same cell. Moving off hides the
     * crosshair and moving back shows it again.
     */
    @Override
    public void onBoardTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int boardX = boardView.columnAt(x);
        int boardY = boardView.rowAt(y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hoverX = boardX;
                hoverY = boardY;
                boardView.showCrosshair(boardX, boardY);
                break;

            case MotionEvent.ACTION_MOVE:
                if (hoverX == boardX && hoverY == boardY) {
                    boardView.showCrosshair(boardX, boardY);
                } else {
                    boardView.hideCrosshair();
                }
                break;

            case MotionEvent.ACTION_UP:
                boardView.hideCrosshair();

                if (boardX == hoverX && boardY == hoverY) {
                    onBoardCell(boardX, boardY);
                }
        }
    }

    /**
     * The old board is marked finished so taps on it are refused. When no problems remain, the
     * pool is refilled and this returns without starting a problem.
     */
    public void onClickContinueSolving(View v) {
        if (gameBoard != null) {
            gameBoard.finished = true;
        }
        ProblemManager2.getInstance().setPool(ProblemPool.forVariant("renju"));
        if (ProblemManager2.getInstance().remaining() <= 0) {
            problemPool.refill();
            return;
        }

        setupSolvingLayout();
        ProblemManager2.getInstance().nextProblem();

        startSolving();
    }

    public void onClickQuit(View v) {
        setupSolvingLayout();
        refreshBoard(0);
    }

    /**
     * Without a live session this acts as retry and rewinds the user's moves. During a live
     * attempt it asks to confirm resigning.
     */
    public void onClickUndo(View v) {
		if (SolverSession.getInstance().state == null || !SolverSession.getInstance().state.live) {
            undoMoves();
            refreshBoard(0);
		} else {
			confirmResign();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setupSolvingLayout();

		solverSession = SolverSession.getInstance();
		solverSession.addListener(this);

		Resources res = getResources();
		blackStoneDrawable = ResourcesCompat.getDrawable(res, R.drawable.black_clam, null);
		whiteStoneDrawable = ResourcesCompat.getDrawable(res, R.drawable.white_clam, null);

		Intent intent = getIntent();
		// An id passed from the history list replays that past game. Without one, a new problem
		// starts.
		this.loadGameId = intent.getStringExtra("loadGameId");

		if (this.loadGameId != null) {
			loadGameById(loadGameId);
		} else {
			startSolving();
		}
		problemPool = new ProblemPool(this, 20);
    }

    @Override
    public void onPause() {
        SoundManager.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SoundManager.getInstance().resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SolverSession.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SolverSession.getInstance().stop("renju");
        SolverSession.getInstance().removeListener(this);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        super.onStop();
    }
}

/*
 * Lets the user solve one problem of a set on a 15x15 board. Each tap becomes a move that must be
 * legal and must make a four, and 300 ms later the program replies with a winning move or a block.
 * problem holds the current move list, movesMade counts moves added on top of its starting
 * position, and showProblem rebuilds game from problem on every redraw. Touches pass through
 * onBoardTouch, which accepts only a release on the cell where the press began, then onTap,
 * isPlayable and playMove. Undo and problem changes strip the added moves and cancel any pending
 * reply.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class ProblemActivity extends Activity implements BoardView.TouchListener {
	String setId;
	int problemCount;
	MoveHistory problem;
	/**
	 * Moves added since the problem was loaded; user and reply alternate starting with the user,
	 * so an even count means it is the user's turn.
	 */
	int movesMade;
	/**
	 * Parity of the problem's starting move count, used only to pick the turn label (0 black, 1
	 * white).
	 */
	int sideToMove;

	Board game;
	BoardView boardView;
	AdView adView;

	TextView setLabel;
	TextView numberLabel;
	TextView turnLabel;
	private ImageView solvedMark;
	/**
	 * Set when showProblem runs before the board has a size, so the runnable posted in setupBoard
	 * draws once layout is done.
	 */
	private boolean redrawPending = false;

	private SharedPreferences prefs;
	private final Handler replyHandler = new Handler();

	/**
	 * Cell under the last ACTION_DOWN; -1 until the first press.
	 */
	int touchX = -1;
	int touchY = -1;

	private boolean isPlayable(int x, int y) {
		if (game.finished) return false;
		// An odd count means the user's move is in but the delayed reply has not been added yet,
		// so taps in that window are ignored.
		if ((movesMade & 1) == 1) return false; // not user's turn
		if (x < 0 || x >= 15 || y < 0 || y >= 15) return false;

		return (game.stoneAt(x, y) == 0); // empty?
	}

	private boolean playMove(int x, int y) {
		boolean gameOver = false;
		
		// Anything other than a normal move or a five is refused with a notice naming the broken
		// rule.
		Board.MoveResult result = game.tryMove(x, y);
		if (result == Board.MoveResult.MOVE_OK) {
			gameOver = false;
		} else if (result == Board.MoveResult.MOVE_5) {
			// win
			gameOver = true;
		} else {
			// Illegal move
			showIllegalMoveNotice(result);
			return false;
		}

		// Even a legal move is refused, with a notice, unless it makes a four; nothing is then
		// added to problem.
		if (!game.makesFour(x, y)) {
			showToast(R.string.not_4);
			return false;
		}

		// Only after both checks is the move recorded; showProblem then rebuilds game from
		// problem, so the drawn board includes it.
		problem.addMove(x, y);
		movesMade++;

		showProblem(gameOver ? 1 : 0);

		if (!gameOver) { // opponent's move
			// The reply is posted on replyHandler so that undoAllMoves can cancel it with
			// removeCallbacksAndMessages.
			replyHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Moves come packed as x + 32*y; e.g. 103 decodes to x = 103 % 32 = 7 and y =
					// 103 / 32 = 3.
					int move = game.findWinningMove();
					if (move >= 0) {
						problem.addMove(move % 32, move / 32);
						movesMade++;
						showProblem(-1); // user lost
					} else {
						move = game.findDefendingMove();
						if (move >= 0) {
							problem.addMove(move % 32, move / 32);
							movesMade++;
							// game is reloaded with the reply included so that canContinue judges
							// the new position; if it returns false the user is shown as having
							// lost.
							game.loadMoves(problem);
							showProblem(game.canContinue() ? 0 : -1);
						} else {
							// With neither a winning reply nor a defending move found, the user is
							// shown as the winner.
							showProblem(1); // user won
						}
					}

				}}, 300);				
		}

		return true;
	}

	private void showIllegalMoveNotice(Board.MoveResult result) {
		if (result == Board.MoveResult.MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN) {
			showToast(R.string.notify_first_move_not_tengen);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8) {
			showToast(R.string.notify_second_move_not_tengen8);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24) {
			showToast(R.string.notify_third_move_not_tengen24);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_6) {
			showToast(R.string.notify_6);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_33) {
			showToast(R.string.notify_33);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_44) {
			showToast(R.string.notify_44);
		}
	}

	private void showToast(int stringId) {
		Toast toast = Toast.makeText(ProblemActivity.this, stringId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void playSoundIfEnabled() {
		if (prefs.getBoolean("gameSFX", true)) {
			SoundManager.getInstance().playMoveSound();
		}
	}

	private synchronized void onTap(int touchX, int touchY) {
		if (touchX != this.touchX || touchY != this.touchY) return;

		if (isPlayable(touchX, touchY)) {
			// The sound plays only when playMove accepted the move.
			if (playMove(touchX, touchY))
				playSoundIfEnabled();
		}
	}

	private void setupAds() {
		adView = (AdView) findViewById(R.id.adView);
		ViewGroup.LayoutParams lp = adView.getLayoutParams();
		// The banner height is set to the smart-banner height in pixels for this device before the
		// request is loaded.
		lp.height = AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(lp);

		AdHelper adHelper = new AdHelper(this);
		adView.loadAd(adHelper.buildRequest());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_problem);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setLabel = (TextView)findViewById(R.id.problemSetLabel);
		numberLabel = (TextView)findViewById(R.id.problemNumberLabel);
		turnLabel = (TextView)findViewById(R.id.whoToPlayLabel);
		solvedMark = (ImageView)findViewById(R.id.solvedMark);

		boardView = (BoardView)findViewById(R.id.board);
		setupBoard();

		Intent intent = getIntent();
		setId = intent.getStringExtra("setId");

		String setName = intent.getStringExtra("setName");

		// load problem set
		ProblemManager.getInstance().loadSet(this, setId);
		// loadSet must come first, since the count and current problem are read from the set
		// loaded into the ProblemManager singleton.
		problemCount = ProblemManager.getInstance().getProblemCount();
		problem = ProblemManager.getInstance().getCurrentProblem();
		movesMade = 0;
		// E.g. a problem with 5 starting moves gives 1, so white's turn is shown.
		sideToMove = problem.moveCount() & 1;

		game = new Board();
		game.loadMoves(problem);

		setLabel.setText(setName);
		showProblem(0);

		setupAds();
	}

	void setupBoard() {
		boardView = (BoardView)findViewById(R.id.board);

		// The view's width and height are known only after layout, so the size is set from a
		// posted runnable, and a draw that showProblem skipped earlier is redone there.
		boardView.post(new Runnable() {
			@Override
			public void run() {
				boardView.setBoardSize(boardView.getWidth(), boardView.getHeight());
				if (redrawPending) {
					showProblem(0);
				}
			}
		}
		);		
	}

	/**
	 * Show board.
	 * 
	 * @param gameOverState	0: not over yet, -1: you lost, 1: you won
	 * @return always false
	 */
	boolean showProblem(int gameOverState) {
		// Without a board size nothing is drawn; the request is remembered through redrawPending.
		if (!boardView.hasSize()) {
			redrawPending = true;
			return false;
		}

		redrawPending = false;

		// The index is zero-based, so the first of 20 problems shows "No. 1/20".
		numberLabel.setText(String.format(Locale.ENGLISH, "No. %d/%d", problem.getIndex() + 1, problemCount));
		turnLabel.setText(sideToMove == 0 ? R.string.black_turn : R.string.white_turn);

		game = new Board();
		game.loadMoves(problem);
		// A lost position is marked finished so isPlayable refuses taps until undo or a problem
		// change rebuilds game.
		if (gameOverState == -1)
			game.finished = true;

		boardView.setBoardState(game, false, -1, false, true);
		if (gameOverState != 0) {
			if (gameOverState > 0) {
				// Only a win marks the current problem solved, and the solved mark set below then
				// shows it.
				ProblemManager.getInstance().markSolved();
			}
			showResult(gameOverState);
		}

		solvedMark.setVisibility(ProblemManager.getInstance().isSolved() ? View.VISIBLE : View.INVISIBLE);
		return false;
	}

	@Override
	public void onBoardTouch(MotionEvent e) {
		// Pixels are turned into cells before the switch, so a drag that stays inside one cell
		// still counts as a tap.
		final int touchX = boardView.columnAt(e.getX());
		final int touchY = boardView.rowAt(e.getY());

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.touchX = touchX;
			this.touchY = touchY;
			boardView.showCrosshair(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.touchX == touchX && this.touchY == touchY) {
				boardView.showCrosshair(touchX, touchY);
			} else {
				// Sliding off the start cell only hides the crosshair; the saved cell stays, so
				// sliding back shows it again.
				boardView.hideCrosshair();
			}
			break;
		case MotionEvent.ACTION_UP:
			boardView.hideCrosshair();
			// A release on the start cell is a tap; a release elsewhere drops the gesture.
			if (touchX == this.touchX && touchY == this.touchY) {
				onTap(touchX, touchY);
			}
			break;
		}
	}
	
	void undoAllMoves() {
		replyHandler.removeCallbacksAndMessages(null); // a reply still to come
		// Removes exactly the moves added here, newest first, so problem keeps its starting
		// position.
		while (movesMade > 0) {
			problem.undoMove();
			--movesMade;
		}
	}

	void showResult(int result) {
		final ProblemActivity activity = this;
		final int gameOverState = result;

		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				UiHelper.showMessage(activity, gameOverState > 0 ? R.string.you_win : R.string.you_lose);
			}}, 300);		
	}

	/*
	 * Button Events
	 */

	public void onClickNextProblem(View view) {
		// Added moves are undone before switching, since after moveProblem the old problem would
		// otherwise keep them.
		undoAllMoves();

		// Any view other than prevButton steps forward one problem.
		int direction = view.getId() == R.id.prevButton ? -1 : 1;

		problem = ProblemManager.getInstance().moveProblem(direction);
		movesMade = 0;
		sideToMove = problem.moveCount() & 1;
		showProblem(0);
	}

	public void onClickUndo(View view) {
		undoAllMoves();
		showProblem(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();

		// Sound is paused together with the ad; onResume resumes both.
		SoundManager.getInstance().pause();
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		SoundManager.getInstance().resume(this);
	}
}

/*
 * Runs the Android screen for one online gomoku game. It starts or joins a game from the launching
 * intent through the shared GameSession, receives that session's callbacks, and switches between
 * the loading, waiting, playing (position), watch/replay and result layouts. Most callbacks run
 * resetScreen, then chooseLayout, then refreshGame. refreshGame rebuilds a Board from the
 * session's moves up to currentMove and redraws the player labels, the board and the clocks. Board
 * drawing must wait until the BoardView has a measured width, so pendingRedraw and pendingUpdate
 * record deferred work that the posted Runnable of each layout replays. Per-side Countdown objects
 * run the clocks and are stopped to report the time consumed with each move, resignation or
 * timeout.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the session listener, the popup-menu listener and the board touch
 * listener, so all three event sources read and change the same fields below.
 */
public class GameActivity extends GameBaseActivity implements GameSession.GameListener, PopupMenu.OnMenuItemClickListener, BoardView.TouchListener
{
	/**
	 * Minimum gap between two showings of the reconnect dialog. showReconnectDialog skips a new
	 * showing within this many milliseconds of the last one, and cancelReconnectDialog resets the
	 * timer to 0.
	 */
	private static final long RECONNECT_DISPLAY_INTERVAL_MS = 5000;

	/**
	 * Set from GameSession.getInstance in startGameFromIntent and nulled in releaseGame. Callbacks
	 * and timer tasks that can run after onStop check it for null before use.
	 */
	private GameSession gameSession;
	private ProgressDialog loadingDialog;
	private ProgressDialog reconnectDialog;
	private long lastDisconnectShownTime = 0;
	private View contentView;
	/**
	 * Time the game-start popup was shown, or 0. startClocks holds a countdown back until 4000 ms
	 * after this time, and beginGame clears it.
	 */
	private long lastPopupTime;
	private Dialog popupDialog;
	/**
	 * A non-null entry means that side's clock is running; stopCountdown stops it and sets the
	 * entry back to null.
	 */
	private Countdown[] countdowns; // Index = side.
	private AdView bannerAd;

	// Game state.
	private Board kifRecord;
	// View state during playing.
	private boolean boardFlipped = false;
	/**
	 * Passed to BoardView.setBoardState; only the numerics menu items change it, and only while a
	 * board layout is showing.
	 */
	private boolean numericsShown = false;
	/**
	 * Board cell under the last ACTION_DOWN. On the position layout a tap counts only when
	 * ACTION_UP lands on this same cell, and handleBoardTap checks it again; -1 means no cell has
	 * been recorded.
	 */
	private int touchDownX = -1;
	private int touchDownY = -1;
	// If editStartMove >= 0 the board is in editing mode and editMoves holds the added moves.
	int editStartMove;
	/**
	 * Moves encoded with Board.encode. Index 0 is the move right after editStartMove, and
	 * tryEditMove cuts the list back whenever a new move branches from an earlier position.
	 */
	ArrayList<Integer> editMoves;
	// 0..number of moves, or -1 for the latest move.
	private int currentMove = -1;
	private boolean pendingRedraw = false; // True if refreshGame() ran before the board was measured.
	private boolean pendingUpdate = false; // True if it should rebuild kif records and refresh layout.

	// Last announced remaining time (in seconds).
	private long lastAnnouncedSeconds;

	// UI state.
	private BoardView boardView;
	private Button firstButton;
	private Button prevButton;
	private Button nextButton;
	private Button lastButton;
	private TextView clock0Label;
	private TextView clock1Label;
	private TextView player0NameView;
	private TextView player1NameView;
	private ImageView player0Icon;
	private ImageView player1Icon;
	private Drawable blackStone;
	private Drawable whiteStone;
	/**
	 * Cached so that updatePlayerLabels replaces an icon drawable only when the colour actually
	 * changes; each layout switch resets it to -1 so the freshly inflated icons get set.
	 */
	private int player0Color; // 0:black, 1:white, -1:not ready
	private int player1Color;
	private Button resignButton;
	private TextView statusView;
	private TextView moveNotationView;
	/**
	 * Zero means the board of the current layout has not been measured yet. Each layout switch
	 * sets it to 0 and measureBoard fills it in. Touch handling, refreshGame, refreshBoard and
	 * updateWatcherCount return early while it is 0.
	 */
	private int boardWidth;
	private int boardHeight;
	private SharedPreferences prefs;

	/**
	 * Dialogs, the countdown array and the edit state are created once per activity instance. The
	 * game itself starts in onStart, so it begins again each time the activity becomes visible
	 * after onStop has released it.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);
		reconnectDialog = new ProgressDialog(this);
		reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		countdowns = new Countdown[2];

		// -1 marks that no kif editing is in progress; startKifEdit and stopKifEdit switch this
		// value.
		editStartMove = -1;
		editMoves = new ArrayList<Integer>();
		loadInterstitial();
		loadStoneDrawables();
	}

	@Override protected void onStart() {
		super.onStart();
		// prefs must be assigned before the game starts, because menu building and sound playback
		// read the "gameSFX" key from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		initState();
		startGameFromIntent();
	}

	private void initState() {
	}

	/**
	 * Clears the dialogs and deferred tasks, stops the clocks, leaves the game and removes this
	 * listener, so session callbacks stop reaching the hidden screen. onStart then joins again
	 * through startGameFromIntent.
	 */
	@Override protected void onStop() {
		super.onStop();
		resetScreen();
		releaseGame();
		dismissPopup();
	}

	/**
	 * A non-empty "id" extra shows the loading spinner and joins that game by id. Otherwise the
	 * waiting screen is shown and a new game is requested for gtype with the phrase, the custom
	 * time settings and the rule. When the intent has neither id nor gtype, the gtype of an
	 * already loaded session is reused. If gtype is still null, only the waiting screen appears
	 * and no request is sent.
	 */
	private void startGameFromIntent() {
		Intent intent = getIntent();
		String gtype = intent.getStringExtra("gtype");
		String rule = intent.getStringExtra("rule");
		String gameId = intent.getStringExtra("id");
		String phrase = intent.getStringExtra("phrase");
		int customTcb = intent.getIntExtra("customTcb", 0);
		int customTci = intent.getIntExtra("customTci", 0);
		if (gameId == null && gtype == null) {
			if (gameSession != null && gameSession.isLoaded())
				gtype = gameSession.info.gtype;
		}
		if (gameId != null && !gameId.equals(""))
			showLoading();
		else
			showWaitingScreen(gtype, phrase, customTcb, customTci, rule);
		// The listener is added only when no session reference is held; releaseGame drops the
		// reference, so a later start registers again instead of adding a duplicate.
		if (gameSession == null) {
			gameSession = GameSession.getInstance();
			gameSession.addListener(this);
		}
		if (gameId == null) {
			if (gtype != null)
				gameSession.requestGame(gtype, phrase, customTcb, customTci, 0, null, rule);
		} else {
			gameSession.joinGame(gtype, gameId, phrase);
		}
	}

	/**
	 * Both clocks stop before the game is left. The id comes from the intent, which onGameJoined
	 * overwrites with the joined game's id, so a game requested only by gtype is still left by its
	 * real id.
	 */
	private synchronized void releaseGame() {
		for (int i = 0; i < 2; i++)
			stopCountdown(i);
		String gameId = getIntent().getStringExtra("id");
		if (gameSession != null) {
			gameSession.leaveGame(gameId, account.userId, account.token);
			gameSession.removeListener(this);
			gameSession = null;
		}
	}

	/**
	 * The account token goes along only when the page being opened is the logged-in user's own
	 * page.
	 */
	private void openUserPage(String gtype, String userId) {
		cancelPendingAd();
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", userId);
		if (account.isLoggedIn() && account.userId.equals(userId))
			intent.putExtra("token", account.token);
		startActivity(intent);
	}

	/**
	 * A loaded, unfinished game is rejoined by its own id. A loaded, finished game only gets its
	 * screen reset. When nothing is loaded yet, the original request in the intent is repeated.
	 */
	@Override public void onReconnectRequest(GameSession session) {
		resetScreen();

		if (session.isLoaded()) {
			if (!session.info.finished) {
				UiHelper.cancelWaiting(this);
				session.joinGame(session.info.gtype, session.info.id, null);
			}
		} else {
			UiHelper.cancelWaiting(this);
			startGameFromIntent();
		}
	}

	@Override public void onGameFinished(GameSession session) {
		resetScreen();
		UiHelper.showMessage(this, R.string.game_is_finished);
	}

	/**
	 * The waiting_num label exists only on the waiting layout; on other layouts findViewById
	 * returns null and the count is dropped.
	 */
	@Override public void onWaitingCount(GameSession session, String gtype, int num) {
		resetScreen();
		TextView numLabel = (TextView)findViewById(R.id.waiting_num);
		if (numLabel != null)
			numLabel.setText(getString(R.string.waiting_num, num));
	}

	/**
	 * If the display was following the live game (-1), it is pinned to the final move count so the
	 * replay opens on the last position. chooseLayout(true) keeps a player on the position layout
	 * for the fade. The content fades to 0.7 alpha over 1200 ms, and then the result screen fades
	 * in over another 1200 ms and an ad may be shown.
	 */
	@Override public void onGameEnded(GameSession session) {
		resetScreen();
		findMyPlayerSlot();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		for (int i = 0; i < 2; i++)
			stopCountdown(i);
		if(currentMove == -1)
			currentMove = session.moveCount();
		chooseLayout(true);
		refreshGame();
		View v = this.findViewById(android.R.id.content);
		AlphaAnimation anim = new AlphaAnimation(1, 0.7f);
		anim.setDuration(1200);
		v.startAnimation(anim);
		// The Handler is created on the UI thread. TimerTask.run executes on the Timer's own
		// thread, so the view work is posted back through this Handler.
		final Handler handler = new Handler();
		new Timer(false).schedule(new TimerTask() {
			@Override public void run() {
				handler.post(new Runnable() {
					@Override public void run() {
						showResult(1200);
						maybeShowAd();
					}
				});
			}
		}, 1200);
	}

	/**
	 * Writes the joined id into the intent so that releaseGame and a later onStart use the real
	 * game. Screen-on is kept only for unfinished games, and lastAnnouncedSeconds is reset so the
	 * time announcements start afresh.
	 */
	@Override public void onGameJoined(GameSession session) {
		resetScreen();
		lastAnnouncedSeconds = 0;
		if (session.isLoaded()) {
			getIntent().putExtra("id", session.info.id);
			if (!session.info.finished)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		beginGame();
	}

	private void findMyPlayerSlot() {
		if (account.isLoggedIn() && gameSession.isLoaded()) {
			for (int i = 0; i < 2; i++) {
				if (account.userId.equals(gameSession.info.players[i].id)) {
					break;
				}
			}
		}
	}

	@Override public void onEventReceived(GameSession session, GameSession.GameEvent event) {
	}

	@Override public void onIdle(GameSession session) {
	}

	@Override public void onStateUpdated(GameSession session) {
		resetScreen();
		chooseLayout(false);
		refreshGame();
	}

	/**
	 * No dialog appears for finished games or for sessions that have not loaded yet.
	 */
	@Override public void onConnectionError(GameSession session, int errorCode) {
		if (session.isLoaded() && !session.info.finished)
			showReconnectDialog(errorCode);
	}

	/**
	 * Shows the reconnect dialog with code 99 and rejoins the same game by id right away, but only
	 * for a loaded, unfinished game.
	 */
	@Override public void onDisconnected(GameSession session) {
		if (session.isLoaded() && !session.info.finished) {
			showReconnectDialog(99);
			session.joinGame(session.info.gtype, session.info.id, null);
		}
	}

	/**
	 * For unfinished games only. A count of 1 during the first four moves is shown as 0, which
	 * leaves the status empty. Example: count 1 at move 3 gives an empty status, while count 1 at
	 * move 5 shows the watchers text.
	 */
	@Override public void onWatcherCountChanged(GameSession session, int count) {
		if (session.info.finished)
			return;
		if (count == 1 && session.moveCount() <= 4)
			count = 0;
		updateWatcherCount(count);
	}

	/**
	 * Expects "score" to hold at least five slash-separated fields: score, wins, losses, draws and
	 * difference. Expects "rank" to be "rank/players" with a zero-based rank. Example:
	 * "1520/10/5/1/12.3" and "0/200" display "1520(+12.3)", rank 1 of 200 and 10/5/1. A missing
	 * key or a non-numeric field throws.
	 */
	@Override public void onScoreUpdate(GameSession session, Map<String, String> message) {
		String name = message.get("name");
		String scoreText = message.get("score");
		String[] scores = scoreText.split("/");
		int score = Integer.parseInt(scores[0]);
		double diff = Double.parseDouble(scores[4]);
		// scoreStr == score + "(" + diff + ")"
		String scoreStr = score + "(" + String.format(Locale.ENGLISH, diff >= 0 ? "+%.1f" : "%.1f", diff) + ")";
		int w = Integer.parseInt(scores[1]);
		int l = Integer.parseInt(scores[2]);
		int d = Integer.parseInt(scores[3]);
		String rankText = message.get("rank");
		String[] ranks = rankText.split("/");
		int rank = Integer.parseInt(ranks[0]);
		int numPlayers = Integer.parseInt(ranks[1]);
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append("\n");
		sb.append(scoreStr);
		sb.append("\n");
		sb.append(getString(R.string.rankAmongFormat, rank + 1, numPlayers));
		sb.append("\n");
		sb.append(getString(R.string.win_loss_format, w, l, d, UiHelper.winRate(w, l, d)));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tournament_score_update);
		builder.setMessage(sb.toString());
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Player's move.
	@Override public void onBoardTouch(MotionEvent event) {
		// Touches are ignored until the session has loaded and measureBoard has passed a size to
		// the board view, because the cell lookup below needs that size.
		if (gameSession == null || !gameSession.isLoaded() || boardWidth == 0)
			return;
		float x = event.getX();
		float y = event.getY();
		int c = boardView.columnAt(x);
		int r = boardView.rowAt(y);
		// DOWN records the cell and shows the crosshair. MOVE keeps the crosshair only while the
		// finger stays in that cell. UP on the watch layout outside editing steps back for taps in
		// the left 30% and forward for taps in the right 30%, and does nothing in the middle. In
		// edit mode, or on the position layout with a matching cell, UP goes to handleBoardTap.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = c;
			touchDownY = r;
			previewMove(c, r);
			break;
		case MotionEvent.ACTION_UP:
			hideHint();
			if (currentLayout == R.layout.game_watch) {
				if (editStartMove < 0) {
					if (boardView.isLeftOf(x, 0.3f))
						kifGoPrev(null);
					else if (boardView.isRightOf(x, 0.7f))
						kifGoNext(null);
					else
						// Do nothing.
						break;
				} else {
					handleBoardTap(c, r);
				}
			} else {
				if (c == touchDownX && r == touchDownY)
					handleBoardTap(c, r);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchDownX == c && touchDownY == r)
				previewMove(c, r);
			else
				hideHint();
			break;
		default:
			break;
		}
	}

	public void kifGoFirst(View v) {
		gotoMove(0);
	}

	/**
	 * A finished game or an edit jumps to the explicit last number. A live game uses -1, so that
	 * moves arriving later keep being followed.
	 */
	public void kifGoLast(View v) {
		int lastMove = totalMoves();
		if (gameSession.info.finished || editStartMove >= 0)
			gotoMove(lastMove);
		else
			gotoMove(-1);
	}

	/**
	 * Does nothing while following live (-1) or when already at the end. Stepping onto the last
	 * move of a live, unedited game switches to -1. Example: in a live game with 20 moves, 18 goes
	 * to -1; in a finished game, 18 goes to 19.
	 */
	public void kifGoNext(View v) {
		int lastMove = totalMoves();
		if (currentMove != -1 && currentMove < lastMove)
			gotoMove(gameSession.info.finished || currentMove + 1 < lastMove ||
					editStartMove >= 0 ? currentMove + 1 : -1);
	}

	/**
	 * From -1 this steps to one before the latest move. Example: with 20 moves, -1 goes to 19, and
	 * position 0 stays where it is.
	 */
	public void kifGoPrev(View v) {
		if (currentMove == 0)
			return;
		int lastMove = totalMoves();
		gotoMove(currentMove == -1 ? lastMove - 1 : currentMove - 1);
	}

	/**
	 * Shows the error text; its OK button closes the activity.
	 */
	@Override public void onError(GameSession session, String msg) {
		resetScreen();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@SuppressWarnings("unused")
	public void onClickCloseResult(View v) {
		// Leaving the result screen calls chooseLayout(false), which selects the watch layout for
		// a finished game so the record can be replayed.
		cancelPendingAd();
		chooseLayout(false);
		refreshGame();
	}

	public synchronized void onClickMenuButton(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		addGameMenuItems(popup.getMenu());
		popup.show();
	}

	/**
	 * Ignored while an interstitial is showing. Removing the "id" extra makes startGameFromIntent
	 * request a new game of the same gtype instead of rejoining the old one, and any edit in
	 * progress ends first.
	 */
	public void onClickPlayNow(View v) {
		if (isAdShown())
			return;
		cancelPendingAd();
		if (!account.isLoggedIn())
			startActivity(new Intent(this, LoginActivity.class));
		else {
			getIntent().removeExtra("id");
			stopKifEdit();
			startGameFromIntent();
		}
	}

	/**
	 * The tag is "gtype;userId", set by updatePlayerLabels and showResult. A tap on your own name
	 * during an unfinished game is ignored.
	 */
	public void onClickPlayer(View v) {
		if (gameSession == null)
			return;
		String playerId = (String)v.getTag();
		if (playerId == null)
			return;
		String[] ids = playerId.split(";", 0);
		String gtype = ids[0];
		String userId = ids[1];
		if (gameSession.isLoaded() && !gameSession.info.finished && userId.equals(account.userId))
			return;
		openUserPage(gtype, userId);
	}

	/**
	 * mySlot ^ 1 selects the other player's slot, so this needs mySlot to be 0 or 1. The result
	 * screen shows the report button only when the session is reportable.
	 */
	@SuppressWarnings("unused")
	public void onClickReport(View v) {
		Intent intent = new Intent(this, ReportActivity.class);
		GameSession.PlayerSlot player = gameSession.info.players[gameSession.mySlot ^ 1];
		intent.putExtra("opponentId", player.id);
		intent.putExtra("opponentName", player.name);
		intent.putExtra("gtype", gameSession.info.gtype);
		intent.putExtra("gameId", gameSession.info.id);
		startActivity(intent);
	}

	// Resign current game.
	public synchronized void onClickResign(@SuppressWarnings("unused") View v) {
		// After confirmation, stopping the countdown of the side to move gives the elapsed time
		// that is sent along with the resignation.
		if (gameSession.canPlay() && !gameSession.info.finished) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.are_you_sure_resign);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					int side = gameSession.currentSide();
					int timeTaken = stopCountdown(side);
					gameSession.resign(timeTaken);
				}});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { /* Nothing to do. */ }});
			builder.create().show();
		}
	}

	public void onClickTweetGame(View v) {
		cancelPendingAd();
		tweetGame();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game, menu);
		return true;
	}

	@Override public boolean onMenuItemClick(MenuItem item) {
		return handleMenuItem(item);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Always update menu items as they differ between screens.
		if (gameSession.isLoaded()) {
			menu.findItem(R.id.action_tweet).setVisible(
					gameSession.info.finished || gameSession.mySlot == -1);

			menu.findItem(R.id.action_send_kif).setVisible(
					gameSession.info.finished);

			// Editing is offered only outside the result screen, for finished or spectated games,
			// when no edit is running, and never for gtype "tsuitate"; addGameMenuItems uses the
			// same test.
			menu.findItem(R.id.action_edit_kif).setVisible(
					!gameSession.info.gtype.equals("tsuitate") &&
					currentLayout != R.layout.game_result &&
					(gameSession.info.finished || gameSession.mySlot == -1) &&
					editStartMove < 0);

			menu.findItem(R.id.action_stop_edit_kif).setVisible(
					(gameSession.info.finished || gameSession.mySlot == -1) &&
					editStartMove >= 0);

			boolean sfxPref = prefs.getBoolean("gameSFX", true);
			menu.findItem(R.id.action_turn_on_sfx).setVisible(
					currentLayout != R.layout.game_result && !sfxPref);
			menu.findItem(R.id.action_turn_off_sfx).setVisible(
					currentLayout != R.layout.game_result && sfxPref);

			menu.findItem(R.id.action_flip_board).setVisible(
					currentLayout == R.layout.game_watch);

			menu.findItem(R.id.action_go_to_top).setVisible(
					gameSession.info.finished || gameSession.mySlot == -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The game is marked inactive in UiHelper and sound resources are released while paused;
	 * onResume reverses both.
	 */
	@Override public void onPause() {
		UiHelper.setGameActive(this, false);
		SoundManager.getInstance().release();
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
		UiHelper.setGameActive(this, true);
		SoundManager.getInstance().attach(this);
	}

	/**
	 * Rebuilt each time the menu button is pressed, so the items match the current layout, the
	 * edit mode, the sound preference and the game state. Spectators (mySlot -1) get the same
	 * extra items as finished games.
	 */
	private void addGameMenuItems(Menu menu) {
		if (gameSession.isLoaded()) {
			if (gameSession.info.finished || gameSession.mySlot == -1)
				menu.add(0, R.id.action_tweet, 0, R.string.action_tweet);
			if (gameSession.info.finished)
				menu.add(0, R.id.action_send_kif, 0, R.string.action_send_kif);
			if (!gameSession.info.gtype.equals("tsuitate") &&
					currentLayout != R.layout.game_result &&
					(gameSession.info.finished || gameSession.mySlot == -1) &&
					editStartMove < 0)
				menu.add(0, R.id.action_edit_kif, 0, R.string.action_edit_kif);
			if ((gameSession.info.finished || gameSession.mySlot == -1) && editStartMove >= 0)
				menu.add(0, R.id.action_stop_edit_kif, 0, R.string.action_stop_edit_kif);

			boolean sfxPref = prefs.getBoolean("gameSFX", true);
			if (currentLayout != R.layout.game_result && !sfxPref)
				menu.add(0, R.id.action_turn_on_sfx, 0, R.string.action_turn_on_sfx);
			if (currentLayout != R.layout.game_result && sfxPref)
				menu.add(0, R.id.action_turn_off_sfx, 0, R.string.action_turn_off_sfx);

			if (currentLayout == R.layout.game_watch) {
				menu.add(0, R.id.action_flip_board, 0, R.string.action_flip_board);
				if (numericsShown)
					menu.add(0, R.id.action_numerics_off, 0, R.string.action_numerics_off);
				else
					menu.add(0, R.id.action_numerics_on, 0, R.string.action_numerics_on);
			}
			if (gameSession.info.finished && currentLayout != R.layout.game_result)
				menu.add(0, R.id.action_show_result, 0, R.string.action_show_result);
			if (gameSession.info.finished || gameSession.mySlot == -1)
				menu.add(0, R.id.action_go_to_top, 0, R.string.action_go_to_top);
			addExtraMenuItems(menu);
		}
	}

	/**
	 * The numerics items change the flag and redraw only while a board layout is active. Any
	 * exception from sendKif, such as no app handling the mail intent, shows a message instead of
	 * propagating.
	 */
	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_flip_board:
			flipBoard();
			return true;
		case R.id.action_numerics_on:
			if (isBoardActive()) {
				numericsShown = true;
				rebuildKifRecord();
				refreshBoard(false);
			}
			return true;
		case R.id.action_numerics_off:
			if (isBoardActive()) {
				numericsShown = false;
				rebuildKifRecord();
				refreshBoard(false);
			}
			return true;
		case R.id.action_edit_kif:
			startKifEdit();
			return true;
		case R.id.action_stop_edit_kif:
			stopKifEdit();
			return true;
		case R.id.action_show_result:
			showResult(0);
			return true;
		case R.id.action_send_kif:
			try {
				sendKif();
			} catch (Exception e) {
				UiHelper.showMessage(this, R.string.mail_not_supported);
			}
			return true;
		case R.id.action_turn_on_sfx:
			confirmSfxToggle(true);
			return true;
		case R.id.action_turn_off_sfx:
			confirmSfxToggle(false);
			return true;
		case R.id.action_tweet:
			tweetGame();
			return true;
		case R.id.action_go_to_top:
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and removes the
			// activities above it, this one included.
			Intent goTop = new Intent(this, MainActivity.class);
			goTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goTop);
			return true;
		default:
			return handleOtherMenuItem(item);
		}
	}

	private void addExtraMenuItems(Menu menu) {
	}

	private boolean handleOtherMenuItem(MenuItem item) {
		return false;
	}

	// Shows the appropriate view depending on game state.
	private synchronized void chooseLayout(boolean show_starting_dialog) {
		// && binds tighter than ||. Spectators therefore get the watch layout in every case, and
		// players of a finished game get it unless show_starting_dialog is true; onGameEnded
		// passes true to stay on the position layout during the end fade.
		if (gameSession.mySlot == -1 || gameSession.info.finished && !show_starting_dialog) {
			// Show watch screen.
			showWatchLayout();
		} else {
			showPositionLayout();
		}
	}

	/**
	 * Loaded once in onCreate and reused whenever updatePlayerLabels switches the colour icons.
	 */
	private void loadStoneDrawables() {
		Resources res = getResources();
		blackStone = ResourcesCompat.getDrawable(res, R.drawable.black_clam, null);
		whiteStone = ResourcesCompat.getDrawable(res, R.drawable.white_clam, null);
	}

	private void showPositionLayout() {
		// Returning when already shown keeps repeated refreshes from inflating the layout again. A
		// switch rebinds every view field, resets the cached icon colours and sets boardWidth to
		// 0, so drawing waits for the posted measurement.
		if (currentLayout == R.layout.game_position)
			return;

		currentLayout = R.layout.game_position;
		disposeAd();
		setContentView(currentLayout);
		contentView = findViewById(R.id.content);
		boardView = (BoardView)findViewById(R.id.board);
		clock0Label = (TextView)findViewById(R.id.clock0);
		clock1Label = (TextView)findViewById(R.id.clock1);
		player0NameView = (TextView)findViewById(R.id.player0_name);
		player1NameView = (TextView)findViewById(R.id.player1_name);
		player0Icon = (ImageView)findViewById(R.id.player0_color);
		player1Icon = (ImageView)findViewById(R.id.player1_color);
		player0Color = -1;
		player1Color = -1;
		resignButton = (Button)findViewById(R.id.resign_button);

		statusView = (TextView)findViewById(R.id.status);

		moveNotationView = (TextView)findViewById(R.id.move_notation);

		boardWidth = 0;
		// The Runnable is queued on the UI thread behind the pending layout pass, so the board has
		// a size when it runs. It then replays whatever refreshGame or refreshBoard deferred while
		// boardWidth was 0.
		boardView.post(new Runnable() {
			public void run() {
				measureBoardLayout();
				if (pendingRedraw)
					refreshGame();
				if (pendingUpdate && isBoardActive()) {
					boolean gofwd = rebuildKifRecord();
					updatePlayerLabels();
					refreshBoard(getCurrentNotation() != null && gofwd);
				}
			}
		});
	}

	/**
	 * Each layout has its own AdView id. The banner height is set to the smart-banner height for
	 * this device before the request is loaded.
	 */
	private void setupResultAd() {
		bannerAd = (AdView)findViewById(R.id.game_result_banner);
		ViewGroup.LayoutParams lp = bannerAd.getLayoutParams();
		lp.height = AdSize.SMART_BANNER.getHeightInPixels(this);
		bannerAd.setLayoutParams(lp);

		AdHelper adHelper = new AdHelper(this);
		bannerAd.loadAd(adHelper.buildRequest());
	}

	private void setupWatchAd() {
		bannerAd = (AdView)findViewById(R.id.adView);
		ViewGroup.LayoutParams lp = bannerAd.getLayoutParams();
		lp.height = AdSize.SMART_BANNER.getHeightInPixels(this);
		bannerAd.setLayoutParams(lp);

		AdHelper adHelper = new AdHelper(this);
		bannerAd.loadAd(adHelper.buildRequest());
	}

	/**
	 * Called before every setContentView, so the AdView of the outgoing layout is destroyed
	 * together with it.
	 */
	private void disposeAd() {
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
	}

	private void showWatchLayout() {
		if (currentLayout == R.layout.game_watch)
			return;

		// Same steps as the position layout, plus the replay buttons and a banner ad. The notation
		// view gets the edit background when an edit is already running, matching startKifEdit.
		currentLayout = R.layout.game_watch;
		disposeAd();
		setContentView(currentLayout);
		setupWatchAd();
		contentView = findViewById(R.id.content);
		boardView = (BoardView)findViewById(R.id.board);
		clock0Label = (TextView)findViewById(R.id.clock0);
		clock1Label = (TextView)findViewById(R.id.clock1);
		player0NameView = (TextView)findViewById(R.id.player0_name);
		player1NameView = (TextView)findViewById(R.id.player1_name);
		player0Icon = (ImageView)findViewById(R.id.player0_color);
		player1Icon = (ImageView)findViewById(R.id.player1_color);
		player0Color = -1;
		player1Color = -1;
		moveNotationView = (TextView)findViewById(R.id.move_notation);

		statusView = (TextView)findViewById(R.id.status);
		firstButton = (Button)findViewById(R.id.kif_first);
		prevButton = (Button)findViewById(R.id.kif_prev);
		nextButton = (Button)findViewById(R.id.kif_next);
		lastButton = (Button)findViewById(R.id.kif_last);

		if (editStartMove >= 0)
			moveNotationView.setBackground(new ColorDrawable(0xFFFFFF80));

		// Dim the content until the board has been measured.
		((ConstraintLayout)findViewById(R.id.content)).setAlpha(0.2f);
		boardWidth = 0;
		boardView.post(new Runnable() {
			public void run() {
				measureBoard();
				((ConstraintLayout)findViewById(R.id.content)).setAlpha(1.0f);
				if (pendingRedraw)
					refreshGame();
				if (pendingUpdate && isBoardActive()) {
					boolean gofwd = rebuildKifRecord();
					updatePlayerLabels();
					refreshBoard(getCurrentNotation() != null && gofwd);
				}
			}
		});
	}

	/**
	 * True only when the session has loaded and a layout with a board, position or watch, is
	 * showing; callers skip board rebuilding otherwise.
	 */
	private synchronized boolean isBoardActive() {
		if (!gameSession.isLoaded())
			return false;
		return currentLayout == R.layout.game_position ||
			   currentLayout == R.layout.game_watch;
	}

	private void measureBoard() {
		boardWidth = boardView.getWidth();
		boardHeight = boardView.getHeight();
		boardView.setBoardSize(boardWidth, boardHeight);
	}

	private void measureBoardLayout() {
		boardWidth = boardView.getWidth();
		boardHeight = boardView.getHeight();
		boardView.setBoardSize(boardWidth, boardHeight);
	}

	/**
	 * Players who set hideWatching see an empty status while seated in a game. Spectators and
	 * other players see the watcher count on the board layouts, or nothing when the count is 0.
	 */
	private void updateWatcherCount(int count) {
		if (boardWidth == 0)
			return;

		if (gameSession.mySlot >= 0 && account.hideWatching) {
			statusView.setText("");
			return;
		}

		if (currentLayout == R.layout.game_position ||
			currentLayout == R.layout.game_watch) {
			statusView.setText(count != 0 ? getString(R.string.watchers, count) : "");
		}
	}

	// Refreshes status texts, player labels and board.
	private synchronized void refreshGame() {
		// With no session there is nothing to draw. While the board is unmeasured, the request is
		// remembered in pendingRedraw and replayed by the layout's posted Runnable.
		if (gameSession == null)
			return;
		if (boardWidth == 0) {
			// The view is being initialized so it's not possible to call refreshBoard().
			pendingRedraw = true;
			return;
		}
		pendingRedraw = false;

		// During live play a player's orientation follows the seat: the board is flipped for slot
		// 1. Finished or spectated games keep whatever the flip menu set.
		if (!gameSession.info.finished && gameSession.mySlot >= 0)
			boardFlipped = gameSession.mySlot == 1;

		// Ignore if the board is not visible.
		if (!isBoardActive())
			return;

		// gofwd is true only when the rebuilt board holds more moves than before. Together with a
		// non-null notation it lets refreshBoard play the move sound.
		boolean gofwd = rebuildKifRecord();
		updatePlayerLabels();
		refreshBoard(getCurrentNotation() != null && gofwd);

		// Live games restart the countdown from the session clocks. Finished games show the static
		// clocks for the displayed move and, on the watch layout, the result text.
		if (!gameSession.info.finished) {
			// Restore countdown.
			startClocks();
		} else {
			updateClockLabels();
			if (currentLayout == R.layout.game_watch) {
				int result = gameSession.resultCode();
				statusView.setText(resultText(this, result, gameSession.mySlot, gameSession.info.players));
			}
		}
	}

	private void hideHint() {
		boardView.hideCrosshair();
	}

	private void flipBoard() {
		// Toggling the flip also swaps which slot is shown in each name and clock label, so
		// labels, clocks and board are all redrawn together.
		boardFlipped = !boardFlipped;
		if (isBoardActive()) {
			rebuildKifRecord();
			updatePlayerLabels();
			updateClockLabels();
			refreshBoard(false);
		}
	}

	private void beginGame() {
		// A finished game opened while following live (-1) goes straight to the result screen,
		// flipped when the user sat in slot 1. Otherwise a seated player in a live game is reset
		// to follow the latest move, and the start popup appears only before any move.
		lastPopupTime = 0;
		if (gameSession.isLoaded()) {
			if (gameSession.info.finished && currentMove == -1) {
				showResult(0);
				if (gameSession.mySlot == 1)
					boardFlipped = true;
			} else {
				if (!gameSession.info.finished && gameSession.mySlot >= 0)
					currentMove = -1;
				if (gameSession.moveCount() == 0)
					showGameStartDialog();
				chooseLayout(false);
				refreshGame();
			}
		}
	}

	/**
	 * Shows the names, dans and ratings of slot 0 (sente) and slot 1 (gote). The popup closes on
	 * its button or after 3500 ms, and lastPopupTime makes startClocks hold the countdown until
	 * the popup is gone.
	 */
	private void showGameStartDialog() {
		final Dialog dialog = new Dialog(GameActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.game_game);
		TextView senteName = (TextView)dialog.findViewById(R.id.sente_name);
		TextView goteName = (TextView)dialog.findViewById(R.id.gote_name);
		TextView senteDan = (TextView)dialog.findViewById(R.id.sente_dan);
		TextView goteDan = (TextView)dialog.findViewById(R.id.gote_dan);
		TextView senteRating = (TextView)dialog.findViewById(R.id.sente_rating);
		TextView goteRating = (TextView)dialog.findViewById(R.id.gote_rating);

		Button button = (Button)dialog.findViewById(R.id.close_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				onPopupClosed();
			}
		});

		// Only the opponent's details are hidden, and only in unfinished games. Names are hidden
		// only in games without a phrase. Example: with mySlot 1 and hideStats on, the sente
		// rating and dan show "--".
		boolean hideSenteRating =
				account.hideStats && !gameSession.info.finished && gameSession.mySlot == 1;
		boolean hideGoteRating =
				account.hideStats && !gameSession.info.finished && gameSession.mySlot == 0;
		boolean hideSenteName = account.hideName && gameSession.info.phrase == null &&
				!gameSession.info.finished && gameSession.mySlot == 1;
		boolean hideGoteName = account.hideName && gameSession.info.phrase == null &&
				!gameSession.info.finished && gameSession.mySlot == 0;

		senteName.setText(hideSenteName ? UiHelper.hiddenPlayerName() :
			gameSession.info.players[0].name);
		senteDan.setText(hideSenteRating ? "--" :
				UiHelper.formatDan(this, gameSession.info.players[0].dan, false));
		senteRating.setText(hideSenteRating ? "--" :
				"" + (int)gameSession.info.players[0].rating);
		if (!hideSenteRating)
			senteName.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(gameSession.info.players[0].rating)));
		goteName.setText(hideGoteName ? UiHelper.hiddenPlayerName() :
			gameSession.info.players[1].name);
		goteDan.setText(hideGoteRating ? "--" :
				UiHelper.formatDan(this, gameSession.info.players[1].dan, false));
		goteRating.setText(hideGoteRating ? "--" :
				"" + (int)gameSession.info.players[1].rating);
		if (!hideGoteRating)
			goteName.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(gameSession.info.players[1].rating)));

		dialog.show();
		popupDialog = dialog;

		// Auto-dismiss
		final Handler handler = new Handler();
		new Timer(false).schedule(new TimerTask() {
			@Override public void run() {
				handler.post(new Runnable() {
					@Override public void run() {
						dialog.dismiss();
						onPopupClosed();
					}
				});
			}
		}, 3500);

		lastPopupTime = System.currentTimeMillis();
	}

	private void onPopupClosed() {
	}

	/**
	 * Not cancelable, so a colour must be picked: the positive button selects colour 0 and the
	 * negative button colour 1.
	 */
	private void showSwapDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.swap1_select_color);
		builder.setPositiveButton(R.string.teban_sente, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				selectSide(0);
			}
		});
		builder.setNegativeButton(R.string.teban_gote, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				selectSide(1);
			}
		});
		AlertDialog alert = builder.create();
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(64, 0, 0, 0)));
		alert.show();
	}

	// Switches player icons and labels.
	private void updatePlayerLabels() {
		// Label 0 shows slot 0, or slot 1 when the board is flipped. The hide rules compare mySlot
		// with the other label's slot, so only the opponent is hidden. Icon colours come from the
		// board's colorOf, which can map a slot to white.
		int color0 = boardFlipped ? 1 : 0;
		int color1 = color0 ^ 1;
		GameSession.PlayerSlot slot0 = gameSession.info.players[color0];
		GameSession.PlayerSlot slot1 = gameSession.info.players[color1];

		boolean hideRating0 = account.hideStats &&
				!gameSession.info.finished && gameSession.mySlot == color1;
		boolean hideRating1 = account.hideStats &&
				!gameSession.info.finished && gameSession.mySlot == color0;
		boolean hideName0 = account.hideName && gameSession.info.phrase == null &&
				!gameSession.info.finished && gameSession.mySlot == color1;
		boolean hideName1 = account.hideName && gameSession.info.phrase == null &&
				!gameSession.info.finished && gameSession.mySlot == color0;

		player0NameView.setText(hideName0 ? UiHelper.hiddenPlayerName() :
				playerLabel(this, slot0, hideRating0));
		player1NameView.setText(hideName1 ? UiHelper.hiddenPlayerName() :
				playerLabel(this, slot1, hideRating1));
		String slot0Id = gameSession.info.gtype + ";" + slot0.id;
		String slot1Id = gameSession.info.gtype + ";" + slot1.id;
		player0NameView.setTag(slot0Id);
		player1NameView.setTag(slot1Id);

		int teban0 = kifRecord.colorOf(color0);
		int teban1 = kifRecord.colorOf(color1);
		if (player0Color != teban0) {
			player0Color = teban0;
			player0Icon.setImageDrawable(teban0 == 0 ? blackStone : whiteStone);
		}
		if (player1Color != teban1) {
			player1Color = teban1;
			player1Icon.setImageDrawable(teban1 == 0 ? blackStone : whiteStone);
		}
	}

	/**
	 * Common cleanup at the start of most callbacks: deferred tasks, the loading and reconnect
	 * dialogs, a pending ad and the board's last-move marker.
	 */
	private void resetScreen() {
		clearPendingTasks();
		loadingDialog.dismiss();
		cancelReconnectDialog();
		cancelPendingAd();
		clearBoardView();
	}

	private void clearBoardView() {
		if(boardView != null)
			boardView.clearLastMove();
	}

	private void showReconnectDialog(int errorCode) {
		// Example: a dialog shown at time t blocks another showing at t+3000, but one at t+6000
		// appears again. A cancel resets the time to 0, so the next error shows at once.
		long now = UiHelper.currentTimeMillis();
		if (lastDisconnectShownTime == 0 || now - lastDisconnectShownTime > RECONNECT_DISPLAY_INTERVAL_MS) {
			lastDisconnectShownTime = now;
			reconnectDialog.setMessage(getString(R.string.disconnected_errorcode_format, errorCode));
			reconnectDialog.show();
		}
	}

	private void cancelReconnectDialog() {
		lastDisconnectShownTime = 0;
		reconnectDialog.dismiss();
	}

	private void showLoading() {
		// The layout is swapped only when a different one is showing, but the spinner is shown on
		// every call.
		if (currentLayout != R.layout.loading) {
			disposeAd();
			currentLayout = R.layout.loading;
			setContentView(R.layout.loading);
		}
		loadingDialog.show();
	}

	/**
	 * When the waiting layout is already up it is not inflated again; only the title and phrase
	 * labels are updated.
	 */
	private void showWaitingScreen(String gtype, String phrase, int customTcb, int customTci, String rule)
	{
		// The screen is kept on while waiting; onGameEnded clears the flag.
		if (currentLayout != R.layout.game_waiting) {
			disposeAd();
			currentLayout = R.layout.game_waiting;
			setContentView(R.layout.game_waiting);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		TextView gtypeLabel = (TextView)findViewById(R.id.gtype_label);
		TextView phraseLabel = (TextView)findViewById(R.id.phrase_label);
		if (phrase != null)
			phraseLabel.setText(UiHelper.getPhrase(this, phrase));
		gtypeLabel.setText(buildTitle(gtype, customTcb, customTci, rule));
	}

	private String buildTitle(String gtype, int customTcb, int customTci, String rule) {
		// A nonzero custom time setting selects the formatted match title, otherwise the gtype
		// label. The rule "TANAKOV" adds a name prefix. Example: tcb 0 and tci 0 with no rule give
		// just the gtype label.
		String prefix = "TANAKOV".equals(rule) ? "Tarannikov " : "";
		if (customTcb == 0 && customTci == 0) {
			return prefix + GameFormats.gtypeLabel(this, gtype);
		} else {
			return prefix + UiHelper.formatMatchTitle(this, customTcb, customTci, 0);
		}
	}

	private synchronized void onTimeout(final int side) {
		// A timeout is reported only when the local player can move and the expired side is the
		// side to move. Because stopCountdown nulls the entry, a later tick of the same countdown
		// cannot report again.
		if (gameSession == null || !gameSession.canPlay())
			return;
		if (side != gameSession.currentSide())
			return;
		if (countdowns[side] != null) {
			int timeTaken = stopCountdown(side);
			gameSession.notifyTimeout(side, timeTaken);
		}
	}

	// Updates both clock labels and starts the countdown of the side to play.
	private synchronized void startClocks() {
		// If the start popup appeared less than 4000 ms ago, counting begins 4000 ms after it.
		// Example: popup at 10000 and now 11000 give begin 14000; otherwise begin is now.
		final int side = gameSession.currentSide();
		final long now = System.currentTimeMillis();
		final long begin = lastPopupTime > 0 && now - lastPopupTime < 4000 ? lastPopupTime + 4000 : now;
		// clocksAt(-1) gives the latest clock states. Both labels are refreshed and both
		// countdowns stopped, so at most the one started below runs.
		final ClockState[] clocks = gameSession.clocksAt(-1);
		for (int i = 0; i < 2; ++i) {
			updateClockLabel(boardFlipped ? (1 - i) : i, clocks[i]);
			stopCountdown(i);
		}
		GameSession.PlayerSlot playerInfo = gameSession.playerAt(side);
		// Local games show their clocks but never start a countdown.
		if (gameSession.info.local)
			return;

		// When the player to move has left, no countdown starts. The disconnection notice appears
		// only when the local user cannot move.
		if (playerInfo.left != 0) {
			if (!gameSession.canPlay()) {
				if (gameSession.mySlot >= 0)
					showStatusMessage(R.string.opponent_is_disconnected, Toast.LENGTH_SHORT);
				else
					showStatusMessage(R.string.player_is_disconnected, Toast.LENGTH_SHORT);
			}
			return;
		}

		// Each tick measures the time since begin. For a seated player watching the opponent's
		// turn, 1000 ms is taken off that time, with a floor of 0. Example: 2500 ms becomes 1500
		// and 600 becomes 0. The clock is advanced and drawn; on the player's own turn an expired
		// clock triggers onTimeout.
		countdowns[side] = new Countdown(begin, new Runnable() {
			@Override public void run() {
				if (gameSession == null)
					return;
				long lastUpdate = System.currentTimeMillis() - begin;
				if (gameSession.mySlot >= 0 && !gameSession.canPlay() && side == gameSession.currentSide() &&
					(lastUpdate -= 1000) < 0) {
					lastUpdate = 0;
				}
				ClockState clock = clocks[side].advance(lastUpdate);
				updateClockLabel(boardFlipped ? 1 - side : side, clock);
				if (gameSession.canPlay() && side == gameSession.currentSide()) {
					if (clock.isExpired())
						onTimeout(side);
					// Main time plus byoyomi in whole seconds. It is announced only when the side
					// to move is drawn in label position 0.
					long totalRemaining = (clock.remaining + clock.byoyomi) / 1000;
					int turnSide = boardFlipped ? (side ^ 1) : side;
					if (turnSide == 0)
						announceRemaining(totalRemaining);
				}
			}
		});
	}

	/**
	 * Repeated values return at once. Above 10 s, exactly 30 s gives a seconds toast and whole
	 * minutes give a minutes toast, both with a sound; other values stay silent and are not
	 * recorded. At 10 s and below, every new second plays the sound. Example: 120 shows 2 minutes,
	 * 45 does nothing and 7 beeps.
	 */
	private void announceRemaining(long remaining) {
		if (remaining == lastAnnouncedSeconds)
			return;
		boolean shouldPlaySound = true;
		String announcement = null;
		if (remaining > 10) {
			if (remaining == 30) {
				announcement = getString(R.string.remsec_alert_format, remaining);
			} else if (remaining % 60 == 0) {
				announcement = getString(R.string.remmin_alert_format, remaining / 60);
			} else {
				shouldPlaySound = false;
			}
		}
		if (shouldPlaySound || announcement != null)
			lastAnnouncedSeconds = remaining;
		if (announcement != null) {
			Toast toast = Toast.makeText(this, announcement, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		if (shouldPlaySound)
			playTurnSound();
	}

	private void playTurnSound() {
		if (prefs.getBoolean("gameSFX", true))
			SoundManager.getInstance().playTurn();
	}

	private void playEndSound(boolean win) {
		if (prefs.getBoolean("gameSFX", true))
			SoundManager.getInstance().playEnd();
	}

	private synchronized boolean canPlaceStone(int c, int r) {
		// Editing skips the finished, can-play and swap-wait checks. The bounds are a 15×15 grid,
		// and an occupied cell calls onStoneRejected before refusing.
		if (gameSession == null)
			return false;
		if ((gameSession.info.finished || !gameSession.canPlay()) && editStartMove < 0)
			return false;
		if (c < 0 || c >= 15 || r < 0 || r >= 15)
			return false;
		if (kifRecord.isWaitingSwap() && !kifRecord.swapChosen && editStartMove < 0)
			return false;
		if (kifRecord.stoneAt(c, r) != 0) {
			onStoneRejected();
			return false;
		}
		return true;
	}

	private void onStoneRejected() {
	}

	// Stops countdown of the indicated side.
	private int stopCountdown(int color) {
		// Returns Countdown.stop() cast to int, or 0 when that side had no running countdown.
		// Callers send the value as the time taken.
		int consumed = 0;
		if (countdowns != null && countdowns[color] != null) {
			consumed = (int)countdowns[color].stop();
			countdowns[color] = null;
		}
		return consumed;
	}

	private void dismissPopup() {
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
	}

	private void updateClockLabel(int color, ClockState clock) {
		// color selects the display position, not the slot. Remaining time is divided by 1000,
		// clamped at 0 and shown as mm:ss. Example: 125400 gives 125 seconds and "02:05".
		if (currentLayout != R.layout.game_position &&
			currentLayout != R.layout.game_watch)
			return;
		TextView label = color == 0 ? clock0Label : clock1Label;
		if (label == null)
			return;
		long remaining = clock.remaining / 1000;
		if (remaining < 0)
			remaining = 0;
		label.setText(String.format(Locale.ENGLISH, "%02d:%02d", remaining / 60, remaining % 60));
	}

	private void updateClockLabels() {
		ClockState[] clocks = getDisplayClocks();
		for (int i = 0; i < 2; ++i)
			updateClockLabel(boardFlipped ? (1 - i) : i, clocks[i]);
	}

	// Returns representative states of clocks adjusted to the currently
	// displayed move.
	private ClockState[] getDisplayClocks() {
		// Positions past editStartMove have no session clocks, so they show the clocks at the edit
		// start. Example: start 10 and current 13 read the clocks at 10.
		int beforeMove = currentMove;
		if (editStartMove >= 0 && beforeMove > editStartMove)
			beforeMove = editStartMove;
		return gameSession.clocksAt(beforeMove);
	}

	private int totalMoves() {
		// While editing, the total is the base position plus the edit moves. Example:
		// editStartMove 10 with 3 edit moves gives 13.
		return editStartMove >= 0 ? editStartMove + editMoves.size() : gameSession.moveCount();
	}

	private void startKifEdit() {
		// Not allowed for a seated player in a live game. Editing starts from the displayed move,
		// one earlier when that move has no notation. Next and last are disabled because no edit
		// moves exist yet.
		if (!gameSession.info.finished && gameSession.mySlot >= 0)
			return;
		editStartMove = currentMove == -1 ? gameSession.moveCount() : currentMove;
		String notation = getCurrentNotation();
		if (notation == null && editStartMove > 0)
			--editStartMove;
		currentMove = editStartMove;

		firstButton.setEnabled(currentMove > 0);
		prevButton.setEnabled(currentMove > 0);
		nextButton.setEnabled(false);
		lastButton.setEnabled(false);
		moveNotationView.setBackground(new ColorDrawable(0xFFFFFF80));
	}

	private void stopKifEdit() {
		// The display returns to the position where editing began, and the edit moves are dropped.
		currentMove = editStartMove;
		editStartMove = -1;
		editMoves.clear();
		if (isBoardActive()) {
			rebuildKifRecord();
			updatePlayerLabels();
			refreshBoard(false);
		}
		if (currentLayout == R.layout.game_watch)
			moveNotationView.setBackgroundResource(R.drawable.rounder_corner);
	}

	// Redraws the board and shows notices for the current position.
	private synchronized void refreshBoard(boolean hasNewMove) {
		// Counts every call, including the ones deferred while boardWidth is 0.
		++updateCount;
		if (boardWidth == 0) {
			// The view is being initialized so we can't update the board.
			pendingUpdate = true;
			return;
		}
		pendingUpdate = false;

		// active is true for finished or spectated games, while a seated player in a live game
		// gets false.
		boolean active = gameSession.info.finished || gameSession.mySlot == -1;
		boardView.setBoardState(kifRecord, boardFlipped, editStartMove, numericsShown, active);

		int lastMove = totalMoves();
		int displayMove = currentMove == -1 ? lastMove : currentMove;
		if (currentLayout == R.layout.game_watch) {
			firstButton.setEnabled(displayMove > 0);
			prevButton.setEnabled(displayMove > 0);
			nextButton.setEnabled(displayMove < lastMove);
			lastButton.setEnabled(displayMove < lastMove);
		}

		String ruleMessage = null;
		// During live play on the position layout, the swap and setup states are checked in this
		// order, and only the first state that holds produces a notice. Most notices appear only
		// when the local user can move.
		if (currentLayout == R.layout.game_position && !gameSession.info.finished) {
			if (kifRecord.isSetupPending()) {
				if (kifRecord.getMoveCount() == 0) {
					if (gameSession.canPlay())
						UiHelper.showAlert(this, 0, getString(R.string.swap1_you_setup));
				} else {
					String msg = gameSession.canPlay() ?
							getString(R.string.swap1_play_nextmove) :
							getString(R.string.swap1_opponent_setsup);
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
			} else if (kifRecord.isWaitingSwap() && !kifRecord.swapChosen) {
				if (gameSession.canPlay())
					showSwapDialog();
			} else if (kifRecord.isSwapped()) {
				if (gameSession.canPlay()) {
					String teban = getString(kifRecord.colorOf(gameSession.mySlot ^ 1) == 0 ?
							R.string.teban_sente : R.string.teban_gote);
					UiHelper.showAlert(this, 0, String.format(
							getString(R.string.swap1_opponent_selected_teban_and_yourturn_format), teban));
				}
			} else if (kifRecord.isSwapOffered()) {
				if (gameSession.canPlay()) {
					String teban = getString(kifRecord.colorOf(gameSession.mySlot ^ 1) == 0 ?
							R.string.teban_sente : R.string.teban_gote);
					UiHelper.showAlert(this, 0, String.format(
							getString(R.string.swap1_opponent_selected_teban_and_yourturn_format), teban));
				}
			} else if (kifRecord.canChooseColor()) {
				if (gameSession.canPlay()) {
					showSwapDialog();
				}
			} else if (kifRecord.isSwapReady()) {
				if (gameSession.canPlay()) {
					UiHelper.showAlert(this, 0, getString(R.string.swapped_and_your_teban));
				}
			}
		} else {
			// On the watch or result layout, or in a finished game, only the swapped state
			// produces a short toast.
			if (kifRecord.isSwapped())
				ruleMessage = getString(R.string.swap1_swapped);
			if (ruleMessage != null) {
				Toast toast = Toast.makeText(this, ruleMessage, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		}

		if (currentLayout == R.layout.game_position) {
			resignButton.setVisibility(
					!gameSession.info.finished && gameSession.canPlay() ? Button.VISIBLE : Button.INVISIBLE);
		}

		updateMoveNotation();

		// The sound plays only for a forward step onto a move that has a notation, as computed by
		// the caller.
		if (hasNewMove) {
			playEndSound(!gameSession.info.finished);
		}
	}

	private void updateMoveNotation() {
		// Shows the board's move count and the formatted notation, or "--" when the displayed
		// position has none.
		if (moveNotationView != null) {
			String notation = getCurrentNotation();
			moveNotationView.setText(String.format(getString(R.string.nth_move_format),
					kifRecord.getMoveCount(),
					notation == null ? "--" : Board.formatNotation(this, notation)));
		}
	}

	private void gotoMove(int moveNumber) {
		// Setting the same move again does nothing. Otherwise board, labels and clocks are rebuilt
		// for the new position.
		if (currentMove == moveNumber)
			return;
		currentMove = moveNumber;
		if (isBoardActive()) {
			boolean gofwd = rebuildKifRecord();
			updatePlayerLabels();
			refreshBoard(getCurrentNotation() != null && gofwd);
			updateClockLabels();
		}
	}

	/**
	 * Session moves come from moveAt(currentMove), which receives -1 when following live; a null
	 * result gives null. The colour of an edit move is (moveCount - 1) & 1, so 12 stones give
	 * colour 1.
	 */
	private String getCurrentNotation() {
		long numEdit = 0;
		// Positions past editStartMove come from editMoves. The stone colour is the parity of the
		// stone count. Example: start 10, current 12 gives editMoves[1].
		if (editStartMove >= 0 && (numEdit = currentMove - editStartMove) > 0) {
			int m = editMoves.get((int)(numEdit - 1));
			return Board.moveNotation((kifRecord.getMoveCount() - 1) & 1, Board.columnOf(m), Board.rowOf(m));
		}

		GameSession.MoveInfo move = gameSession.moveAt(currentMove);
		return move == null ? null : move.notation;
	}

	/**
	 * Incremented by refreshBoard on every call.
	 */
	int updateCount = 0;
	// Recreates the board state from game data.
	// Returns true if go-forward (new stone added), false if retract or same position.
	private synchronized boolean rebuildKifRecord() {
		// A new Board is built on each call instead of being changed in place. Only the move
		// counts are compared: going from 20 to 21 returns true, and 21 to 20 or 20 to 20 returns
		// false.
		int oldSize = kifRecord != null ? kifRecord.getMoveCount() : 0;
		kifRecord = new Board();
		kifRecord.load(gameSession, currentMove, editStartMove, editMoves);
		return kifRecord.getMoveCount() > oldSize;
	}

	/**
	 * Example: name "abc" with rating 1500.7 gives "abc [1500]". A rating of 0 with newR 1480
	 * gives "abc [1480]".
	 */
	private static String playerLabel(Context context, GameSession.PlayerSlot player, boolean hideRating)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(player.name);
		// The rating is appended only when hideRating is false; a rating of 0 falls back to newR.
		if (!hideRating) {
			sb.append(" ");
			sb.append("[");
			float rating = player.rating != 0 ? player.rating : player.newR;
			sb.append((int)rating);
			sb.append("]");
		}
		return new String(sb);
	}

	/**
	 * Result reasons 1, 2, 3, 4 and 6 select specific loss texts, and any other reason the generic
	 * one; getWinMessageRes uses the same mapping for wins.
	 */
	private static int getLoseMessageRes(int resultReason) {
		switch (resultReason) {
		case 1:
			return R.string.you_lose_resign;
		case 2:
			return R.string.you_lose_timeup;
		case 3:
			return R.string.you_lose_disconnect;
		case 4:
			return R.string.you_lose_tko;
		case 6:
			return R.string.you_lose_repetition;
		default:
			return R.string.you_lose;
		}
	}

	private static int getWinMessageRes(int resultReason) {
		switch (resultReason) {
		case 1:
			return R.string.you_win_resign;
		case 2:
			return R.string.you_win_timeup;
		case 3:
			return R.string.you_win_disconnect;
		case 4:
			return R.string.you_win_tko;
		case 6:
			return R.string.you_win_repetition;
		default:
			return R.string.you_win;
		}
	}

	// Returns human-readable message for game result.
	private static String resultText(Context context, int result, int mySlot,
			GameSession.PlayerSlot[] players)
	{
		// 0 means a draw and 30000 a cancelled game. Otherwise the ten-thousands digit minus 1 is
		// the winner, the thousands digit the reason and half the last three digits the margin.
		// Example: 21004 gives winner 1, reason 1 and margin 2.0. A result from 1 to 9999 gives
		// winner -1, a draw, and reason 5 or 6 picks its own draw text.
		if (result == 0)
			return context.getString(R.string.draw);
		if (result == 30000)
			return context.getString(R.string.Cancel);
		int winnerSide = result / 10000 - 1;
		int reason = result % 10000 / 1000;
		float margin = (result % 1000) / 2.0f;
		if (winnerSide == -1) {
			if (reason == 5)
				return context.getString(R.string.draw_jigo);
			else if (reason == 6)
				return context.getString(R.string.draw_repetition);
			return context.getString(R.string.draw);
		}
		// Spectators see the winner's name. Players see win or loss text, with the margin when it
		// is positive.
		if (mySlot == -1) {
			String winner = players[winnerSide].name;
			if (reason == 1)
				return String.format(context.getString(R.string._wins_toryo), winner);
			if (reason == 2)
				return String.format(context.getString(R.string._wins_time), winner);
			return String.format(context.getString(R.string._wins), winner);
		}
		if (mySlot == winnerSide) {
			if (margin > 0)
				return context.getString(R.string.you_win_by, margin);
			return context.getString(getWinMessageRes(reason));
		} else {
			if (margin > 0)
				return context.getString(R.string.you_lose_by, margin);
			return context.getString(getLoseMessageRes(reason));
		}
	}

	private void showWinTweet() {
		// Shows an achievement when the player's dan rose. Otherwise, for a win in a game without
		// a phrase, it shows one when oldW + 1 is a multiple of 100. Example: oldW 99 gives 100.
		// Values of 50 and above use the win-count texts, lower values the dan texts, and -9999
		// means nothing to show.
		int side = gameSession.resultCode() / 10000 - 1;
		GameSession.PlayerSlot player = gameSession.mySlot >= 0 ? gameSession.info.players[gameSession.mySlot] : null;
		int newD = player != null && player.newD > player.oldD ? player.newD : -9999;
		if (newD == -9999 && side >= 0 && side == gameSession.mySlot && gameSession.info.phrase == null && player.oldW > 0)
		{
			newD = player.oldW + 1;
			if (newD % 100 != 0)
				newD = -9999;
		}
		if (newD > -9999) {
			String hashtag = GameFormats.getGameHashtag(this, gameSession.info.gtype);
			String tweet = newD >= 50 ?
					getString(R.string.landmark_win_tweet_format,
							newD, gameSession.info.gtype, GameFormats.gtypeLabel(this, gameSession.info.gtype)) :
					getString(R.string.i_have_been_promoted, UiHelper.formatDan(this, newD, false), gameSession.info.gtype, hashtag);
			String newRank = newD >= 50 ? getString(R.string.win_format, newD) :
					UiHelper.formatDan(this, newD, false);
			new AchievementDialog(this,
					getString(R.string.achieved_following_format, hashtag),
					newRank, player.name, tweet).show();
		}
	}

	// Displays game result.
	private void showResult(long delay) {
		if (gameSession == null)
			return;
		// Clocks stop first. The result layout is inflated only once; with a positive delay it
		// fades in over that many milliseconds. The banner ad is set up on every call.
		for (int i = 0; i < 2; i++)
			stopCountdown(i);

		final int resultCode = gameSession.resultCode();
		final int winnerSide = resultCode / 10000 - 1;

		// Swap in 'result' page.
		if (currentLayout != R.layout.game_result) {
			currentLayout = R.layout.game_result;
			disposeAd();

			if (delay > 0) {
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.game_result, null, false);
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(delay);
				v.startAnimation(anim);
				setContentView(v);
			} else {
				setContentView(R.layout.game_result);
			}
		}

		setupResultAd();

		GameSession.PlayerSlot sente = gameSession.info.players[0];
		GameSession.PlayerSlot gote = gameSession.info.players[1];
		GameSession.PlayerSlot myInfo = gameSession.mySlot >= 0 ? gameSession.info.players[gameSession.mySlot] : null;

		TextView senteName = (TextView)findViewById(R.id.sente_name);
		TextView goteName = (TextView)findViewById(R.id.gote_name);
		TextView senteDan = (TextView)findViewById(R.id.sente_dan);
		TextView goteDan = (TextView)findViewById(R.id.gote_dan);
		TextView senteRating = (TextView)findViewById(R.id.sente_rating);
		TextView goteRating = (TextView)findViewById(R.id.gote_rating);
		TextView reportButton = (TextView)findViewById(R.id.report_button);

		senteName.setText(sente.name);
		senteName.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(sente.newR)));
		goteName.setText(gote.name);
		goteName.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(gote.newR)));

		String senteId = gameSession.info.gtype + ";" + sente.id;
		String goteId = gameSession.info.gtype + ";" + gote.id;
		senteName.setTag(senteId);
		goteName.setTag(goteId);

		// A raised dan blinks between full and 0.1 alpha with 1000 ms phases, repeated 100 times
		// after a 600 ms delay.
		if (sente.newD > sente.oldD) {
			Animation anim = new AlphaAnimation(1, 0.1f);
			anim.setDuration(1000);
			anim.setStartOffset(600);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(100);
			senteDan.startAnimation(anim);
		}

		if (gote.newD > gote.oldD) {
			Animation anim = new AlphaAnimation(1, 0.1f);
			anim.setDuration(1000);
			anim.setStartOffset(600);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(100);
			goteDan.startAnimation(anim);
		}

		senteDan.setText(UiHelper.formatDan(this, sente.newD, false));
		goteDan.setText(UiHelper.formatDan(this, gote.newD, false));

		senteRating.setText(formatRatingChange(sente.oldR, sente.newR));
		goteRating.setText(formatRatingChange(gote.oldR, gote.newR));

		TextView resultStrView = (TextView)findViewById(R.id.result_str);
		resultStrView.setText(resultText(
				this, resultCode, gameSession.mySlot, gameSession.info.players));

		// Achievement checks run only for seated players, since showWinTweet needs the player's
		// own slot.
		if (gameSession.mySlot >= 0) {
			showWinTweet();
		}

		// The report button stays invisible unless the session says the game is reportable.
		boolean reportable = gameSession.isReportable();
		reportButton.setVisibility(reportable ? TextView.VISIBLE : TextView.INVISIBLE);
	}

	/**
	 * A gain between 0 and 0.1 is shown as +0.1, so a small rise never reads +0.0. Example: old
	 * 1500 and new 1487.5 give "1487(-12.5)".
	 */
	private static String formatRatingChange(float oldR, float newR) {
		int r = (int)newR;
		float delta = newR - oldR;
		if (0 < delta && delta < 0.1)
			delta = 0.1f;
		StringBuilder sb = new StringBuilder();
		sb.append(r);
		sb.append("(");
		sb.append(delta >= 0 ? '+' : '-');
		sb.append(String.format(Locale.ENGLISH, "%.1f", Math.abs(delta)));
		sb.append(")");
		return new String(sb);
	}

	private void tweetGame() {
		// The game page address is built from gtype and game id. Ratings prefer oldR and fall back
		// to the current rating when oldR is 0.
		String url = "http://gameserver.example/" + gameSession.info.gtype + "/game/" + gameSession.info.id;
		GameSession.PlayerSlot sente = gameSession.playerAt(0);
		GameSession.PlayerSlot gote = gameSession.playerAt(1);
		int senteR = (int)sente.oldR;
		int goteR = (int)gote.oldR;
		if (senteR == 0)
			senteR = (int)sente.rating;
		if (goteR == 0)
			goteR = (int)gote.rating;
		String message = getString(R.string.kif_tweet_format,
				sente.name, senteR, gote.name, goteR,
				url,
				GameFormats.getGameHashtag(this, gameSession.info.gtype));
		Intent intent = new Intent(this, TwitterClientActivity.class);
		intent.putExtra("tweet", message);
		startActivity(intent);
	}

	private void previewMove(int touchX, int touchY) {
		// No hint on the record screen unless editing.
		if (currentLayout == R.layout.game_watch && editStartMove < 0)
			return;
		boardView.showCrosshair(touchX, touchY);
	}

	private void handleBoardTap(int touchX, int touchY) {
		synchronized (this) {
			if (gameSession == null)
				return;
			if (boardWidth == 0) {
				return;
			}
			// On a flipped board a cell maps to size - 1 minus each coordinate. Example: on a
			// 15-line board a tap at (0,2) becomes (14,12).
			if (touchX == touchDownX && touchY == touchDownY) {
				int boardCol = touchX;
				int boardRow = touchY;
				int boardSize = gameSession.boardSize();
				if (boardFlipped) {
					int lastCol = boardSize - 1;
					boardCol = lastCol - touchX;
					boardRow = lastCol - touchY;
				}
				// When clearLastMoveIfOther returns true the tap ends there. Otherwise a legal
				// cell goes to the edit record while editing, or is played.
				if (boardView.clearLastMoveIfOther(boardCol, boardRow))
					;
				else if (canPlaceStone(boardCol, boardRow)) {
					if (editStartMove >= 0) {
						tryEditMove(boardCol, boardRow);
					} else {
						// In double-tap mode the first tap only draws a provisional stone,
						// coloured (moveCount & 1) + 1. The next accepted tap clears it and plays
						// the move.
						if (account.isDoubleTap(gameSession.info.gtype)) {
							if (!boardView.hasLastMove()) {
								int teban = kifRecord.getMoveCount() & 1;
								boardView.placeStone(boardCol, boardRow, teban + 1);
								return;
							} else {
								boardView.clearLastMove();
							}
						}
						playMove(boardCol, boardRow);
					}
				}
			}
		}
	}

	// Attempts a move placed by the player and sends it to the server.
	private void playMove(int c, int r) {
		int side = gameSession.currentSide();
		// Nothing to do while waiting for the color choice.
		if (kifRecord.isWaitingSwap() && !kifRecord.swapChosen)
			return;
		// Check the rule.
		String ruleMessage = null;
		// MOVE_5 is sent with the "WIN:MATE" rule message. Any other result that is not OK shows a
		// toast and sends nothing.
		Board.MoveResult result = kifRecord.tryMove(c, r);
		if (result == Board.MoveResult.MOVE_5) {
			ruleMessage = "WIN:MATE";
		} else if(result != Board.MoveResult.MOVE_OK) {
			showIllegalMove(result);
			return;
		}
		// While setup is pending, only the swap move is sent and other stones just redraw locally.
		// While waiting for the swap, setup notation is sent, and otherwise a normal move. Each
		// send stops the side's countdown first to report the time consumed.
		if(kifRecord.isSetupPending()) {
			if(kifRecord.isSwapMove(Board.encode(c, r))) {
				int timeConsumed = stopCountdown(side);
				gameSession.sendMove(kifRecord.swapNotation(), null, timeConsumed);
			} else {
				refreshBoard(true);
			}
		} else if(kifRecord.isWaitingSwap()) {
			int timeConsumed = stopCountdown(side);
			gameSession.sendMove(Board.setupNotation(kifRecord.colorOf(side), c, r), null, timeConsumed);
		} else {
			int timeConsumed = stopCountdown(side);
			gameSession.sendMove(
				Board.moveNotation(kifRecord.colorOf(side), c, r), ruleMessage, timeConsumed);
		}
	}

	private void tryEditMove(int c, int r) {
		// A move from before editStartMove restarts the edit there. Otherwise moves after the
		// displayed position are dropped before the new one is added. Example: start 10 with 4
		// edit moves at current 12 keeps 2, adds 1 and moves on to 13.
		Board.MoveResult result = kifRecord.tryMove(c, r);

		if (result == Board.MoveResult.MOVE_5 || result == Board.MoveResult.MOVE_OK) {
			if (currentMove < editStartMove) {
				editStartMove = currentMove;
				editMoves.clear();
			} else {
				int newMoves = currentMove - editStartMove;
				int removeCount = editMoves.size() - newMoves;
				for (int i = 0; i < removeCount; i++)
					editMoves.remove(editMoves.size() - 1);
			}
			editMoves.add(Board.encode(c, r));
			currentMove++;
			if (isBoardActive()) {
				rebuildKifRecord();
				refreshBoard(true);
			}
		} else {
			showIllegalMove(result);
		}
	}

	/**
	 * Results not listed here show no toast.
	 */
	private void showIllegalMove(Board.MoveResult result) {
		if (result == Board.MoveResult.MOVE_ILLEGAL_FIRST_MOVE_NOT_TENGEN) {
			showToast(R.string.notify_first_move_not_tengen);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_SECOND_MOVE_NOT_TENGEN8) {
			showToast(R.string.notify_second_move_not_tengen8);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_THIRD_MOVE_NOT_TENGEN24) {
			showToast(R.string.notify_third_move_not_tengen24);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_4TH_MOVE_NOT_TENGEN49) {
			showToast(R.string.notify_4th_move_not_tengen49);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_4TH_MOVE_NOT_IN5x5_FROM_OTHERSTONES) {
			showToast(R.string.notify_4th_move_not_in5x5_from_otherstones);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_5TH_MOVE_NOT_TENGEN81) {
			showToast(R.string.notify_5th_move_not_tengen81);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_6) {
			showToast(R.string.notify_6);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_33) {
			showToast(R.string.notify_33);
		} else if (result == Board.MoveResult.MOVE_ILLEGAL_44) {
			showToast(R.string.notify_44);
		}
	}

	private void showToast(int messageId) {
		Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Seated players who cannot move and spectators get a disconnection notice, and the clock of
	 * the side to move stops.
	 */
	@Override public void onOpponentMissing(Map<String, String> message) {
		resetScreen();
		if (gameSession.mySlot >= 0 && !gameSession.canPlay()) {
			showStatusMessage(R.string.opponent_is_disconnected, Toast.LENGTH_SHORT);
			stopCountdown(gameSession.currentSide());
		}
		if (gameSession.mySlot == -1) {
			showStatusMessage(R.string.player_is_disconnected, Toast.LENGTH_SHORT);
			stopCountdown(gameSession.currentSide());
		}
	}

	/**
	 * Shows the maintenance notice; its OK button closes the activity.
	 */
	@Override public void onMaintenance(GameSession session) {
		resetScreen();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.maintenance);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override public void onNotice(GameSession session, String message) {
		resetScreen();
		handleServerError(message);
	}

	private void selectSide(int color) {
		// When the board allows the colour, the choice is sent with the time consumed. Otherwise
		// an alert reports the chosen colour and asks the user to play.
		if (kifRecord.canSelectColor(color)) {
			int side = gameSession.currentSide();
			int timeConsumed = stopCountdown(side);
			gameSession.sendMove(Board.swapChoice(color), null, timeConsumed);
		} else {
			String teban = getString(color == 0 ? R.string.teban_sente : R.string.teban_gote);
			UiHelper.showAlert(this, 0, String.format(
					getString(R.string.swap1_you_selected_and_play_format), teban));
		}
	}

	private void sendKif() {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		// The "message/rfc822" type offers the intent to mail apps; subject and body come from the
		// session.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, gameSession.shareSubject(this));
		String body = gameSession.shareText();
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(emailIntent);
	}

	/**
	 * commit() writes the preference synchronously. Later menu builds and sound calls read the new
	 * "gameSFX" value, while No leaves it unchanged.
	 */
	private void confirmSfxToggle(final boolean on) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(on ? R.string.are_you_sure_turn_on_sfx : R.string.are_you_sure_turn_off_sfx);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("gameSFX", on);
				editor.commit();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}

/*
 * Lists past solving attempts and opens any of them for replay. onStart registers with
 * GameHistoryStore and requests the history for the "id" and "gtype" extras. onGamesLoaded then
 * replaces the adapter's contents with the returned games. Each row stores its game id as a tag on
 * the view button, and onClickView reads it to start SolvingActivity with "loadGameId". The
 * listener is removed in onStop.
 */
package fm.wars.gomoku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SolvingHistoryActivity extends ListBaseActivity
	implements GameHistoryStore.GameHistoryListener, BoardView.TouchListener
{
    private HistoryAdapter adapter;

	private void loadHistory() {
		progressDialog.show();

		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		String gtype = intent.getStringExtra("gtype");
		GameHistoryStore.getInstance().load(id, gtype);
    }

	@Override
	public void onHistoryChanged(GameHistoryStore store) {
	}

	/**
	 * The adapter is cleared before refilling, so each load replaces the list instead of
	 * appending.
	 */
	@Override
	public void onGamesLoaded(GameHistoryStore store) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		adapter.clear();
		for (int i = 0; i < store.data.games.length; ++i) {
			GameHistoryStore.HistoryGame game = store.data.games[i];
			adapter.add(game);
		}
	}

	@Override
	public void onBoardTouch(MotionEvent e) {

	}


	public void onClickView(View view) {

		String gameId = (String)view.getTag();

		Intent intent = new Intent(this, SolvingActivity.class);
		intent.putExtra("loadGameId", gameId);
		startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solving_history);

        adapter = new HistoryAdapter(this, R.layout.solving_history_row);
        setListAdapter(adapter);

        getListView().setItemsCanFocus(true);
    }

	@Override
	protected void onStart() {
		super.onStart();

		GameHistoryStore.getInstance().addListener(this);
		loadHistory();
	}

	@Override
	protected void onStop() {

		GameHistoryStore.getInstance().removeListener(this);
		super.onStop();
	}

    /**
     * Reuses rows through the HistoryRowHolder kept in each row's tag, so views are looked up once
     * per inflated row.
     */
    class HistoryAdapter extends ArrayAdapter<GameHistoryStore.HistoryGame> {
        Context context;
        private int rowLayoutId;

        public HistoryAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
            this.rowLayoutId = textViewResourceId;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final GameHistoryStore.HistoryGame game = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            HistoryRowHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(rowLayoutId, null);
                holder = new HistoryRowHolder();

				holder.difficultyLabel = (TextView) convertView.findViewById(R.id.difficulty_label);
				holder.resultLabel = (TextView) convertView.findViewById(R.id.result_label);
				holder.correctRatioLabel = (TextView) convertView.findViewById(R.id.correct_ratio_label);

				holder.boardView = convertView.findViewById(R.id.board);

                holder.viewButton = (Button) convertView.findViewById(R.id.view_button);
				holder.dateLabel = (TextView) convertView.findViewById(R.id.date_label);

                convertView.setTag(holder);
            } else {
                holder = (HistoryRowHolder)convertView.getTag();
            }

			// Solved games (result 1) get a yellow background and all others a blue one.
			convertView.setBackgroundColor(game.result == 1 ? Color.rgb(255, 255, 204) : Color.rgb(204, 230, 255));

			holder.difficultyLabel.setText(context.getString(R.string.solving_difficulty_format, (int) game.newPR));
			holder.resultLabel.setText(game.result == 1 ? "✓" : "✕");

			// ploss as a percentage of all attempts, e.g. ploss 1 and pwin 3 shows "25.0% (1/4)",
			// and 0.0 when there are none.
			double ratio = (game.pwin + game.ploss) == 0 ? 0.0 : (100.0 * game.ploss / (game.pwin + game.ploss));
			holder.correctRatioLabel.setText(String.format(Locale.ENGLISH, "%.1f%% (%d/%d)",
				ratio, game.ploss, game.pwin + game.ploss));

			holder.viewButton.setTag(game._id);

            // The date is now minus game.ago seconds, so an ago of 3600 shows one hour before the
            // list was drawn.
            Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, (int)(-game.ago));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            holder.dateLabel.setText(sdf.format(cal.getTime()));

			final HistoryRowHolder captured = holder;
			final Board board = new Board();

            MoveHistory history = new MoveHistory();

			history.load(game.pdata, game.isotope, 0);
            board.loadMoves(history);

			// The board is applied in a post so the row's BoardView has been laid out and can read
			// its size first.
			holder.boardView.post(new Runnable() {
				@Override
				public void run() {
					captured.boardView.readViewSize();
					captured.boardView.setBoardState(board, false, -1, false, false);
				}
			});

            return convertView;
        }
    }

    static class HistoryRowHolder {

		TextView difficultyLabel;
		TextView resultLabel;
		TextView correctRatioLabel;

		TextView dateLabel;
        BoardView boardView;
        Button viewButton;

    }
}

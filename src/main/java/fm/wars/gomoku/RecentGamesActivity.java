/*
 * Shows recent games, either for one player and game type or for one attribute, chosen by Intent
 * extras. onCreate builds the adapter and progress dialog, registers with the shared
 * RecentGamesRepository and calls loadGames, which shows the dialog, sets the title and requests
 * the games. onGamesLoaded later dismisses the dialog and refills the adapter. GameListAdapter
 * draws each row: it works out the winner from the final status, tints the row by whether the
 * viewer won or lost, and tags views so onClickPlayer and onClickWatch can open a profile or a
 * game.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecentGamesActivity extends ListBaseActivity implements RecentGamesRepository.RecentGamesListener {

    /**
     * Kept as the row's tag, so a recycled row skips the findViewById lookups in getView.
     */
    private static class RowHolder {
        TextView handicapView;
        TextView resultView;
        TextView dateView;

        TextView senteNameView;
        TextView goteNameView;
        TextView senteDanView;
        TextView goteDanView;
        TextView result0View;
        TextView result1View;

        Button watchButton;
    }

    private TextView titleView;
    private GameListAdapter adapter;
    private ProgressDialog progressDialog;
    private RecentGamesRepository gamesRepo;
    private String gameType;

    /**
     * The games are not returned here; they arrive later through onGamesLoaded, which dismisses
     * the dialog shown first. When an attr extra is present it wins, and the id and gtype extras
     * are not used for the request.
     */
    private void loadGames() {
        progressDialog.show();
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        String name = intent.getStringExtra("name");
        String attr = intent.getStringExtra("attr");

        String title = buildTitle(gameType, name, attr);
        titleView.setText(title);
        if (attr != null) {
            gamesRepo.loadAttrGames(attr);
        } else {
            gamesRepo.loadUserGames(gameType, id);
        }
    }

    /**
     * A null or empty phrase gives an empty string, so a recycled row's handicap text is cleared
     * rather than kept.
     */
    private String getLocalizedPhrase(RecentGamesRepository.GameSummary game) {
        if (game.phrase != null && game.phrase.length() > 0) {
            return UiHelper.getPhrase(this, game.phrase);
        } else {
            return "";
        }
    }
    /**
     * attr must contain a colon. Only the first two pieces reach attributeLabel, so "a:b:c" uses
     * "a" and "b". Otherwise the title is the player name followed by the game type label in
     * parentheses.
     */
    private String buildTitle(String gtype, String name, String attr) {
        String title;
        if (attr != null) {
            String[] parts = attr.split(":");
            title = getString(R.string.recent_games_of_attr_title_format, GameFormats.attributeLabel(this, parts[0], parts[1]));
        } else {
            title = getString(R.string.recent_games_title_format, name) + " (" + GameFormats.gtypeLabel(this, gtype) + ")";
        }
        return title;
    }

    private void openUserProfile(String gtype, String id) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * The dialog is dismissed even when nothing usable came back. On success the list is replaced,
     * not appended to. userId is stored before the rows are added because getView compares it with
     * each game's player ids to choose the row colour.
     */
    @Override
    public void onGamesLoaded(RecentGamesRepository repo) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // If there is no result or no games array, the list stays as it is.
        if (repo.result == null || repo.result.games == null) {
            return;
        }

        adapter.clear();
        adapter.userId = repo.result.userId;
        for (int i = 0; i < repo.result.games.length; ++i) {
            RecentGamesRepository.GameSummary g = new RecentGamesRepository.GameSummary(repo.result.games[i]);
            adapter.add(g);
        }
    }

    /**
     * getView tags player views as "gtype;id". The piece before the first ';' is the game type and
     * the next piece is the user id passed to UserActivity. A view without a tag does nothing.
     */
    public void onClickPlayer(View v) {
        String tag = (String)v.getTag();
        if (tag == null) {
            return;
        }
        String [] parts = tag.split(";",0);
        openUserProfile(parts[0], parts[1]);
    }

    /**
     * The button's tag is the game id set in getView, and GameActivity receives it as the id
     * extra.
     */
    public void onClickWatch(View v) {
        getListView();
        String gid = (String)v.getTag();
        if (gid == null) {
            return;
        }
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("id", gid);
        startActivity(intent);
    }

    /**
     * gameType is read before loadGames because the title and loadUserGames both use it. The
     * listener is added before the request so the result is delivered to this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recent_games);
        titleView = findViewById(R.id.titleBar);

        adapter = new GameListAdapter(this, R.layout.recent_games_row);
        setListAdapter(adapter);

        // Lets the clickable name, rank and watch views inside each row take focus and clicks.
        getListView().setItemsCanFocus(true);

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        Intent intent = getIntent();
        gameType = intent.getStringExtra("gtype");

        gamesRepo = RecentGamesRepository.getInstance();
        gamesRepo.addListener(this);
        loadGames();
    }

    /**
     * Re-registers only after onStop has nulled the field, and reloads the games, whose result a
     * stopped screen misses; onCreate covers the first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (gamesRepo == null) {
            gamesRepo = RecentGamesRepository.getInstance();
            gamesRepo.addListener(this);
            loadGames();
        }
    }

    @Override
    protected void onStop() {
        gamesRepo.removeListener(this);
        gamesRepo = null;
        super.onStop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * userId, set by onGamesLoaded, is the player whose wins and losses decide the row colours.
     */
    private class GameListAdapter extends ArrayAdapter<RecentGamesRepository.GameSummary> {
        Context context;
        private String userId;
        private int layoutId;

        public GameListAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.layoutId = layoutResourceId;
        }

        /**
         * Reuses convertView and its holder when one is given, then rebinds every view, since a
         * recycled row still holds the previous game's text, colour and tags.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RowHolder holder;
            RecentGamesRepository.GameSummary data = getItem(position);

            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutId, null);

                holder = new RowHolder();

                holder.handicapView = row.findViewById(R.id.handicap);
                holder.resultView = row.findViewById(R.id.result);
                holder.dateView = row.findViewById(R.id.date);

                holder.senteNameView = row.findViewById(R.id.sente_name);
                holder.goteNameView = row.findViewById(R.id.gote_name);
                holder.senteDanView = row.findViewById(R.id.sente_dan);
                holder.goteDanView = row.findViewById(R.id.gote_dan);
                holder.result0View = row.findViewById(R.id.result0);
                holder.result1View = row.findViewById(R.id.result1);
                holder.watchButton = row.findViewById(R.id.button_watch);

                row.setTag(holder);
            } else {
                holder = (RowHolder)row.getTag();
            }

            // A game without its own type falls back to the screen's gtype extra, which goes into
            // the player tags below.
            String gtype;
            if (data.gtype != null && data.gtype.length() > 0) {
                gtype = data.gtype;
            } else {
                gtype = gameType;
            }

            // 0: first player won, 1: second player won, -1: draw or unknown
            int winner = -1;
            // WIN and LOSE depend on the parity of the move count. WIN gives (length & 1) ^ 1, so
            // 5 moves gives 0 and 4 moves gives 1; LOSE gives length & 1, the other side. SCORE:0
            // is tested before the other SCORE checks because it also starts with SCORE. A
            // negative score gives 1 and any other score gives 0. A status matching none of these
            // keeps -1.
            if (data.finalStatus != null) {
                if (data.finalStatus.startsWith("WIN")) {
                    winner = ((data.length & 1) ^ 1);
                } else if (data.finalStatus.startsWith("LOSE")) {
                    winner = (data.length & 1);
                } else if (data.finalStatus.equals("SCORE:0")) {
                    winner = -1;
                } else if (data.finalStatus.startsWith("SCORE:-")) {
                    winner = 1;
                } else if (data.finalStatus.startsWith("SCORE")) {
                    winner = 0;
                }
            }

            // The row is white for a draw and when userId is neither player. It is pale yellow
            // when userId is the winner's id and pale blue when it is the loser's.
            int color = Color.rgb(0xff,0xff,0xff);
            if (winner >= 0) {
                if ((winner == 0 && data.id0.equals(userId)) || (winner == 1 && data.id1.equals(userId))) {
                    color = Color.rgb(0xff,0xff,0xcc);
                } else if ((winner == 1 && data.id0.equals(userId)) || (winner == 0 && data.id1.equals(userId))) {
                    color = Color.rgb(0xcc,0xe6,0xff);
                }
            }
            row.setBackgroundColor(color);

            holder.handicapView.setText(getLocalizedPhrase(data));
            holder.resultView.setText(getString(R.string.moves_played, data.length) + " " + GameFormats.finalStatusLabel(context, data.finalStatus));

            // ago counts seconds before now, so ago 3600 shows the time one hour ago.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, - data.ago);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            holder.dateView.setText(sdf.format(c.getTime()));

            holder.senteNameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(data.rating0)));
            holder.goteNameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(data.rating1)));

            holder.senteNameView.setText(data.name0);
            holder.goteNameView.setText(data.name1);

            holder.senteDanView.setText(UiHelper.formatDan(context, (int)data.rating0, data.dan0));
            holder.goteDanView.setText(UiHelper.formatDan(context, (int)data.rating1, data.dan1));
            // Each side gets one mark for a draw or unknown result, another for a win and a third
            // for a loss.
            holder.result0View.setText(winner == -1 ? "\u25B3" : (winner == 0 ? "\u25CB" : "\u00D7"));
            holder.result1View.setText(winner == -1 ? "\u25B3" : (winner == 1 ? "\u25CB" : "\u00D7"));

            // A side's name and rank views share the "gtype;playerId" tag that onClickPlayer
            // splits, and they are made focusable and clickable inside the row.
            String playerTag = gtype + ";" + data.id0;
            holder.senteDanView.setTag(playerTag);
            holder.senteDanView.setFocusable(true);
            holder.senteDanView.setClickable(true);
            holder.senteNameView.setTag(playerTag);
            holder.senteNameView.setFocusable(true);
            holder.senteNameView.setClickable(true);

            playerTag = gtype + ";" + data.id1;
            holder.goteDanView.setTag(playerTag);
            holder.goteDanView.setFocusable(true);
            holder.goteDanView.setClickable(true);
            holder.goteNameView.setTag(playerTag);
            holder.goteNameView.setFocusable(true);
            holder.goteNameView.setClickable(true);

            // onClickWatch reads this game id back from the button.
            holder.watchButton.setTag(data.id);

            return row;
        }
    }
}

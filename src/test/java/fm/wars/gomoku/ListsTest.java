/*
 * Drives the list screens through Robolectric against players and games that each test puts into
 * server.users and server.games itself. A test seeds data with user and game, opens a screen with
 * start, and waits with await until the screen's load fills its list. It then reads rows built
 * fresh by the adapter and checks which screen and extra each click starts, taking every started
 * intent with next right after its click. Ids follow insertion order (u1, u2... and g1, g2...),
 * and the expected figures are traced from that order.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import fm.wars.gomoku.stub.GameServer;

/** The games list, ranking, search, user pages and the screens they open, against the stand-in. */
public class ListsTest extends ServerTestBase {
    /**
     * Adds a player keyed by an id built from the map's size, so ids run u1, u2... in insertion
     * order as long as no user is removed. The token doubles as the code, and later steps log in
     * or call the account API with it.
     */
    private GameServer.User user(String name, float rating, int win, int loss) {
        GameServer.User u = new GameServer.User();
        u.id = "u" + (server.users.size() + 1);
        u.name = name;
        u.token = "t" + u.id;
        u.code = u.token;
        u.rating = rating;
        u.win = win;
        u.loss = loss;
        server.users.put(u.id, u);
        return u;
    }

    /** A game; a result of -1 leaves it in progress, else it ended with ratings {1500, 1500} -> after. */
    private GameServer.Game game(GameServer.User a, GameServer.User b, int result, float[] after, String... moves) {
        // The id is built the same way as user ids, so games are g1, g2... in the order the test
        // adds them.
        GameServer.Game g = new GameServer.Game();
        g.id = "g" + (server.games.size() + 1);
        g.gtype = "renju";
        g.players[0] = a;
        g.players[1] = b;
        g.moves.addAll(Arrays.asList(moves));
        if (result >= 0) {
            g.finished = true;
            g.result = result;
            // endedAt takes the count of games stored before this one, so each later game gets a
            // larger value.
            g.endedAt = server.games.size();
            // Every finished game starts both players from 1500 whatever their earlier games gave,
            // so only newRatings differ between games; after must hold at least two values.
            g.oldRatings[0] = g.oldRatings[1] = 1500;
            System.arraycopy(after, 0, g.newRatings, 0, 2);
        }
        server.games.put(g.id, g);
        return g;
    }

    /** Alice (1616, 2W 1L) and Bob (1384): Bob wins by five, then Alice wins twice by resignation. */
    private GameServer.User[] threeGames() {
        // Alice becomes u1 and Bob u2, and the three games become g1 to g3.
        GameServer.User alice = user("Alice", 1616, 2, 1), bob = user("Bob", 1384, 1, 2);
        game(bob, alice, 10000, new float[] { 1520, 1480 }, "B:h8", "W:h9", "B:i7");
        game(alice, bob, 11000, new float[] { 1540, 1460 }, "B:h8", "W:i9", "B:j10");
        // g3 opens with the same three stones as g1 through SWAP, so both games count toward
        // opening h8-h9-i7, while g2 alone plays h8-i9-j10.
        game(alice, bob, 11000, new float[] { 1616, 1384 }, "SWAP:h8,h9,i7", "CHOOSE:B", "W:j8");
        return new GameServer.User[] { alice, bob };
    }

    /**
     * Extras go in name, value pairs; an odd count throws when extras[i + 1] is read. setup runs
     * create through resume, so the screen has begun its load before the test goes on.
     */
    private static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View row(ListActivity a, int i) {
        // A null convertView makes the adapter inflate a new row on each call, so a view returned
        // here is not shared with any other call.
        return a.getListAdapter().getView(i, null, a.getListView());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Robolectric hands out each started intent once, so every click needs its own next call,
        // which reads that click's intent.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void gamesListPagesWatchesAndSendsBackToOwnGame() {
        GameServer.User alice = user("Alice", 1500, 0, 0), bob = user("Bob", 1500, 0, 0);
        // Twenty-nine unfinished games of Alice plus the one of Carol and Dave make thirty: one
        // full page of 25 and a second page of 5.
        for (int i = 0; i < 29; i++) game(alice, bob, -1, null, "B:h8");
        game(user("Carol", 1720, 0, 0), user("Dave", 1480, 0, 0), -1, null, "B:h8", "W:h9");
        // Logging in as Alice makes her own games the ones that raise the go-back dialog instead
        // of starting the watch screen.
        Account.getInstance().setUser(alice.id, alice.name, alice.token, false);
        GamesListActivity a = start(GamesListActivity.class, "gtype", "renju");
        await(() -> a.getListAdapter().getCount() == 25);
        // Thirty unfinished games with two players each give the expected 60.
        assertEquals("60 playing", text(a.getWindow().getDecorView(), R.id.num_playing));
        View first = row(a, 0);
        // Carol's game, g30, is expected in row 0 even though it was added last.
        assertEquals("Carol", text(first, R.id.sente_name));
        assertEquals("3d (1720)", text(first, R.id.sente_dan));
        assertEquals("2 moves", text(first, R.id.position_length));
        first.findViewById(R.id.button_watch).performClick();
        assertEquals("g30", next(a).getStringExtra("id"));
        first.findViewById(R.id.gote_name).performClick();
        // The gote side of g30 is Dave, whose id is u4 after Alice, Bob and Carol.
        assertEquals("u4", next(a).getStringExtra("id"));
        // Row 1 is one of Alice's own games, so watching it shows a dialog rather than starting a
        // screen.
        row(a, 1).findViewById(R.id.button_watch).performClick();
        assertEquals(a.getString(R.string.go_back_to_your_game), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(a.findViewById(R.id.next_button).isEnabled());
        a.findViewById(R.id.next_button).performClick();
        await(() -> a.getListAdapter().getCount() == 5);
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.page));
        assertFalse(a.findViewById(R.id.last_button).isEnabled());
        a.findViewById(R.id.first_button).performClick();
        await(() -> a.getListAdapter().getCount() == 25);
    }

    @Test
    public void rankingOrdersAndPagesPlayers() {
        // Newcomer has no games and is left out of the ranking: the thirty players alone make 25
        // rows plus 5, as the second page shows.
        user("Newcomer", 1500, 0, 0);
        // Ratings run from 1500 to 1790, so Player129 at 1790 ranks first and Player128 at 1780
        // second.
        for (int i = 0; i < 30; i++) user("Player" + (100 + i), 1500 + i * 10, 1, 0);
        RankingActivity a = start(RankingActivity.class, "gtype", "renju");
        await(() -> a.getListAdapter().getCount() == 25);
        assertEquals("1.", text(row(a, 0), R.id.rank));
        assertEquals("Player129", text(row(a, 0), R.id.name));
        assertEquals("1780", text(row(a, 1), R.id.rating));
        assertTrue(text(a.getWindow().getDecorView(), R.id.titleBar).endsWith("1 - 25"));
        assertFalse(a.findViewById(R.id.prev_button).isEnabled());
        row(a, 0).findViewById(R.id.name).performClick();
        // The intent carries the lowercased name, not the id u31 that the player was stored under.
        assertEquals("player129", next(a).getStringExtra("id"));
        a.findViewById(R.id.next_button).performClick();
        await(() -> a.getListAdapter().getCount() == 5);
        // Numbering carries on across pages, so page two starts at rank 26.
        assertEquals("26.", text(row(a, 0), R.id.rank));
        assertFalse(a.findViewById(R.id.next_button).isEnabled());
        assertTrue(a.findViewById(R.id.prev_button).isEnabled());
    }

    @Test
    public void searchFindsNamesRefusesSpacesAndKeepsHistory() {
        threeGames();
        user("Albert", 1500, 0, 0);
        // This screen is built, paused and stopped before any search runs, so it stays in the
        // background while screen a searches.
        ActivityController<SearchActivity> left = Robolectric.buildActivity(SearchActivity.class).setup().pause().stop();
        SearchActivity a = start(SearchActivity.class);
        TextView input = a.findViewById(R.id.name_input), label = a.findViewById(R.id.toomany_label);
        input.setText("a b");
        // A query with a space is refused with a toast.
        a.onClickSearch(input);
        assertEquals(a.getString(R.string.input_prefix), ShadowToast.getTextOfLatestToast());
        // The uppercase query matches Albert and Alice but not Bob, so matching ignores case;
        // Albert is expected first.
        input.setText("AL");
        a.onClickSearch(input);
        await(() -> a.getListAdapter().getCount() == 2);
        assertEquals("Albert", text(row(a, 0), R.id.player_name));
        assertEquals(0, left.get().getListAdapter().getCount()); // a stopped search screen hears no results
        row(a, 1).findViewById(R.id.player_name).performClick();
        // Row 1 is Alice, and her intent id is the lowercased name.
        assertEquals("alice", next(a).getStringExtra("id"));
        input.setText("zz");
        a.onClickSearch(input);
        await(() -> a.getListAdapter().getCount() == 0);
        assertEquals(a.getString(R.string.search_returned_0), label.getText().toString());
        // The history then shows Alice first, not the typed queries AL or zz.
        a.onClickHistory(input);
        assertEquals("Alice", a.getListAdapter().getItem(0));
    }

    @Test
    public void userPageShowsFiguresAndEveryButtonOpensItsScreen() throws Exception {
        GameServer.User alice = threeGames()[0];
        // Bob (u2) has no profile text, so his profile image stays gone.
        View bob = start(UserActivity.class, "gtype", "renju", "id", "u2").getWindow().getDecorView();
        await(() -> bob.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bob.findViewById(R.id.profImage).getVisibility());
        // Alice's profile is set through the account API with her token, so her page shows the
        // image and a tap on her name shows the text.
        call("/api/account/update", "userId", alice.id, "token", alice.token, "profile", "likes renju");
        UserActivity a = start(UserActivity.class, "gtype", "renju", "id", "u1");
        View v = a.getWindow().getDecorView();
        await(() -> v.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.person, shadowOf(((ImageView) v.findViewById(R.id.profImage)).getDrawable()).getCreatedFromResId());
        v.findViewById(R.id.name).performClick();
        assertEquals("likes renju", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Alice", text(v, R.id.name));
        assertEquals("2 dan", text(v, R.id.dan));
        assertEquals("R1616 (max 1616) Solving:1500", text(v, R.id.rating));
        assertEquals("Rank 1 of 2", text(v, R.id.ranking));
        // Alice's 2W 1L gives 2/3 = 0.667, and her last two games, g2 and g3, are wins, hence the
        // 2-win streak.
        assertEquals("2W 1L 0D (0.667)", text(v, R.id.win_loss));
        assertEquals("2-win streak(best 2)", text(v, R.id.streak));
        // The black record is g2 alone, at the 1540 it left her; the white record counts g1 (a
        // loss) and g3 (a win, 1616), so g3's CHOOSE:B put Alice on white.
        assertEquals("R1540, 1W 0L 0D (1.000)", text(v, R.id.black_record));
        assertEquals("R1616, 1W 1L 0D (0.500)", text(v, R.id.white_record));
        // g1 and g3 share this opening, and the rating shown is 1616, the one after g3.
        assertEquals("h8-h9-i7 R1616", text(v, R.id.fav_opening));
        assertEquals("1616 ", text(v, R.id.renju_record));
        a.onClickCondition(v);
        assertEquals("A rating of 1700", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AlertDialog conditions = ShadowAlertDialog.getLatestAlertDialog();
        KakoiLoader.getInstance().info.conditions = null; // a page without promotion conditions
        // Once conditions are cleared and onDataChanged has run, a second tap opens no new dialog,
        // so the latest dialog is still the conditions one.
        a.onDataChanged(KakoiLoader.getInstance());
        a.onClickCondition(v);
        assertSame(conditions, ShadowAlertDialog.getLatestAlertDialog());
        a.onClickDetails(v);
        assertEquals(UserDetailActivity.class.getName(), next(a).getComponent().getClassName());
        v.findViewById(R.id.fav_opening).performClick();
        assertEquals("opening", next(a).getStringExtra("category"));
        a.onClickRecentGames(v);
        assertEquals("Alice", next(a).getStringExtra("name"));
        a.onClickRanking(v);
        assertEquals(RankingActivity.class.getName(), next(a).getComponent().getClassName());
        v.findViewById(R.id.button_tourn).performClick();
        assertEquals(CurrentTournActivity.class.getName(), next(a).getComponent().getClassName());
        a.onClickMiscGames(v);
        assertEquals(MiscGamesActivity.class.getName(), next(a).getComponent().getClassName());
        a.onClickStudy(v);
        assertEquals(StudyMenuActivity.class.getName(), next(a).getComponent().getClassName());

        // Started without extras, the detail screen still lists four rows, and row 2 gives the
        // same white record as the user page.
        UserDetailActivity d = start(UserDetailActivity.class);
        assertEquals(4, d.getListAdapter().getCount());
        assertEquals("White", text(row(d, 2), R.id.key));
        assertEquals("1W 1L 0D (0.500)", text(row(d, 2), R.id.winloss));
        assertEquals("vs. humans", text(row(d, 3), R.id.key));

        KakoiListActivity k = start(KakoiListActivity.class, "category", "opening");
        // Two openings were played: h8-h9-i7 in g1 and g3, and h8-i9-j10 in g2; the first is 1W
        // 1L.
        assertEquals(2, k.getListAdapter().getCount());
        View entry = row(k, 0);
        assertEquals("h8-h9-i7", text(entry, R.id.kakoiName));
        assertEquals("1W 1L 0D (0.500)", text(entry, R.id.win_loss));
        entry.findViewById(R.id.kifButton).performClick();
        // The record button opens g3, the latest game with that opening.
        assertEquals("g3", next(k).getStringExtra("id"));
        entry.findViewById(R.id.gamesButton).performClick();
        assertEquals("opening:h8-h9-i7", next(k).getStringExtra("attr"));
        entry.findViewById(R.id.rankingButton).performClick();
        assertEquals("h8-h9-i7", next(k).getStringExtra("name"));
    }

    @Test
    public void recentGamesAndOpeningRankingShowTheirGames() {
        GameServer.User[] players = threeGames();
        RecentGamesActivity r = start(RecentGamesActivity.class, "gtype", "renju", "id", "alice", "name", "Alice");
        // Alice's three games are expected newest first, so row 0 is g3, which she won by
        // resignation in three moves.
        await(() -> r.getListAdapter().getCount() == 3);
        View last = row(r, 0);
        // result0 belongs to players[0] of g3, Alice, the winner.
        assertEquals("\u25CB", text(last, R.id.result0));
        assertEquals("\u00D7", text(last, R.id.result1));
        assertEquals("3 moves by resignation", text(last, R.id.result));
        last.findViewById(R.id.button_watch).performClick();
        assertEquals("g3", next(r).getStringExtra("id"));
        // Row 2 is g1, where Alice was players[1], so its gote name opens u1.
        row(r, 2).findViewById(R.id.gote_name).performClick();
        assertEquals("u1", next(r).getStringExtra("id"));
        RecentGamesActivity attr = start(RecentGamesActivity.class, "attr", "opening:h8-h9-i7");
        // Filtering by opening leaves g1 and g3; row 1 is g1, which Bob won by five.
        await(() -> attr.getListAdapter().getCount() == 2);
        assertEquals("3 moves by five in a row", text(row(attr, 1), R.id.result));
        RankingActivity k = start(RankingActivity.class, "gtype", "renju", "category", "opening", "name", "h8-i9-j10");
        await(() -> k.getListAdapter().getCount() == 2);
        // Ranking by opening h8-i9-j10 lists the two players of g2; row 1 is Bob at 1460, his
        // rating after that game.
        assertEquals("1460", text(row(k, 1), R.id.rating));
        // Left while loading and opened again: the list is loaded anew, with a game that ended meanwhile.
        Intent alice = new Intent().putExtra("gtype", "renju").putExtra("id", "alice").putExtra("name", "Alice");
        ActivityController<RecentGamesActivity> away = Robolectric.buildActivity(RecentGamesActivity.class, alice).setup().pause().stop();
        // The game is added only after the stop, so it appears solely if the restart loads the
        // list again, giving four games.
        game(players[0], players[1], 10000, new float[] { 1630, 1370 }, "B:h8");
        away.restart().start().resume();
        await(() -> away.get().getListAdapter().getCount() == 4);
    }

    @Test
    public void tournamentMiscGamesAvatarsAndUnknownUser() {
        KakoiLoader.getInstance().info = null; // opened before any user page was loaded
        // With no loaded info, the opening list opens empty.
        assertEquals(0, start(KakoiListActivity.class, "category", "opening").getListAdapter().getCount());
        GameServer.User guest = user("guest", 1500, 0, 0);
        // A user with no games is shown as not ranked.
        UserActivity a = start(UserActivity.class, "gtype", "renju", "id", guest.id);
        View v = a.getWindow().getDecorView();
        await(() -> v.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.not_ranked_inactive), text(v, R.id.ranking));
        v.findViewById(R.id.avatarImage).performClick();
        assertEquals(AvatarActivity.class.getName(), next(a).getComponent().getClassName());
        // The first entry of the misc games list is renju at R1500.
        assertEquals("renju: R1500", ((ListView) start(MiscGamesActivity.class).findViewById(R.id.misc_games_list)).getAdapter().getItem(0));
        ViewGroup tourn = (ViewGroup) ((ViewGroup) start(CurrentTournActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.getString(R.string.label_no_tournament), ((TextView) tourn.getChildAt(0)).getText().toString());
        AvatarActivity list = start(AvatarActivity.class);
        ListView avatars = list.findViewById(R.id.avatar_list);
        // Position 2 is the third avatar, so the detail intent names avatar3.
        avatars.performItemClick(null, 2, 2);
        Intent detail = next(list);
        assertEquals("avatar3", detail.getStringExtra("avatarId"));
        assertEquals("Blue", text(Robolectric.buildActivity(AvatarDetailActivity.class, detail).setup().get().getWindow().getDecorView(), R.id.avatar_name));
        // An id that matches no user closes the screen and shows the load-error toast.
        UserActivity unknown = start(UserActivity.class, "gtype", "renju", "id", "nobody");
        await(unknown::isFinishing);
        assertEquals(a.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Shows a paged list of games of the renju type, 25 per page, loaded through an Analytics instance
 * that calls back into this activity. The current page exists only as 1-based text in pageView:
 * getCurrentPageIndex parses it back, and the paging handlers rewrite it before asking the loader
 * to fetch again. onStart starts a fresh loader, onStop tears it down, and onGamesLoaded rebuilds
 * the adapter, the player count and the paging buttons from the loader's result. Rows carry tags
 * that the click handlers read back to open a player page or a game.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class GamesListActivity extends ListBaseActivity implements Analytics.GamesListListener {

  protected void onListItemClick(ListView l, View v, int position, long id) {
    
  }
  
  /**
   * Caches a row's child views so that recycled rows skip findViewById.
   */
  private static class GamesRowHolder {
    TextView gtypeLabel;
    ImageView avatar0View;
    ImageView avatar1View;
    TextView senteNameView;
    TextView goteNameView;
    TextView senteDanView;
    TextView goteDanView;
    Button watchButton;
    TextView positionLengthView;
  }
  
  private class GamesListAdapter extends ArrayAdapter<Analytics.GameRowItem> {
    Context context;
    private int rowLayout;

    public GamesListAdapter(Context context, int rowLayout) {
      super(context, rowLayout);
      this.context = context;
      this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int index, View currentView, ViewGroup parent) {
      // Rows exist only after a load has set gamesLoader.result; its gtype is the fallback game
      // type for every row.
      if (gamesLoader == null || gamesLoader.result == null) {
        return null;
      }
      View rowView = currentView;
      GamesRowHolder holder;
      Analytics.GameRowItem gri = getItem(index);
      if (rowView == null) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = layoutInflater.inflate(rowLayout, null);
        holder = new GamesRowHolder();
        holder.gtypeLabel = (TextView)rowView.findViewById(R.id.gtype_label);
        holder.avatar0View = (ImageView)rowView.findViewById(R.id.avatar0);
        holder.avatar1View = (ImageView)rowView.findViewById(R.id.avatar1);
        holder.senteNameView = (TextView)rowView.findViewById(R.id.sente_name);
        holder.goteNameView = (TextView)rowView.findViewById(R.id.gote_name);
        holder.senteDanView = (TextView)rowView.findViewById(R.id.sente_dan);
        holder.goteDanView = (TextView)rowView.findViewById(R.id.gote_dan);        
        holder.watchButton = (Button)rowView.findViewById(R.id.button_watch);
        holder.positionLengthView = (TextView)rowView.findViewById(R.id.position_length);
        rowView.setTag(holder);
      }
      else {
        // A recycled row already carries the holder that the branch above attached.
        holder = (GamesRowHolder) currentView.getTag();
      }
      String gtype = gamesLoader.result.gtype;
      // An item's own non-empty gtype overrides the page-wide one; null or "" keeps the fallback.
      if (gri.gtype != null && gri.gtype.length() > 0) {
        gtype = gri.gtype;
      }
      holder.senteNameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(gri.rating0)));
      holder.goteNameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(gri.rating1)));
      // Ratings of 2400 or more are underlined. The else branch resets the flags because a
      // recycled row may still carry the underline from an earlier item.
      if (gri.rating0 >= 2400.0f) {
        holder.senteNameView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
      } else {
        holder.senteNameView.setPaintFlags(0);
      }
      if (gri.rating1 >= 2400.0f) {
        holder.goteNameView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
      } else {
        holder.goteNameView.setPaintFlags(0);        
      }
      holder.senteNameView.setText(gri.name0);
      holder.goteNameView.setText(gri.name1);
      holder.senteDanView.setText(UiHelper.formatDan(context, (int)gri.rating0, gri.dan0));
      holder.goteDanView.setText(UiHelper.formatDan(context, (int)gri.rating1, gri.dan1));
      String posAndLength = gri.makeLengthString(context);
      holder.positionLengthView.setText(posAndLength);

      // The "gtype;id" tag on each side's name and dan views is split by onClickPlayer to open
      // that player's page; both views of one side share a key.
      String sideKey = gtype + ";" + gri.id0;
      holder.senteDanView.setTag(sideKey);
      holder.senteDanView.setFocusable(true);
      holder.senteDanView.setClickable(true);
      holder.senteNameView.setTag(sideKey);
      holder.senteNameView.setFocusable(true);
      holder.senteNameView.setClickable(true);
      sideKey = gtype + ";" + gri.id1;
      holder.goteDanView.setTag(sideKey);
      holder.goteDanView.setFocusable(true);
      holder.goteDanView.setClickable(true);
      holder.goteNameView.setTag(sideKey);
      holder.goteNameView.setFocusable(true);
      holder.goteNameView.setClickable(true);
      // onClickWatch reads the game id from this tag.
      holder.watchButton.setTag(gri.id);
      
      // Avatars are hidden on every row.
      holder.avatar0View.setVisibility(View.GONE);
      holder.avatar1View.setVisibility(View.GONE);

      return rowView;
    }
  };
  
  RadioGroup gtypeSegments;
  private Account session;
  private GamesListAdapter gamesAdapter;
  /**
   * Current loader: replaced in loadGames and null after onStop. Its result drives getView and the
   * last/next page checks.
   */
  private Analytics gamesLoader;
  private TextView playingCountView;
  /**
   * Holds the 1-based page number as text and is the only record of the current page.
   */
  private TextView pageView;
  private Button firstPageButton;
  private Button prevPageButton;
  private Button nextPageButton;
  private Button lastPageButton;
  private ProgressDialog progressDialog;

  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }    
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_games_list);

    gtypeSegments = (RadioGroup) findViewById(R.id.segmented_gtype);
        
    getIntent().getStringExtra("gtype");
    gtypeSegments.setVisibility(View.GONE);
    progressDialog = new ProgressDialog(this, R.style.MyTheme);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    session = Account.getInstance();
    // The adapter starts empty; onGamesLoaded fills it.
    gamesAdapter = new GamesListAdapter(this, R.layout.games_list_row);
    setListAdapter(gamesAdapter);
    ListView listView = getListView();
    // Lets the buttons and clickable text views inside rows take focus and clicks.
    listView.setItemsCanFocus(true);
    playingCountView = (TextView) findViewById(R.id.num_playing);
    pageView = (TextView) findViewById(R.id.page);
    firstPageButton = (Button) findViewById(R.id.first_button);
    prevPageButton = (Button) findViewById(R.id.prev_button);
    nextPageButton = (Button) findViewById(R.id.next_button);
    lastPageButton = (Button) findViewById(R.id.last_button);
  }
  
  private void reloadList() {
    // The page index comes from pageView, so a restart reloads the page that was last shown.
    loadGames(getCurrentGtype(), getCurrentPageIndex());
  }
  
  private void loadGames(String gtype, int page) {    
    // The old loader is dropped and the list emptied before a new loader starts, so rows from two
    // loads never mix.
    progressDialog.show();
    cancelGamesLoad();
    gamesLoader = new Analytics();
    gamesLoader.start(gtype, page, this);
  }
  
  private void cancelGamesLoad() {
    if (gamesLoader != null) {
      gamesLoader.stop(this);
      gamesLoader = null;
    }
    this.gamesAdapter.clear();
  }
  
  /**
   * Reuses the existing loader for page changes, so gamesLoader must be set, as it is between
   * onStart and onStop.
   */
  private void reloadCurrentPage() {
    progressDialog.show();
    gamesLoader.clear();
    gamesLoader.fetch(getCurrentGtype(), getCurrentPageIndex());
  }
  
  private void reloadForGtype(String gtype) {
    progressDialog.show();
    gamesLoader.clear();
    gamesLoader.fetch(gtype, 0);
    // Also records the type on the shared Account through setGtype.
    session.setGtype(gtype);
  }

  @Override
  protected void onStart() {
    super.onStart();
    reloadList();
  }

  @Override
  protected void onStop() {
    // Stopping the loader here pairs with the new one created in onStart.
    cancelGamesLoad();
    dismissNotice();
    super.onStop();
  }  
  
  private String getCurrentGtype() {
    // Always "renju"; both reloadList and onClickGtype use it.
    return "renju";
  }
  
  private void openUserPage(String gtype, String userId) {
    Intent myintent = new Intent(this, UserActivity.class);
    myintent.putExtra("gtype", gtype);
    myintent.putExtra("id", userId);
    startActivity(myintent);    
  }
  
  private int getCurrentPageIndex() {
    // pageView shows 1-based numbers, so "3" gives index 2. Its text must be a decimal integer, or
    // parseInt throws.
    return Integer.parseInt(pageView.getText().toString()) - 1;
  }

  @Override
  public void onGamesLoaded(Analytics src) {
    // A result without games leaves the list and the progress dialog as they were.
    if (src.result == null) return;
    if (src.result.games == null) return;
    // Each game has two players, so 12 games show 24.
    playingCountView.setText(getString(R.string.num_players, src.result.length * 2));
    int currentPageIndex = src.result.page;
    // The page reported in the result is written back, replacing whatever the buttons set.
    pageView.setText("" + (currentPageIndex + 1));
    
    // 25 games per page, rounded up; 30 games give 2 pages, and no games still give 1.
    int numPages = Math.max(1, (src.result.length + 24) / 25);
    // First and prev need a page before this one; next and last need one after it. For example, 60
    // games give 3 pages, and index 2 disables next and last.
    firstPageButton.setEnabled(currentPageIndex > 0);
    prevPageButton.setEnabled(currentPageIndex > 0);
    nextPageButton.setEnabled(currentPageIndex < numPages - 1);
    lastPageButton.setEnabled(currentPageIndex < numPages - 1);
    
    this.gamesAdapter.clear();
    // Only this page's games array becomes rows, while length counts all games.
    for (int i = 0; i < src.result.games.length; ++i) {
      Analytics.GameRowItem row = new Analytics.GameRowItem(src.result.games[i]);
      this.gamesAdapter.add(row);
    }
    dismissProgress();
  }
  
  @Override
  public void onConnectionError(Analytics src) {
    dismissProgress();
    UiHelper.showConnectionError(this);
  }

  @Override
  public void onServerError(Analytics src) {
    dismissProgress();
    UiHelper.showServerError(this);
  }

  @Override
  public void onMaintenance(Analytics src) {
    // Maintenance shows a notice instead of the error dialogs.
    showNotice(R.string.maintenance, 0);
  }
  
  public void onClickFirstPage(View view) {
    pageView.setText("1");
    reloadCurrentPage();
  }
  
  public void onClickGtype(View view) {
    reloadForGtype(getCurrentGtype());
  }

  public void onClickLastPage(View view) {
    if (gamesLoader == null) return;
    if (gamesLoader.result == null) return;
    // For example, 60 games give (60+24)/25 = 3 pages; from any earlier page this writes "3", the
    // last 1-based page, and fetches it.
    int numPages = Math.max(1, (gamesLoader.result.length + 24) / 25);
    int currentPageIndex = getCurrentPageIndex();
    if (currentPageIndex >= numPages - 1) return;
    pageView.setText("" + numPages);
    reloadCurrentPage();
  }
  
  public void onClickNextPage(View view) {
    if (gamesLoader == null) return;
    if (gamesLoader.result == null) return;
    int numPages = Math.max(1, (gamesLoader.result.length + 24) / 25);
    int currentPageIndex = getCurrentPageIndex();
    // Already on the last page, so there is nothing to fetch.
    if (currentPageIndex >= numPages - 1) return;
    ++currentPageIndex;
    pageView.setText("" + (currentPageIndex + 1));
    reloadCurrentPage();
  }
  
  public void onClickPlayer(View view) {
    // The tag has the form "gtype;id" set in getView: parts[0] is the type and parts[1] the user
    // id.
    String[] parts = ((String)view.getTag()).split(";", 0);
    openUserPage(parts[0], parts[1]);
  }
  
  public void onClickPrevPage(View view) {
    int currentPageIndex = getCurrentPageIndex();
    // Index 0 has no previous page.
    if (currentPageIndex < 1) return;
    --currentPageIndex;
    pageView.setText("" + (currentPageIndex + 1));
    reloadCurrentPage();
  }

  public void onClickWatch(View view) {
    String gameId = (String)view.getTag();
    // A logged-in user who is in this game gets a message to return to it, instead of having it
    // opened in a new GameActivity.
    if (session.isLoggedIn() && gamesLoader.isUserInGame(session.userId, gameId)) {
      UiHelper.showMessage(this, R.string.go_back_to_your_game);
    } else {
      Intent myintent = new Intent(this, GameActivity.class);
      myintent.putExtra("id", gameId);
      startActivity(myintent);    
    }
  }

}

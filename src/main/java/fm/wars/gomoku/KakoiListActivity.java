/*
 * Lists the entries KakoiLoader holds for one category, taken from the launching intent, as ranked
 * rows with rating and win/loss/draw figures. onStart registers with the shared loader, sets the
 * title and fills the adapter once; onStop unregisters and drops the reference. Each row's buttons
 * carry a game id or an entry name as their tag, and the click handlers read that tag to open a
 * game, recent games or a ranking.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class KakoiListActivity extends ListBaseActivity implements KakoiLoader.KakoiListener {

  /**
   * Cached child views of one row, stored as the row's tag for reuse.
   */
  private static class KakoiRowHolder {
    TextView rankView;
    TextView nameView;
    Button kifButton;
    Button gamesButton;
    TextView ratingView;
    TextView winLossView;
    Button rankingButton;
  }
  
  private class KakoiListAdapter extends ArrayAdapter<String>  {
    Context context;
    private int rowLayout;

    public KakoiListAdapter(Context context, int rowLayout) {
      super(context, rowLayout);
      this.context = context;
      this.rowLayout = rowLayout;
    }
    
    @Override
    public View getView(int index, View currentView, ViewGroup parent) {
      View rowView = currentView;
      String key = getItem(index);
      
      KakoiRowHolder holder;
      if (rowView == null) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = layoutInflater.inflate(rowLayout, null);
        holder = new KakoiRowHolder();

        holder.rankView = (TextView)rowView.findViewById(R.id.rank);
        holder.nameView = (TextView)rowView.findViewById(R.id.kakoiName);
        holder.kifButton = (Button)rowView.findViewById(R.id.kifButton);
        holder.gamesButton = (Button)rowView.findViewById(R.id.gamesButton);
        holder.ratingView = (TextView)rowView.findViewById(R.id.rating);
        holder.winLossView = (TextView)rowView.findViewById(R.id.win_loss);
        holder.rankingButton = (Button)rowView.findViewById(R.id.rankingButton);
        rowView.setTag(holder);
      }
      else {
        holder = (KakoiRowHolder) currentView.getTag();
      }

      // Row format: category/name/rating/win/loss/draw/gameId
      String[] parts = key.split("/");
      String category = parts[0];
      String name = parts[1];
      int rating = Integer.parseInt(parts[2]);
      int win = Integer.parseInt(parts[3]);
      int loss = Integer.parseInt(parts[4]);
      int draw = Integer.parseInt(parts[5]);
      String gameId = parts[6];
      
      // Rank is the position plus one, so the order returned by getEntries decides the ranks.
      holder.rankView.setText("" + (index + 1));
      holder.nameView.setText(GameFormats.formatKakoiName(context, category, name));  
      holder.nameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(rating)));      
      holder.ratingView.setText("" + rating);
      String s = context.getString(R.string.win_loss_format, win, loss, draw, UiHelper.winRate(win, loss, draw));
      holder.winLossView.setText(s);
      // The tags feed the click handlers: the game id goes to onClickWatch, and the name goes to
      // onClickGames and onClickRanking.
      holder.kifButton.setTag(gameId);
      holder.gamesButton.setTag(name);
      holder.rankingButton.setTag(name);

      return rowView;
    }
  }

  /**
   * Read from the intent in each onStart and used for the entries, the title and the screens
   * launched from rows.
   */
  private String category;
  private KakoiListAdapter kakoiAdapter;
  private KakoiLoader kakoiLoader;
  private TextView titleView;

  /**
   * Loader changes are ignored while the activity is visible; the list is rebuilt only in onStart.
   */
  @Override
  public void onDataChanged(KakoiLoader loader) {
  }
  
  /**
   * Returns "" until the loader has info; otherwise the entry count goes into the formatted title.
   */
  private String buildTitle(int count) {
    if (kakoiLoader == null || kakoiLoader.info == null) {
      return "";
    }
    return GameFormats.formatTitle(this, category, kakoiLoader.info.name, count);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_kakoi_list);
    titleView = (TextView) findViewById(R.id.titleBar);
    kakoiAdapter = new KakoiListAdapter(this, R.layout.kakoi_list_row);
    setListAdapter(kakoiAdapter);
    ListView listView = getListView();
    listView.setItemsCanFocus(true);
  }
  
  public void onClickGames(View view) {
    String name = (String)view.getTag();
    Intent myintent = new Intent(this, RecentGamesActivity.class);
    // The attribute is passed as "category:name".
    myintent.putExtra("attr", category + ":" + name);
    startActivity(myintent);    
  }

  public void onClickRanking(View view) {
    Intent myintent = new Intent(this, RankingActivity.class);
    // Needs kakoiLoader, which is set only between onStart and onStop.
    myintent.putExtra("gtype", kakoiLoader.info.gtype);
    myintent.putExtra("category", category);
    myintent.putExtra("name", (String)view.getTag());
    startActivity(myintent);
  }
  
  public void onClickWatch(View view) {
    ListView listView = getListView();
    listView.getPositionForView((View) view.getParent());
    String gameId = (String)view.getTag();
    Intent myintent = new Intent(this, GameActivity.class);
    myintent.putExtra("id", gameId);
    startActivity(myintent);    
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
  }

  @Override
  protected void onStart() {
    super.onStart();
    category = getIntent().getStringExtra("category");
    kakoiLoader = KakoiLoader.getInstance();
    // Registered here and removed in onStop, so the listener is attached only while the activity
    // is started.
    kakoiLoader.addListener(this);   
    String[] names = kakoiLoader.getEntries(category); 
    titleView.setText(buildTitle(names.length));
    setTitle(buildTitle(names.length));
    
    // Clearing first keeps a restart from appending a second copy of the rows.
    kakoiAdapter.clear();
    for (String name : names) {
      kakoiAdapter.add(name);
    }
  }

  @Override
  protected void onStop() {
    kakoiLoader.removeListener(this);
    kakoiLoader = null;
    super.onStop();
  }
  
}

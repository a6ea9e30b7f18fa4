/*
 * Finds players by name. onClickSearch checks the typed text and asks the shared RankingLoader to
 * search, and onSearchResults later fills the list with the names found. Tapping a name opens that
 * player's renju profile and adds the name to the account's search history, which onClickHistory
 * can show instead of results. The loader listener is added in onStart and removed in onStop, so
 * results that arrive while the screen is stopped are not shown.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SearchActivity extends ListBaseActivity implements RankingLoader.RankingListener {

    private static class NameHolder {
        TextView nameView;
    }

    private UserNameAdapter resultAdapter;
    private RankingLoader userSearch;
    private Account userProfile;

    private void readExtras() {
        Intent intent = getIntent();
        String category = intent.getStringExtra("category");
        String name = intent.getStringExtra("name");
    }

    private void openUserPage(String gtype, String name) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", name);
        startActivity(intent);
    }

    /**
     * Reads userSearch.current rather than the argument. The label shows a message for no results
     * or for ten or more; for one to nine it keeps the empty text that onClickSearch set. The list
     * is replaced each time.
     */
    @Override
    public void onSearchResults(RankingLoader uloader) {
        if (userSearch.current == null || userSearch.current.users == null) {
            return;
        }
        TextView tooManyLabel = findViewById(R.id.toomany_label);
        RankingLoader.RankingUser[] newList = userSearch.current.users;
        if (newList.length == 0) {
            tooManyLabel.setText(R.string.search_returned_0);
        } else if (newList.length >= 10) {
            tooManyLabel.setText(R.string.search_returned_many);
        }

        resultAdapter.clear();
        for (int i = 0; i < userSearch.current.users.length; ++i) {
            resultAdapter.add(userSearch.current.users[i].name);
        }
    }

    /**
     * Replaces the list with the stored history names; a null history leaves the current list
     * unchanged.
     */
    public void onClickHistory(View v) {
        List<String> newList = userProfile.getSearchHistory();
        if (newList == null) {
            return;
        }
        resultAdapter.clear();
        for (String uname : newList) {
            resultAdapter.add(uname);
        }
    }

    /**
     * The tag is the name set in getView. The profile is opened with the lowercased name as its
     * id, while the history keeps the name as shown.
     */
    public void onClickPlayer(View v) {
        String name = (String)v.getTag();
        openUserPage("renju", name.toLowerCase());
        userProfile.addSearchHistory(name);
    }

    /**
     * First hides the keyboard and clears the previous result message. The trimmed input must be
     * one or more ASCII letters, digits, underscores or colons, so empty input is rejected with a
     * toast and no search is sent.
     */
    public void onClickSearch(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        TextView tooManyLabel = findViewById(R.id.toomany_label);
        tooManyLabel.setText("");
        EditText editText = findViewById(R.id.name_input);
        String input = editText.getText().toString().trim();
        if (input.matches("[:_0-9a-zA-Z]+")) {
            userSearch.search(input);
        } else {
            UiHelper.showToast(this, R.string.input_prefix);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        resultAdapter = new UserNameAdapter(this, R.layout.search_row);
        setListAdapter(resultAdapter);
        getListView().setItemsCanFocus(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        userProfile = Account.getInstance();
        userSearch = RankingLoader.getInstance();
        userSearch.addListener(this);
        readExtras();
    }

    @Override
    protected void onStop() {
        userSearch.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    private class UserNameAdapter extends ArrayAdapter<String> {
        Context context;
        private int layoutId;

        public UserNameAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.layoutId = layoutResourceId;
        }

        /**
         * The text size is 4% of the display width in dp, truncated to an int, so a width of 400
         * gives 16. The name is also stored as the view's tag for onClickPlayer.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            NameHolder holder;
            String data = getItem(position);

            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutId, null);

                holder = new NameHolder();

                holder.nameView = row.findViewById(R.id.player_name);
                row.setTag(holder);
            } else {
                holder = (NameHolder)row.getTag();
            }

            float displayWidth = MainActivity.getDisplayWidth(context);

            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(displayWidth * 0.04d));
            holder.nameView.setText(data);
            holder.nameView.setTag(data);

            return row;
        }
    }
}

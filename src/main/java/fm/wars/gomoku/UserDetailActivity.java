/*
 * Shows a list of rating and win/loss rows for the user the shared KakoiLoader currently holds.
 * onStart gets the loader, registers as a listener, builds the rows from model.info, and then sets
 * up the banner ad. It never calls load, and onDataChanged does nothing, so the rows show whatever
 * info the loader held when the screen started. Rows are ordered and filtered by ROW_ORDER and
 * drawn by RowAdapter through a recycled ViewHolder.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDetailActivity extends ListBaseActivity implements KakoiLoader.KakoiListener
{
    /**
     * Serves both as a whitelist and as a sort key. Only keys present here become rows, and rows
     * are sorted by their value from 1 to 7.
     */
    private static final Map<String, Integer> ROW_ORDER;
    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("total", 1);
        map.put("teban:sente", 2);
        map.put("teban:gote", 3);
        map.put("opp:human", 4);
        map.put("opp:strong", 5);
        map.put("opp:weak", 6);
        map.put("opp:cpu", 7);
        ROW_ORDER = Collections.unmodifiableMap(map);
    }

    private RowAdapter adapter;
    private TextView titleView;
    private KakoiLoader model;
    private AdView adView;

    private void loadRows() {
        KakoiLoader.KakoiInfo info = model.info;
        String title = buildTitle(this, info.gtype, info.name);
        titleView.setText(title);

        // Cleared first because onStart runs every time the screen returns to view.
        adapter.clear();
        List<Row> rows = new ArrayList<Row>();
        // The "total" row comes from the overall stats, with the float rating cut to an int.
        rows.add(new Row("total", (int)model.info.rating, model.info.win,
                model.info.loss, model.info.draw));
        for (String srecord : model.info.srecords) {
            // Unlike in UserActivity, this split drops trailing empty fields. Each entry still
            // needs six fields, with integer fields 2 to 5.
            String[] parts = srecord.split("/");
            String category = parts[0];
            String subcategory = parts[1];
            int rating = Integer.parseInt(parts[2]);
            int wins = Integer.parseInt(parts[3]);
            int losses = Integer.parseInt(parts[4]);
            int draws = Integer.parseInt(parts[5]);
            String key = category + ":" + subcategory;
            // Skipping unknown keys ensures the comparator never unboxes a null order. For
            // example, "teban:sente" is kept, while a key like "opening:x" is dropped.
            if (ROW_ORDER.get(key) == null) continue;
            rows.add(new Row(key, rating, wins, losses, draws));
        }
        // Collections.sort is stable, so rows with the same key keep their order from srecords.
        // Subtraction cannot overflow because the orders are 1 to 7.
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                int orderA = ROW_ORDER.get(a.key);
                int orderB = ROW_ORDER.get(b.key);
                return orderA - orderB;
            }
        });
        for (Row row : rows) adapter.add(row);
    }

    private class Row {
        String key;
        int rating;
        int wins;
        int losses;
        int draws;

        Row(String key, int rating, int wins, int losses, int draws) {
            this.key = key;
            this.rating = rating;
            this.wins = wins;
            this.losses = losses;
            this.draws = draws;
        }
    }

    /**
     * Turns a key into a string-resource name, so "opp:human" is looked up as "opp_human". If no
     * such resource exists, the raw key is shown.
     */
    private static String localizeKey(Context context, String key) {
        int id = context.getResources().getIdentifier(key.replace(':', '_'), "string", context.getPackageName());
        if (id == 0) return key;
        return context.getString(id);
    }

    private static String buildTitle(Context context, String gtype, String userName) {
        String gameName = GameFormats.gtypeLabel(context, gtype);
        return context.getString(R.string.user_detail_title_format, userName, gameName);
    }

    private class RowAdapter extends ArrayAdapter<Row>  {
        Context context;

        public RowAdapter(Context context, int resId) {
            super(context, resId);
            this.context = context;
            rowLayout = resId;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder holder;
            Row rowObj = getItem(position);
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowLayout, null);

                holder = new ViewHolder();
                holder.keyView = (TextView)row.findViewById(R.id.key);
                holder.ratingView = (TextView)row.findViewById(R.id.rating);
                holder.winLossView = (TextView)row.findViewById(R.id.winloss);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.keyView.setText(localizeKey(context, rowObj.key));
            // The number is converted to a String on purpose, because setText with an int would be
            // read as a resource id.
            holder.ratingView.setText("" + rowObj.rating);
            // getString resolves on the outer activity, and the format matches the one used on the
            // profile screen.
            holder.winLossView.setText(getString(R.string.win_loss_format,
                rowObj.wins, rowObj.losses, rowObj.draws, UiHelper.winRate(rowObj.wins, rowObj.losses, rowObj.draws)));
            return row;
        }

        private int rowLayout;
    }

    private static class ViewHolder {
        TextView keyView;
        TextView ratingView;
        TextView winLossView;
    }

    @Override
    public void onDataChanged(KakoiLoader kakoiLoader) {
    }

    private void setupAd() {
        adView = findViewById(R.id.adView);
        ViewGroup.LayoutParams adViewParams = adView.getLayoutParams();
        adViewParams.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(adViewParams);
        AdHelper adHelper = new AdHelper(this);

        if (adHelper.isAdEnabled()) {
            adView.loadAd(adHelper.buildRequest());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        titleView = findViewById(R.id.titleBar);

        adapter = new RowAdapter(this, R.layout.user_detail_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
    }

    @Override
    public void onDestroy() {
        if (adView != null) { adView.destroy(); adView = null; }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        model = KakoiLoader.getInstance();
        model.addListener(this);
        loadRows();
        // Runs on every start, so a new ad request is made each time the screen returns.
        setupAd();
    }

    @Override
    protected void onStop() {
        // Unregisters the listener that onStart added, so each start pairs with exactly one
        // registration.
        model.removeListener(this);
        model = null;
        super.onStop();
    }
}

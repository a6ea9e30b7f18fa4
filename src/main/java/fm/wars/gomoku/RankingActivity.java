/*
 * Shows one page of a ranking list, with rank number, a name coloured by rating level and the
 * rating, and lets the user page through it. Requests go through the RankingLoader singleton.
 * loadPage shows a spinner and asks the loader for a page using the intent's game type, category
 * and opening name. onDataLoaded later reads loader.current to refill the adapter, set the title
 * and enable the paging buttons. The listener is added in onCreate or onStart and removed in
 * onStop, which also clears loader, so the paging handlers check it for null.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RankingActivity extends ListBaseActivity implements RankingLoader.RankingListener {
	private String category;
	private String openingName;
	private RankingAdapter adapter;

	RadioGroup gtypeGroup;
	TextView titleBar;

	private ProgressDialog progressDialog;
	private RankingLoader loader;
	private boolean loading;

	private static class RankingRowHolder {
		TextView rankView;
		TextView nameView;
		TextView ratingView;
	}

	/**
	 * RankingAdapter
	 */
	private class RankingAdapter extends ArrayAdapter<RankingLoader.RankingUser> {
		private int rowLayout;

		public RankingAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.rowLayout = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RankingLoader.RankingUser userData = getItem(position);
			// Ranks count from the page's start offset; with start 50 the first row shows "51.".
			final int itemNumber = loader.current.start + position + 1;
			RankingRowHolder holder;
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowLayout, null);

				holder = new RankingRowHolder();
				holder.rankView = (TextView) row.findViewById(R.id.rank);
				holder.nameView = (TextView) row.findViewById(R.id.name);
				holder.ratingView = (TextView) row.findViewById(R.id.rating);

				row.setTag(holder);
			} else {
				holder = (RankingRowHolder)row.getTag();
			}

			holder.rankView.setText(itemNumber + ".");
			holder.nameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(userData.rating)));
			holder.nameView.setText(userData.name);
			// The rating is truncated for display, so 1834.7 shows as 1834.
			holder.ratingView.setText("" + (int)userData.rating);
			// The lower-cased name is kept as the name view's tag; onClickPlayer passes the
			// clicked view's tag to UserActivity as the id.
			holder.nameView.setTag(userData.name.toLowerCase());

			return row;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ranking);

		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);

		adapter = new RankingAdapter(this, R.layout.ranking_row);
		setListAdapter(adapter);
		getListView().setItemsCanFocus(true);

		gtypeGroup = (RadioGroup)findViewById(R.id.segmented_gtype);
		
        Intent intent = getIntent();
		// A game-type selector is built only when there is more than one type; otherwise the group
		// is hidden.
		if (GameFormats.gtypes.length > 1) {
			LayoutInflater inflater = getLayoutInflater();

			for (int i = 0; i < GameFormats.gtypes.length; i++) {
				RadioButton button = (RadioButton)inflater.inflate(R.layout.gtype_radiobutton, null, false);
				button.setText(GameFormats.gtypeLabel(this, GameFormats.gtypes[i]));
				gtypeGroup.addView(button);
			}

			// Select gtype
			String gtype = intent.getStringExtra("gtype");
			selectGtype(gtype);
		} else {
			gtypeGroup.setVisibility(View.GONE);
		}
	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			gtypeGroup.setBackgroundColor(Color.GRAY);
		}

		titleBar = (TextView) findViewById(R.id.titleBar);
		
		// The listener is added before the first loadPage so that the result reaches onDataLoaded.
		loader = RankingLoader.getInstance();
		loader.addListener(this);

		loadPage(null, 0);

		setTitle(activityTitle(category));
	}

	private void selectGtype(String gtype) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop clears loader, so on returning it is fetched again and the listener re-added; on
		// first start onCreate has already set it.
		if (loader == null) {
			loader = RankingLoader.getInstance();
			loader.addListener(this);
		}
	}

	@Override
	protected void onStop() {
		loader.removeListener(this);
		loader = null;

		if (progressDialog != null)
			progressDialog.dismiss();

		super.onStop();
	}


	private String activityTitle(String category) {
		return getString(R.string.title_activity_ranking);
	}

	private String resolveGtype(String gtype) {
		return gtype;
	}


	private String buildTitle(String category, int startIndex, int count) {
		String categoryName = "";

		// An opening label is added only for the "opening" category.
		if (category != null && category.equals("opening")) {
			categoryName = GameFormats.openingLabel(this, openingName);
		}

		String t = getString(R.string.app_name);

		if (GameFormats.gtypes.length > 1) {
			t += "[" + GameFormats.gtypeLabel(this, loader.current.gtype) + "]";
		}

		t += " " + (categoryName.equals("") ? "" : categoryName + " ");
		// The range is one-based; e.g. start 0 with 50 users gives 1 to 50 through the format
		// string.
		return t + getString(R.string.Ranking) + ":" + String.format(getString(R.string.ranking_from_to_format), startIndex + 1, startIndex + count);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	private void openPlayer(String gtype, String userId) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", userId);
		startActivity(intent);
	}


	/*
	 * Button Events
	 */

	public void onClickFirst(View view) {
		if (loader != null && loader.current != null && !loading) loadPage(loader.current.gtype, 0);
	}

	public void onClickPrev(View view) {
		// Prev does nothing on page 0.
		if (loader != null && loader.current != null && !loading && loader.current.page > 0) loadPage(loader.current.gtype, loader.current.page - 1);
	}

	public void onClickNext(View view) {
		if (loader != null && loader.current != null && !loading) loadPage(loader.current.gtype, loader.current.page + 1);
	}

	public void onClickPlayer(View view) {
		openPlayer(loader.current.gtype, (String)view.getTag());
	}

	public void onClickGtype(View view) {
		resolveGtype(null);
	}

	private void loadPage(String gtype, int page) {
		progressDialog.show();
		Intent intent = getIntent();

		// A null gtype means the one from the intent; category and opening name are also re-read
		// from the intent on every load, so buildTitle sees current values.
		String gtypeName = gtype == null ? intent.getStringExtra("gtype") : gtype;
		category = intent.getStringExtra("category");
		openingName = intent.getStringExtra("name");
		loader.load(gtypeName, category, openingName, page);
	}

	/**
	 * RankingLoader.RankingListener
	 * 
	 * @param loader
	 */
	@Override
	public void onDataLoaded(RankingLoader loader) {
		RankingLoader.RankingPage p = this.loader.current;

		// With no current page or no users it returns early, and the spinner stays up.
		if (p == null || this.loader.current.users == null) return;
		if (progressDialog != null) progressDialog.dismiss();

		// The adapter's rows are replaced wholesale by the new page.
		adapter.clear();

		int count = this.loader.current.users.length;

		for (int i = 0; i < count; i++) {
			adapter.add(this.loader.current.users[i]);
		}

		RankingLoader.RankingPage pageData = loader.current;

		int page = pageData.page;
		int startIndex = pageData.start;
		// count is reused here: it now holds the ranking total, not the page size.
		count = pageData.total;

		titleBar.setText(buildTitle(category, pageData.start, this.loader.current.users.length));
		
		Button firstButton = (Button) findViewById(R.id.first_button);
		Button prevButton = (Button) findViewById(R.id.prev_button);
		Button nextButton = (Button) findViewById(R.id.next_button);

		firstButton.setEnabled(page > 0);
		prevButton.setEnabled(page > 0);
		// Next is enabled while rows remain after this page; e.g. start 50, 50 users and total 120
		// give 100 < 120, so it stays enabled.
		nextButton.setEnabled(startIndex + this.loader.current.users.length < count);
	}
}

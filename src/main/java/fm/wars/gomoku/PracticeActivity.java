/*
 * Lists fixed practice problem sets, one row per set id, each with a button that opens the set and
 * a label showing how many of its problems are solved. onStart fills a fresh adapter with the ids.
 * The adapter's getView derives the button text and background from the id's prefix and asks
 * ProblemManager for solved and total counts. On click it passes the set id and the shown label to
 * ProblemActivity.
 */
package fm.wars.gomoku;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class PracticeActivity extends ListActivity {
	/**
	 * Array order is the row order; each id is a letter prefix followed by digits that buttonLabel
	 * parses as a number.
	 */
	private static final String[] setIds = {"bg3", "bg5", "bg7", "bg9", "wg3", "wg5", "wg7", "wg9", "w1", "w3", "w5", "w7", "w9", "a11"};
	private static class PracticeRowHolder {
		Button openButton;
		TextView statusLabel;
	}

	PracticeAdapter adapter;

	/**
	 * PracticeAdapter
	 */
	private class PracticeAdapter extends ArrayAdapter<String> {
		private Context context;
		private int rowLayout;

		public PracticeAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
			this.rowLayout = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String setId = getItem(position);
			PracticeRowHolder holder;
			View row = convertView;

			// A recycled row already carries its holder in its tag, so child views are looked up
			// only once per inflated row.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowLayout, null);

				holder = new PracticeRowHolder();
				holder.openButton = (Button)row.findViewById(R.id.open_button);
				holder.statusLabel = (TextView)row.findViewById(R.id.solvingStatusLabel);

				row.setTag(holder);
			} else {
				holder = (PracticeRowHolder)row.getTag();
			}

			final String setName = buttonLabel(context, setId);
			holder.openButton.setText(setName);
			// The listener is set again on every bind because a recycled row may have shown
			// another set; setId and setName are captured as finals for the click.
			holder.openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProblemActivity.class);
					intent.putExtra("setId", setId);
					intent.putExtra("setName", setName);
					startActivity(intent);
				}
			});

			holder.openButton.setBackgroundResource(backgroundFor(setId));

			// Counts are fetched each time a row is bound, not kept in the adapter.
			int solved = ProblemManager.getInstance().getSolvedCount(context, setId);
			int total = ProblemManager.getInstance().getTotalCount(context, setId);
			// The total == 0 guard avoids dividing by zero; e.g. 3 solved of 8 gives 37.5, shown
			// as "3/8 (37.5%)".
			float percent = (total == 0) ? 0.0f : 100.0f*solved/total;

			holder.statusLabel.setText(String.format(Locale.ENGLISH, "%d/%d (%.1f%%)", solved, total, percent));

			return row;
		}
	}

	private static int backgroundFor(String setId) {
		// String.matches needs the whole id to match, so only "w" followed by exactly one digit,
		// such as "w5", gets the second background; "wg5", "bg5" and "a11" get the first.
		return setId.matches("^w[0-9]") ? R.drawable.vcf2_buton : R.drawable.vcf1_buton;
	}


	private static String buttonLabel(Context context, String setId) {
		// Prefixes are tested longest first: if "w" came before "wg", an id like "wg3" would reach
		// parseInt("g3") and throw.
		if (setId.startsWith("bg")) {
			int k = Integer.parseInt(setId.substring(2));
			return String.format(context.getString(R.string.black_simple_4oi_format), k);
		}

		if (setId.startsWith("wg")) {
			int k = Integer.parseInt(setId.substring(2));
			return String.format(context.getString(R.string.white_simple_4oi_format), k);
		}

		if (setId.startsWith("w")) {
			int k = Integer.parseInt(setId.substring(1));
			return String.format(context.getString(R.string.white_4oi_forbidden_format), k);
		}
		
		// Any other id, such as "a11", is read as one letter and a number, here 11; a non-numeric
		// tail would throw NumberFormatException.
		int k = Integer.parseInt(setId.substring(1));
		return String.format(context.getString(R.string.general_4oi_format), k);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new adapter is made on every onStart, so coming back to this screen rebuilds the rows
		// and refetches counts without doubling them.
		adapter = new PracticeAdapter(this, R.layout.practice_row);
		setListAdapter(adapter);

		for (String setId : setIds) {
			adapter.add(setId);
		}
	}
}

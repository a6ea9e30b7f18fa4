/*
 * Shows one player's profile, built from the shared KakoiLoader and redrawn each time the loader
 * reports new data. onCreate binds the views and registers this activity as a loader listener.
 * Each onStart calls loadUser with the game type checked in the radio group, and onDataChanged
 * then calls updateViews to fill the layout. onStop unregisters and sets model to null, so a late
 * callback leaves the screen alone until the next onStart registers again. The click handlers open
 * other screens for the selected game type.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

public class UserActivity extends BaseActivity2 implements KakoiLoader.KakoiListener {
    ConstraintLayout contentLayout;
    TextView nameView;
    private ImageView profileImage;
    private ImageView avatarImage;
    private Drawable personDrawable;
    private Drawable personOutlineDrawable;
    Button conditionButton;
    Button tournButton;
    TextView danView;
    TextView ratingView;
    TextView rankingView;
    TextView winLossView;
    TextView streakView;
    TextView blackRecordView;
    TextView whiteRecordView;
    TextView favCastleView;
    ImageView castleArrow;
    TextView openingView;
    ImageView openingArrow;
    TextView shogiRecordView;
    TextView goRecordView;
    TextView tsuitateRecordView;
    TextView chessRecordView;
    TextView reversiRecordView;
    TextView renjuRecordView;
    TextView gammonRecordView;
    private KakoiLoader model;
    private AdView adView;

    /**
     * Shown by loadUser and dismissed by onDataChanged or onStop, so the spinner covers the time a
     * load is in progress.
     */
    private ProgressDialog progressDialog;
    private RadioGroup gtypeGroup;

    /**
     * Fills every view from model.info and only then makes contentLayout visible. It returns early
     * when model is null, which happens between onStop and the next onStart.
     */
    private void updateViews() {
        if (model == null) return;
        KakoiLoader.KakoiInfo info = model.info;
        // The tournament button appears only when the loaded gtype is one of
        // GameFormats.TOURNAMENT_GTYPES.
        boolean tourneyGame = Arrays.asList(GameFormats.TOURNAMENT_GTYPES).contains(info.gtype);
        tournButton.setVisibility(tourneyGame ? View.VISIBLE : View.GONE);
        // A registered user with no URL gets no profile icon. Otherwise the filled person icon
        // means a URL is set, and the outline icon means a guest without one.
        if (!info.name.equals(ProblemPool.GUEST_NAME) &&
                (info.url == null || info.url.length() == 0)) {
            profileImage.setVisibility(View.GONE);
        } else {
            profileImage.setImageDrawable(info.url != null && info.url.length() > 0 ? personDrawable : personOutlineDrawable);
        }
        nameView.setTextColor(UiHelper.rankColor(UiHelper.ratingLevel(info.rating)));
        nameView.setText(info.name);
        if (info.url != null && info.url.length() > 0) {
            // onClickName reads this tag to show the URL.
            nameView.setTag(R.id.USER_URL, info.url);
        }
        KakoiLoader.PromoteConditions conditions = info.conditions;
        if (conditions != null) {
            String conditionText = buildPromoteConditions(this, conditions, info.rating, info.winSince, info.streakSince);
            // Stores the text on the button for onClickCondition. A null tag means the loader sent
            // no conditions, and the alert is then skipped.
            conditionButton.setTag(R.id.USER_PROMOTE_CONDITIONS, conditionText);
        } else {
            conditionButton.setTag(R.id.USER_PROMOTE_CONDITIONS, null);
        }
        danView.setText(UiHelper.formatDan(this, info.dan, true));
        String solvingString = "";
        // Both solving ratings are cut to ints, and the solving part is added only when the rating
        // is positive. For example, solvingR 1234.7 with a positive hidden value gives the short
        // label, then ":1234", then the hidden marker.
        int solvingRating = (int) info.solvingR;
        int solvingHiddenR = (int) info.solvingHiddenR;
        if (solvingRating > 0) {
            String hiddenRString = solvingHiddenR > 0 ? UiHelper.solvingHiddenMarker() : "";
            solvingString = String.format("%s:%d%s", getString(R.string.solving_short), solvingRating, hiddenRString);
        }
        ratingView.setText(UiHelper.ratingText(this, info.rating, info.hiddenR, info.high) + " " + solvingString);
        // upper is zero-based and is shown plus one. upper 0 among 500 shows rank 1 of 500, and
        // any negative upper shows the not-ranked text.
        rankingView.setText(info.upper >= 0 ? getString(R.string.rankAmongFormat, info.upper + 1, info.among)
                : getString(R.string.not_ranked_inactive));
        winLossView.setText(getString(R.string.win_loss_format,
                info.win, info.loss, info.draw, UiHelper.winRate(info.win, info.loss, info.draw)));
        // A negative streak is a losing streak. For example, -3 uses the loss format with 3. The
        // best streak is always added in parentheses.
        streakView.setText((info.streak < 0 ? getString(R.string.streak_loss_format, -info.streak) :
                getString(R.string.streak_format, info.streak)) + "(" + getString(R.string.max_streak, info.maxStreak) + ")");
        List<UiHelper.RecordEntry> records;
        Spanned shogiText;
        Spanned goText;
        Spanned tsuitateText;
        Spanned chessText;
        Spanned reversiText;
        Spanned renjuText;
        Spanned gammonText;
        // The sentinel -1000 means that only an opening rated above -1000 can be picked.
        int bestOpening = -1000;
        String bestOpeningName = null;
        blackRecordView.setText("");
        whiteRecordView.setText("");
        // each entry: category/side/rating/wins/losses/draws
        for (String srecord : info.srecords) {
            // The limit -1 keeps trailing empty fields, so each entry must still have six fields.
            // Fields 2 to 5 must be integers, or parseInt throws.
            String[] parts = srecord.split("/", -1);
            String category = parts[0];
            String side = parts[1];
            int rating = Integer.parseInt(parts[2]);
            int wins = Integer.parseInt(parts[3]);
            int losses = Integer.parseInt(parts[4]);
            int draws = Integer.parseInt(parts[5]);
            int index = -1;
            // Only the second field is checked, not the category. Each entry whose side is "sente"
            // or "gote" overwrites the black or white text, so the last such entry wins.
            if (side.equals("sente")) index = 0;
            if (side.equals("gote")) index = 1;
            TextView recordView = null;
            if (index != -1) {
                recordView = index == 0 ? blackRecordView : whiteRecordView;
            }
            if (recordView != null) {
                recordView.setText("R" + rating + ", " + getString(R.string.win_loss_format,
                    wins, losses, draws, UiHelper.winRate(wins, losses, draws)));
            }
            // The strict > keeps the first of tied openings. For example, opening/a/1500 followed
            // by opening/b/1600 makes b the best, shown as "R1600".
            if (category.equals("opening") && rating > bestOpening) {
                bestOpening = rating;
                bestOpeningName = side;
            }
        }
        favCastleView.setText("");
        castleArrow.setVisibility(View.INVISIBLE);
        if (bestOpeningName != null) {
            openingView.setText(GameFormats.openingLabel(this, bestOpeningName) + " R" + bestOpening);
            openingArrow.setVisibility(View.VISIBLE);
        } else {
            openingView.setText("");
            openingArrow.setVisibility(View.INVISIBLE);
        }
        // All seven start as empty Spanned values, so TextUtils.concat can append to them and
        // views with no records are cleared.
        shogiText = goText = tsuitateText = chessText = reversiText = renjuText = gammonText = UiHelper.fromHtml("");
        if (info.records != null) {
            records = UiHelper.parseRecords(info.records);
            for (UiHelper.RecordEntry entry : records) {
                String gtype = entry.game;
                int rating = entry.rating;
                // The rating is wrapped in a font tag whose colour follows its rating level. A
                // non-empty label is then appended in parentheses, for example "1800(label)".
                String text = "<font color='" + UiHelper.colorHex(UiHelper.ratingLevel(rating)) + "'>" + rating + "</font>";
                String labelText = UiHelper.recordLabel(this, gtype);
                if (labelText.length() > 0) labelText = "(" + labelText + ")";
                Spanned entryText = (Spanned)TextUtils.concat(UiHelper.fromHtml(text), labelText);
                // Entries are routed by gtype prefix in this fixed order, and the first match
                // wins. An entry that matches no prefix is dropped, and each kept entry ends with
                // a space.
                if (gtype.startsWith("shogi")) shogiText = (Spanned)TextUtils.concat(shogiText, entryText, " ");
                else if (gtype.startsWith("go")) goText = (Spanned)TextUtils.concat(goText, entryText, " ");
                else if (gtype.startsWith("tsuitate")) tsuitateText = (Spanned)TextUtils.concat(tsuitateText, entryText, " ");
                else if (gtype.startsWith("chess")) chessText = (Spanned)TextUtils.concat(chessText, entryText, " ");
                else if (gtype.startsWith("reversi")) reversiText = (Spanned)TextUtils.concat(reversiText, entryText, " ");
                else if (gtype.startsWith("renju")) renjuText = (Spanned)TextUtils.concat(renjuText, entryText, " ");
                else if (gtype.startsWith("gammon")) gammonText = (Spanned)TextUtils.concat(gammonText, entryText, " ");
            }
        }
        shogiRecordView.setText(shogiText);
        goRecordView.setText(goText);
        tsuitateRecordView.setText(tsuitateText);
        chessRecordView.setText(chessText);
        reversiRecordView.setText(reversiText);
        renjuRecordView.setText(renjuText);
        gammonRecordView.setText(gammonText);
        // contentLayout is hidden in onCreate, so nothing shows until the first successful update.
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Child i of the group maps to GameFormats.gtypes[i], so every child must be a RadioButton in
     * gtype order. Returns the fallback when there are fewer than two gtypes or nothing is
     * checked.
     */
    private String getSelectedGtype(String fallback) {
        if (GameFormats.gtypes.length < 2) return fallback;
        int childCount = gtypeGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            RadioButton button = (RadioButton) gtypeGroup.getChildAt(i);
            if (button.isChecked()) {
                return GameFormats.gtypes[i];
            }
        }
        return fallback;
    }

    private String getUserIdExtra() {
        return getIntent().getStringExtra("id");
    }

    private String getUserName() {
        // Returns the name last shown by updateViews. reloadIfNameChanged compares it with the
        // loader's current name.
        return nameView.getText().toString();
    }

    /**
     * A null gtype falls back to the "gtype" intent extra. The id and token always come from the
     * intent, so every load is for the user this activity was started with.
     */
    private void loadUser(String gtype) {
        progressDialog.show();
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        String token = intent.getStringExtra("token");
        if (gtype == null) gtype = intent.getStringExtra("gtype");
        model.load(gtype, id, token);
    }

    /**
     * If the loader now holds a different user than the one on screen, this reloads that user and
     * returns true. Callers then skip opening screens that read the loader's info, such as
     * UserDetailActivity, which builds its rows from model.info.
     */
    private boolean reloadIfNameChanged(String fallback) {
        if (!model.info.name.equals(getUserName())) {
            loadUser(fallback);
            UiHelper.showToast(this, R.string.needs_reload);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one line for each requirement, separated by newlines. The win line appears only while
     * win is below the target. The streak and rating lines appear whenever their target is
     * positive. For example, a win target of 10 with 4 wins and a streak target of 3 gives two
     * lines. Returns "" when no line applies.
     */
    private static String buildPromoteConditions(Context context, KakoiLoader.PromoteConditions conditions, float rating, int win, int streak) {
        if (conditions == null) return "";
        String text = "";
        int conditionWin = conditions.win;
        if (conditionWin > 0 && win < conditionWin) {
            text += context.getString(R.string.condition_win, conditionWin, win);
        }
        int conditionStreak = conditions.streak;
        if (conditionStreak > 0) {
            if (!text.equals("")) text += "\n";
            text += context.getString(R.string.condition_streak, conditionStreak, streak);
        }
        int conditionRating = conditions.rating;
        if (conditionRating > 0) {
            if (!text.equals("")) text += "\n";
            text += context.getString(R.string.condition_rating, conditionRating);
        }
        return text;
    }

    /**
     * Checks the child at the gtype's index, using the same child-to-gtype order that
     * getSelectedGtype relies on. With fewer than two gtypes it does nothing.
     */
    private void selectGtypeButton(String gtype) {
        if (GameFormats.gtypes.length < 2) return;
        int index = GameFormats.indexOfGtype(gtype);
        RadioButton button = (RadioButton)gtypeGroup.getChildAt(index);
        button.setChecked(true);
    }

    private void setupAd() {
        adView = findViewById(R.id.adView);
        ViewGroup.LayoutParams adViewParams = adView.getLayoutParams();
        // The view is sized to the smart banner's pixel height before any ad loads, so the layout
        // does not jump when one arrives.
        adViewParams.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(adViewParams);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {}
            @Override
            public void onAdClosed() {}
            @Override
            public void onAdLoaded() {}
            @Override
            public void onAdOpened() {}
        });
        AdHelper adHelper = new AdHelper(this);
        if (adHelper.isAdEnabled()) {
            // The ad is requested only when AdHelper reports ads as enabled. Otherwise the view
            // keeps its reserved height with no ad.
            adView.loadAd(adHelper.buildRequest());
        }
    }

    @Override
    public void onDataChanged(KakoiLoader kakoiLoader) {
        // Any reply ends the spinner, whether it is an error or not.
        if (progressDialog != null) progressDialog.dismiss();
        // The error path runs only when there is an error and the id is UNKNOWN_ID. An error for a
        // known id still goes through updateViews.
        if (kakoiLoader.info.error != null && kakoiLoader.info.error.length() > 0 &&
                kakoiLoader.info.id.equals(ProblemPool.UNKNOWN_ID)) {
            handleLoadError();
            return;
        }
        updateViews();
    }

    public void onClickAvatar(View view) {
        // A guest is sent to avatar selection. Other users open the detail page only when the
        // view's tag is a valid avatar id.
        if (getUserName().equals(ProblemPool.GUEST_NAME)) {
            startActivity(new Intent(this, AvatarActivity.class));
        } else if (Avatars.isValidAvatar((String)view.getTag())) {
            Intent intent = new Intent(this, AvatarDetailActivity.class);
            intent.putExtra("avatarId", (String)view.getTag());
            startActivity(intent);
        }
    }

    public void onClickReport(View view) {
    }

    public void onClickCastle(View view) {
        if (favCastleView.getText().length() == 0) return;
        // "renju" is the fallback gtype when there is no picker or nothing is checked.
        String selectedGtype = getSelectedGtype("renju");
        if (!reloadIfNameChanged(selectedGtype)) {
            Intent intent = new Intent(this, KakoiListActivity.class);
            intent.putExtra("category", "kakoi");
            startActivity(intent);
        }
    }

    public void onClickCondition(View view) {
        // A null tag means the loader sent no conditions, so no alert is shown.
        String conditionText = (String)conditionButton.getTag(R.id.USER_PROMOTE_CONDITIONS);
        if (conditionText != null) {
            UiHelper.showAlert(this, R.string.promotion_requirements, conditionText);
        }
    }

    public void onClickDetails(View view) {
        String selectedGtype = getSelectedGtype("renju");
        if (!reloadIfNameChanged(selectedGtype)) {
            startActivity(new Intent(this, UserDetailActivity.class));
        }
    }

    public void onClickGtype(View view) {
        // The null fallback makes a tap with nothing checked do nothing instead of reloading.
        String selectedGtype = getSelectedGtype(null);
        if (selectedGtype != null) {
            loadUser(selectedGtype);
        }
    }

    public void onClickMiscGames(View view) {
        String selectedGtype = getSelectedGtype("renju");
        if (!reloadIfNameChanged(selectedGtype)) {
            startActivity(new Intent(this, MiscGamesActivity.class));
        }
    }

    public void onClickName(View view) {
        String userUrl = (String)nameView.getTag(R.id.USER_URL);
        if (userUrl != null) {
            UiHelper.showAlert(this, 0, userUrl);
        } else if (getUserName().equals(ProblemPool.GUEST_NAME)) {
            UiHelper.showToast(this, R.string.update_your_profile);
        }
    }

    public void onClickOpening(View view) {
        if (openingView.getText().length() == 0) return;
        String selectedGtype = getSelectedGtype("renju");
        if (!reloadIfNameChanged(selectedGtype)) {
            Intent intent = new Intent(this, KakoiListActivity.class);
            intent.putExtra("category", "opening");
            startActivity(intent);
        }
    }

    /**
     * These two screens do not depend on the loader's current user, so they open without the name
     * check.
     */
    public void onClickRanking(View view) {
        String selectedGtype = getSelectedGtype("renju");
        Intent intent = new Intent(this, RankingActivity.class);
        intent.putExtra("gtype", selectedGtype);
        startActivity(intent);
    }

    public void onClickRecentGames(View view) {
        String selectedGtype = getSelectedGtype("renju");
        Intent intent = new Intent(this, RecentGamesActivity.class);
        intent.putExtra("gtype", selectedGtype);
        intent.putExtra("id", getUserIdExtra());
        intent.putExtra("name", getUserName());
        startActivity(intent);
    }

    public void onClickStudy(View view) {
        startActivity(new Intent(this, StudyMenuActivity.class));
    }

    public void onClickTourn(View view) {
        String selectedGtype = getSelectedGtype("renju");
        Intent intent = new Intent(this, CurrentTournActivity.class);
        intent.putExtra("gtype", selectedGtype);
        // The tournament screen gets the loader's name, not the displayed text.
        intent.putExtra("userName", model.info.name);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user);
        contentLayout = findViewById(R.id.content);
        // Hidden until updateViews fills it, so empty fields are never shown.
        contentLayout.setVisibility(View.INVISIBLE);
        nameView = findViewById(R.id.name);
        avatarImage = findViewById(R.id.avatarImage);
        conditionButton = findViewById(R.id.button_condition);
        tournButton = findViewById(R.id.button_tourn);
        danView = findViewById(R.id.dan);
        ratingView = findViewById(R.id.rating);
        rankingView = findViewById(R.id.ranking);
        winLossView = findViewById(R.id.win_loss);
        streakView = findViewById(R.id.streak);
        blackRecordView = findViewById(R.id.black_record);
        whiteRecordView = findViewById(R.id.white_record);
        favCastleView = findViewById(R.id.fav_castle);
        castleArrow = findViewById(R.id.castle_arrow);
        openingView = findViewById(R.id.fav_opening);
        openingArrow = findViewById(R.id.opening_arrow);
        shogiRecordView = findViewById(R.id.shogi_record);
        goRecordView = findViewById(R.id.go_record);
        tsuitateRecordView = findViewById(R.id.tsuitate_record);
        chessRecordView = findViewById(R.id.chess_record);
        reversiRecordView = findViewById(R.id.reversi_record);
        renjuRecordView = findViewById(R.id.renju_record);
        gammonRecordView = findViewById(R.id.gammon_record);

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        // The dialog can be cancelled by the user. A later callback still calls dismiss, which is
        // harmless.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        Intent intent = getIntent();
        String gtype = intent.getStringExtra("gtype");
        gtypeGroup = findViewById(R.id.segmented_gtype);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gtypeGroup.setBackgroundColor(Color.GRAY);
        }
        // Restores the picker from the launching intent before the first load in onStart reads it
        // back.
        selectGtypeButton(gtype);

        profileImage = findViewById(R.id.profImage);
        Resources resources = getResources();
        personDrawable = ResourcesCompat.getDrawable(resources, R.drawable.person, null);
        personOutlineDrawable = ResourcesCompat.getDrawable(resources, R.drawable.person_outline, null);

        // The listener is registered here for the first start. onStart registers again only after
        // onStop has set model to null.
        model = KakoiLoader.getInstance();
        model.addListener(this);
        setupAd();
    }

    @Override
    public void onDestroy() {
        // The AdView is destroyed and its field cleared, so later lifecycle calls skip it.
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
        // model is null only after onStop, so this registers again without adding a second
        // listener on the first start.
        if (model == null) {
            model = KakoiLoader.getInstance();
            model.addListener(this);
        }
        // Reloads on every start, so coming back from another screen shows fresh data for the
        // selected gtype.
        loadUser(getSelectedGtype("renju"));
    }

    @Override
    protected void onStop() {
        // Unregistering and clearing model makes updateViews return early until the next onStart.
        model.removeListener(this);
        model = null;
        if (progressDialog != null) progressDialog.dismiss();
        super.onStop();
    }
}

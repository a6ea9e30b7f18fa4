/*
 * Shared base for game screens: it turns server error codes into alerts, decides after a game
 * whether to prompt for an app rating or schedule an interstitial ad, and asks before leaving an
 * unfinished game. Error handling tries exact codes first, then codes with numeric arguments
 * parsed by regex, and passes anything else to onUnknownError. Ad display runs through adState (0
 * idle, 1 pending, 2 shown): maybeShowAd marks an ad pending and arms a timer, and the timer's
 * task shows the loaded ad only if the state is still pending and the screen is a watch or result
 * layout. The load callbacks reset the state and, after a dismissed ad, load the next one.
 */
package fm.wars.gomoku;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.codechimp.apprater.AppRater;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameBaseActivity extends BaseActivity2 {
  /**
   * The ad chance fields are final, so they are set here once per instance from the private
   * getters, to 10 and 30.
   */
  public GameBaseActivity() {
    super();
    shortGameAdChance = getShortGameAdChance();
    longGameAdChance = getLongGameAdChance();
  }

  /**
   * Layout id the activity currently shows; the delayed ad task shows an ad only when it equals
   * R.layout.game_watch or R.layout.game_result.
   */
  protected int currentLayout;

  /**
   * Matches "frozen:<digits>" anywhere in the error: "frozen:3600" shows the frozen message built
   * from UiHelper.formatDuration(3600) and reloads the account. Without such a part it shows
   * nothing and returns false, so the caller tries the next handler.
   */
  private boolean handleFrozenError(String error) {
    Matcher m = Pattern.compile("frozen:([0-9]+)").matcher(error);
    if (m.find()) {
      UiHelper.showAlert(this, 0, getString(R.string.frozen_for_format, UiHelper.formatDuration(Integer.parseInt(m.group(1)))));
      Account.getInstance().reload();
      return true;
    }
    return false;
  }
  
  /**
   * Both numbers fill the format string in order, so "require_solving_win:3:5" passes 3 and then
   * 5.
   */
  private boolean handleSolvingWinError(String error) {
    Matcher m = Pattern.compile("require_solving_win:([0-9]+):([0-9]+)").matcher(error);
    if (m.find()) {
      UiHelper.showAlert(this, 0, getString(R.string.require_solving_win_format, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
      return true;
    }
    return false;
  }
  
  /**
   * Same approach with a single number, passed to require_solving_rating_format.
   */
  private boolean handleSolvingRatingError(String error) {
    Matcher m = Pattern.compile("require_solving_rating:([0-9]+)").matcher(error);
    if (m.find()) {
      UiHelper.showAlert(this, 0, getString(R.string.require_solving_rating_format, Integer.parseInt(m.group(1))));
      return true;
    }
    return false;
  }
  
  /**
   * Exact codes are compared first, so "life" or "user" never reach the regex handlers. The
   * handlers are then tried in order and the first match wins; only an error none of them
   * recognizes goes to onUnknownError. error must not be null, since equals is called on it.
   */
  protected void handleServerError(String error) {
    if (error.equals("life")) {
      UiHelper.showMessage(this, R.string.no_life);
    } else if (error.equals("user")) {
      handleInvalidUser();
    } else if (error.equals("version")) {
      UiHelper.showAlert(this, 0, getString(R.string.need_upgrade));
    } else if (error.equals("need_authentication")) {
      UiHelper.showAlert(this, 0, getString(R.string.game_need_authentication));
    } else if (handleFrozenError(error)) {
      return;
    } else if (handleSolvingWinError(error)) {
      return;
    } else if (handleSolvingRatingError(error)) {
      return;
    } else {
      onUnknownError(error);
    }
  }

  /**
   * Hook for errors that handleServerError does not recognize; it does nothing unless a subclass
   * overrides it.
   */
  protected void onUnknownError(String error) {
    
  }
  
  private int getShortGameAdChance() {
    return 10;
  }
  
  private int getLongGameAdChance() {
    return 30;
  }
  
  /**
   * 0 when no ad is waiting, 1 while a scheduled ad is pending, 2 once one has been shown; read
   * through isAdShown and isAdPending.
   */
  private int adState;
  
  private Timer adTimer;
  /**
   * Holds the loaded ad from onAdLoaded until showing starts; null means nothing is ready, and the
   * timer task then skips showing.
   */
  private InterstitialAd interstitialAd;
  
  private final int shortGameAdChance;
  private final int longGameAdChance;

  /**
   * Loads one interstitial and stores it for the timer task. The callbacks keep interstitialAd and
   * adState in step: a failed load or a failed show clears both, and a dismissed ad clears both
   * and starts the next load, so a new ad is requested after each one the user closes.
   */
  protected void loadInterstitial() {
    AdRequest adRequest = new AdRequest.Builder().build();
    adRequest.isTestDevice(this);
    InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        interstitialAd = null;
        adState = 0;
      }

      @Override
      public void onAdLoaded(InterstitialAd obj) {
        interstitialAd = obj;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            interstitialAd = null;
            adState = 0;
            loadInterstitial();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            adState = 0;
          }

          @Override
          public void onAdShowedFullScreenContent() {
            // Drops the reference once showing starts, so the timer task cannot show the same
            // object again; adState is left at 2 until the dismissal callback resets it.
            interstitialAd = null;
          }
        });
      }
    });
  }

  public boolean isAdShown() {
    return adState == 2;
  }
  
  private boolean isAdPending() {
    return adState == 1;
  }
  
  /**
   * Leaving needs no confirmation when no game is playing, when mySlot is negative, or when the
   * game has finished.
   */
  private boolean canLeaveSilently() {
    if (!GameSession.getInstance().isLoaded()) {
      return true;
    }
    // isLoaded is checked first, so mySlot and info are read only for a loaded session.
    if (GameSession.getInstance().mySlot < 0) {
      return true;
    }
    if (GameSession.getInstance().info.finished) {
      return true;
    }
    return false;
  }
  
  // Decides whether to ask the player to rate the app after a long game that raised the rating.
  private boolean shouldShowAppRater() {
    if (Account.getInstance().isAppRaterDone()) return false;
    int side = GameSession.getInstance().mySlot;
    if (!GameSession.getInstance().isLoaded()) return false;
    if (side < 0) return false;
    int moveCount = GameSession.getInstance().moveCount();
    // Games shorter than 20 moves never prompt.
    if (moveCount < 20) {
      return false;
    }
    GameSession.PlayerSlot me = GameSession.getInstance().info.players[side];
    // Result codes whose thousands digit is 3 never prompt; for example, 23456 % 10000 = 3456 and
    // 3456 / 1000 = 3.
    if (GameSession.getInstance().resultCode() % 10000 / 1000 == 3) {
      return false;
    }
    float oldR = me.oldR;
    float newR = me.newR;
    int oldD = me.oldD;
    int newD = me.newD;
    int oldW = me.oldW;
    // rate is the percent chance of prompting. A rise from oldR to newR starts it at 20. That
    // value is kept only if newR tops 1505, oldW is a nonzero multiple of 100, or newD rose to at
    // least -15; otherwise rate falls to 0. A rise of newD to -5 or above lifts it to 50, and the
    // oldW multiple-of-100 case lifts it to 100. Example: oldR 1500, newR 1510, equal dans and
    // oldW 37 give 20.
    int rate = 0;
    if (newR > oldR) {
      rate = 20;
      if (newR > 1505.0f || 
          (oldW >= 100 && oldW % 100 == 0) || 
          (newD > oldD && newD >= -15)) {
        if (newD > oldD && newD >= -5) {
          rate = 50;
        }
        if (oldW >= 100 && oldW % 100 == 0) {
          rate = 100;
        }
      } else {
        rate = 0;
      }
    }
    // Math.random()*100 truncates to 0..99, so the test passes in rate cases out of 100: 20 gives
    // a 20% chance, and 100 always passes.
    return rate > 0 && (int)(Math.random() * (100)) < rate;
  }
  
  protected void maybeShowAd() {
    // A rating prompt replaces the ad for this call, so at most one of the two happens per call.
    if (shouldShowAppRater()) {
      AppRater.app_launched(this, 0, 0, 0, 0);
      Bundle params = new Bundle();
      params.putString("userId", Account.getInstance().userId);
      params.putString("gtype", GameSession.getInstance().info.gtype);
      Analytics.logEvent("show_appirater", params);
      return;
    } 
    // Players (mySlot >= 0) get an ad with chance 1/shortGameAdChance, about 1 in 10. Watchers get
    // one with chance 1/longGameAdChance, about 1 in 30.
    if (GameSession.getInstance().mySlot >= 0 && Math.random() * shortGameAdChance < 1.0) {
      // The delay is 3000 ms before the timer task tries to show the ad.
      scheduleInterstitial(3000L);
      return;
    } 
    if (GameSession.getInstance().mySlot < 0 && Math.random() * longGameAdChance < 1.0) {
      scheduleInterstitial(3000L);
    }
  }
  
  /**
   * Marks an ad pending and arms a one-shot timer. Any earlier timer is cancelled first, so only
   * the latest request can fire. The Handler is created on the calling thread and the task posts
   * back to it, so the state check and show() run there rather than on the Timer's background
   * thread.
   */
  private void scheduleInterstitial(long delay) {
    markAdPending();
    
    final Handler handler = new Handler();
    if (adTimer != null) adTimer.cancel();
    final Timer timer = adTimer = new Timer(false);
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        timer.cancel(); // fires once; its thread ends after this task
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Checked again after the delay: if cancelPendingAd ran meanwhile, adState is 0 and
            // nothing is shown. If no ad has loaded yet, adState stays 1 and nothing is shown
            // either.
            if (isAdPending()) {
              if ((currentLayout == R.layout.game_watch || currentLayout == R.layout.game_result) && interstitialAd != null) {
                markAdShown();
                interstitialAd.show(GameBaseActivity.this);
              }
            }
          }
        });
      }
    };
    adTimer.schedule(task, delay);
  }
  
  private void markAdShown() {
    adState = 2;
  }
  
  private void markAdPending() {
    adState = 1;
  }
  
  /**
   * Resets adState to 0 and discards the timer, so a task that has already fired finds no pending
   * state and does nothing.
   */
  protected void cancelPendingAd() {
    adState = 0;
    if (adTimer != null) {
      adTimer.cancel();
      adTimer = null;
    }
  }

  @Override
  public void onBackPressed() {
    // When confirmation is needed, only the dialog's OK finishes the activity; Cancel leaves the
    // game running.
    if (canLeaveSilently()) {
      super.onBackPressed();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.really_leave_game);
    final GameBaseActivity activity = this;
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int index) {
        activity.finish();
      }
    });
    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int index) {
      }
    });
    builder.create();
    builder.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}

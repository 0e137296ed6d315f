/*
 * Shows the user's profile screen. When a user is authorised it shows their name, avatar, stored
 * score and leaderboard rank; otherwise it shows Facebook and Twitter sign-in buttons.
 * onViewCreated binds and styles the views for the flavor and device, wires the click listeners,
 * and registers an observer on the current User so that every notification calls refresh. refresh
 * picks the signed-in or signed-out layout on the UI thread. When signed in, it sends the locally
 * stored score and then fetches the rank, and it loads the profile, which in turn renders the
 * leaderboard. On tablets the leaderboard fragment fills the right-hand container automatically;
 * on phones it is added over the root container only when the leaderboard button is pressed.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.lvisbindings.Leaderboard;
import co.evrato.mercury.react.ui.LeaderboardFragment;
import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.transforms.CircleTransform;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

public class ProfileFragment extends Fragment {
	
	/**
	 * Read from LViS in onViewCreated and used to build the preferences key
	 * "key_leaderboard_score/<uuid>" that holds the local score; sendLocalScore depends on it, so
	 * it is set before the first refresh.
	 */
	private String projectUuid;
	private TextView userNameView;
	private TextView rankView;
	private ImageView avatarView;
	private View signInLayout;
	private View signOutLayout;
	/**
	 * The most recently created child leaderboard; openLeaderboards overwrites it on each call and
	 * closeLeaderboards removes it and sets it back to null.
	 */
	private LeaderboardFragment leaderboardFragment;

	
	/**
	 * The confirmation dialog currently shown; its Cancel and Confirm listeners dismiss it through
	 * this field, so it is assigned before show is called.
	 */
	private AlertDialog loginDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
		// On tablets the left panel gets a fixed width from GlobalHelper, and the leaderboard
		// button and bottom gradients are hidden, because the leaderboard is placed in the right
		// container by renderLeaderboard instead.
		if (RMApplication.isTablet){
			//set width of the left panel:
			view.findViewById(R.id.profile_left_container).setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), LinearLayout.LayoutParams.MATCH_PARENT));
			
			//hide leaderboard for tablets:
			view.findViewById(R.id.leaderboard).setVisibility(View.GONE);
			view.findViewById(R.id.profile_pink_gradient_bottom).setVisibility(View.GONE);
			view.findViewById(R.id.profile_blue_gradient_bottom).setVisibility(View.GONE);
			
			//set upper container layout params:
			if (isAdded()){
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The upper content takes half the display height, so a display 1600 px tall gives
				// it 800 px.
				view.findViewById(R.id.content_layout).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels / 2));
			}
			
			View mainContent = view.findViewById(R.id.bottom_layout);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// With both BELOW and ALIGN_PARENT_BOTTOM, RelativeLayout stretches the bottom layout
			// from the content's lower edge down to the parent's bottom, so it fills whatever
			// height the content leaves.
			rlp.addRule(RelativeLayout.BELOW, R.id.content_layout);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
						
			mainContent.setLayoutParams(rlp);
		}
		
		signInLayout = view.findViewById(R.id.sign_in_layout);
		signOutLayout = view.findViewById(R.id.sign_out_layout);
		
		TextView yourScoreLabel = (TextView) view.findViewById(R.id.your_score_label);
		TextView yourRankLabel = (TextView) view.findViewById(R.id.your_rank_label);
		
		// For flavors other than GT_DK, the content gets a black background, the tablet gradients
		// and top divider are shown, and the score and rank labels get gradient text with a glow
		// shadow in one of their gradient colors.
		if (!Flavors.isGT_DK()){
			view.findViewById(R.id.content_layout).setBackgroundResource(R.color.black);
			view.findViewById(R.id.profile_pink_gradient_tablet).setVisibility(View.VISIBLE);
			view.findViewById(R.id.profile_blue_gradient_tablet).setVisibility(View.VISIBLE);
			view.findViewById(R.id.top_divider).setVisibility(View.VISIBLE);
			
			//XF style:
			int startColor = ContextCompat.getColor(getActivity(), R.color.gradient_blue);
			int endColor = ContextCompat.getColor(getActivity(), R.color.gradient_pink);
			int endColor2 = ContextCompat.getColor(getActivity(), R.color.gradient_blue2);
			
			ShaderUtils.applyGradientShader(yourScoreLabel, startColor, endColor);
			yourScoreLabel.setShadowLayer(7, 1, 1, endColor);
			ShaderUtils.applyGradientShader(yourRankLabel, startColor, endColor2);
			yourRankLabel.setShadowLayer(14, 1, 1, startColor);
		}

		userNameView = (TextView) view.findViewById(R.id.user_name);
		TextView scoreView = (TextView) view.findViewById(R.id.your_score_text);
		rankView = (TextView) view.findViewById(R.id.your_rank_text);
		Button signOutBtn = (Button) view.findViewById(R.id.sign_out_btn);
		avatarView = (ImageView) view.findViewById(R.id.user_icon);
		TextView facebookSignIn = (TextView) view.findViewById(R.id.facebook_sign_in);
		TextView twitterSignIn = (TextView) view.findViewById(R.id.twitter_sign_in);


		Button leaderboardBtn = (Button) view.findViewById(R.id.leaderboard);
		
		TextView signInDesc = (TextView) view.findViewById(R.id.sign_in_desc);
		
		if (isAdded()){
			// Font names come from string resources so each flavor can supply its own; getString
			// needs an attached fragment, hence the isAdded guard.
			String buttonFont = getString(R.string.fontProfileButtons);
			String signOutTextFont = getString(R.string.fontProfileSignOutText);
			String signInDescFont = getString(R.string.fontProfileSignInDesc);
			String scoreTitleFont = getString(R.string.fontProfileScoreRankText);
			String scoreTextFont = getString(R.string.fontProfileScoreRankValue);
			String usernameFont = getString(R.string.fontProfileUsernameText);
			
			FontTools.setFont(getActivity(), yourScoreLabel, scoreTitleFont);
			FontTools.setFont(getActivity(), yourRankLabel, scoreTitleFont);
			FontTools.setFont(getActivity(), userNameView, usernameFont);
			FontTools.setFont(getActivity(), scoreView, scoreTextFont);
	    	FontTools.setFont(getActivity(), rankView, scoreTextFont);
	    	FontTools.setFont(getActivity(), signOutBtn, signOutTextFont);
	    	FontTools.setFont(getActivity(), facebookSignIn, buttonFont);
	    	FontTools.setFont(getActivity(), twitterSignIn, buttonFont);
	    	FontTools.setFont(getActivity(), leaderboardBtn, buttonFont);
	    	// sign_in_desc may be absent from the inflated layout, so it is only styled when
	    	// found.
	    	if (signInDesc != null){
	    		FontTools.setFont(getActivity(), signInDesc, signInDescFont);
	    	}
		}
    	
    	//facebook
    	String facebookText = facebookSignIn.getText().toString();
    	// Text from the first newline to the end is drawn 1.2 times larger: for a label "A\nB" the
    	// span covers "\nB", so the second line is enlarged. A label without a newline keeps its
    	// plain text.
    	Spannable facebookSpannable = new SpannableString(facebookText);
    	int ind = facebookText.indexOf("\n");
    	if (ind != -1) {
    	    facebookSpannable.setSpan(new RelativeSizeSpan(1.2f), ind, facebookText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    	    facebookSignIn.setText(facebookSpannable);
    	}
    	
    	//twitter
    	String twitterText = twitterSignIn.getText().toString();
    	// Same enlargement of the second line as for the Facebook label.
    	Spannable twitterSpannable = new SpannableString(twitterText);
    	int ind2 = twitterText.indexOf("\n");
    	if (ind2 != -1) {
    	    twitterSpannable.setSpan(new RelativeSizeSpan(1.2f), ind2, twitterText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    	    twitterSignIn.setText(twitterSpannable);
    	}
    	
    	// The sign-in buttons don't log in directly; they open a confirmation dialog, and the
    	// login call and its analytics event run only when Confirm is pressed.
    	facebookSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
				showConfirmLoginDialog(R.string.confirm_facebook_login, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
						User.getCurrentUser().facebookLogin(getActivity());
						RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.SIGN_IN_FB);
					}
				});
			}
		});
    	
    	twitterSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
				showConfirmLoginDialog(R.string.confirm_twitter_login, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
						User.getCurrentUser().twitterLogin(getActivity());
						RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.SIGN_IN_TW);
					}
				});
			}
		});
    	
    	// Only logs out and records the event; the layout switch to the signed-out state happens
    	// in refresh, which runs from the User observer registered below.
    	signOutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
				User.getCurrentUser().logOut();
				RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.SIGN_OUT);
			}
		});
    	
    	leaderboardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
				openLeaderboards(false);
				RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.LEADERBOARD);
			}
		});
    	
		// Must be set before refresh, because sendLocalScore builds its preferences key from this
		// value.
		projectUuid = LViS.getInstance().getProjectUuid();

    	// Every notification from the current User calls refresh; these can arrive from any
    	// thread, which is why refresh posts its work with runOnUiThread.
    	User.getCurrentUser().addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				Meldelio.evaluateEvent(this, "update", new Object[]{observable, data});
				refresh();
			}
		});
    	
    	// The stored score is shown with UK grouping, so "12345" displays as "12,345"; a missing
    	// or empty value shows "0", and a stored value that is not an integer makes
    	// Integer.valueOf throw here.
    	String score = PrefsTools.readString("key_leaderboard_score/" + projectUuid);
    	scoreView.setText(TextUtils.isEmpty(score) ? "0" :
        	NumberFormat.getNumberInstance(Locale.UK).format(Integer.valueOf(score)));
    	// This first refresh sets the layout for the current sign-in state without waiting for a
    	// User notification.
    	refresh();
	}
	
	@Override
	public void onResume() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
		super.onResume();
		
		//analytics for viewing profile & leaderboard:
		RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.VIEW);
	    if(RMApplication.isTablet) {
	        RMApplication.globalTracker.trackEvent(GATracker.Category.PROFILE, GATracker.Action.LEADERBOARD);
	    }
	    Meldelio.processView(this, "onResume");
	}
	
	private void refresh() {
		Meldelio.evaluateEvent(this, "refresh", null);
		// Skipped when the fragment is not attached, because getActivity would then give no
		// activity to post to.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Meldelio.evaluateEvent(this, "run", null);
					if (User.getCurrentUser().isAuthorised()) {
						signOutLayout.setVisibility(View.VISIBLE);
						signInLayout.setVisibility(View.GONE);
						
						// The rank is fetched only from the score-send callback, so it reflects
						// the score just sent; when no score is stored, sendLocalScore makes no
						// request and the rank is not fetched on this path.
						sendLocalScore(new Observer() {
							
							@Override
							public void update(Observable observable, Object data) {
								Meldelio.evaluateEvent(this, "update", new Object[]{observable, data});
								getRank();
							}
						});
						
						renderProfile();
						
						//set some padding so avatar has a margin:
						int padding = getActivity().getResources().getDimensionPixelSize(Flavors.isGT_DK() ? R.dimen.padding_mid : R.dimen.padding_x_large);
						avatarView.setPadding(padding, padding, padding, padding);

					} else {
						signOutLayout.setVisibility(View.GONE);
						signInLayout.setVisibility(View.VISIBLE);
						renderNoProfile();
						
						avatarView.setPadding(0, 0, 0, 0);
					}
				}
			});
		}
	}

	/**
	 * Sends the stored score with sendPoints and passes the caller's observer as its callback; an
	 * empty or missing score sends nothing, and the observer is then never called.
	 */
	private void sendLocalScore(final Observer observer) {
		Meldelio.evaluateEvent(this, "sendLocalScore", new Object[]{observer});
		String score = PrefsTools.readString("key_leaderboard_score/" + projectUuid);
		if (!TextUtils.isEmpty(score)) {
			Leaderboard.sendPoints(Integer.valueOf(score), observer, true);
		}
	}
	
	/**
	 * The profile arrives as a String array with the username at index 1 and the image URL at
	 * index 2. A null profile leaves the name, avatar and leaderboard untouched. The callback may
	 * run after detachment, so it rechecks isAdded before touching the UI.
	 */
	private void renderProfile() {
		Meldelio.evaluateEvent(this, "renderProfile", null);
		User.getCurrentUser().getProfile(new Observer() {
			@Override
			public void update(Observable observable, final Object profile) {
				Meldelio.evaluateEvent(this, "update", new Object[]{observable, profile});
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Meldelio.evaluateEvent(this, "run", null);
							//updating here: username / avatar:
							if (profile != null) {
								String username = ((String[])profile)[1];
								String imageUrl = ((String[])profile)[2];
								
								userNameView.setVisibility(View.VISIBLE);
								userNameView.setText(username);

					    		// Picasso loads the URL, crops it to a circle and puts it into the
					    		// avatar; the same URL is passed to the host so its avatar
					    		// matches, which requires the host activity to be a HomeActivity.
					    		Picasso.with(getActivity())
					    		.load(imageUrl)
					    		.transform(new CircleTransform())
					    		.into(avatarView);
					    		
					    		((HomeActivity) getActivity()).changeUserAvatar(imageUrl);

								//now update leaderboard:
								renderLeaderboard();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Called from refresh on the UI thread. Hides the name, shows the empty-rank text and the
	 * placeholder avatar, clears the host's avatar by passing null, then renders the leaderboard
	 * as the signed-in path does.
	 */
	private void renderNoProfile() {
		Meldelio.evaluateEvent(this, "renderNoProfile", null);
		userNameView.setVisibility(View.GONE);
		if (isAdded()) {
			rankView.setText(getString(R.string.rank_empty_text));
		}

		avatarView.setImageResource(R.drawable.avatar_placeholder_big);
		
		((HomeActivity) getActivity()).changeUserAvatar(null);
		
		//now update leaderboard:
		renderLeaderboard();
	}
	
	/**
	 * Uses the Enmasse session id to look up the rank; an empty id makes no request. The reply
	 * must be a JSONObject with a "rank" string, and any failure while reading it is printed and
	 * leaves the rank view's old text in place.
	 */
	private void getRank() {
		Meldelio.evaluateEvent(this, "getRank", null);
		String uuid = Enmasse.getInstance().getSessionId();
		
		if (!TextUtils.isEmpty(uuid)) {
			Leaderboard.getUserRank(uuid, new Observer() {
				@Override
				public void update(Observable observable, final Object data) {
					Meldelio.evaluateEvent(this, "update", new Object[]{observable, data});
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Meldelio.evaluateEvent(this, "run", null);
								String rank = null;
								try {
									rank = ((JSONObject) data).getString("rank");
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (rank != null) {
									rankView.setText(rank);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Only tablets show the leaderboard automatically. Posting through a Handler created on the UI
	 * thread delays the transaction until the current UI work finishes, and isAdded is checked
	 * again because the fragment may detach in between.
	 */
	private void renderLeaderboard() {
		Meldelio.evaluateEvent(this, "renderLeaderboard", null);
		if(RMApplication.isTablet) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Meldelio.evaluateEvent(this, "run", null);
					if (isAdded()) {
						openLeaderboards(RMApplication.isTablet);
					}
				}
			});
		}
	}
	
	private void openLeaderboards(boolean onRightPart) {
		Meldelio.evaluateEvent(this, "openLeaderboards", new Object[]{onRightPart});
		// A new LeaderboardFragment is created on every call, even when the endpoint check below
		// fails and nothing is shown.
		leaderboardFragment = new LeaderboardFragment();
        leaderboardFragment.setIsTablet(RMApplication.isTablet);

        // Without a read endpoint or a project uuid the leaderboard can't load, so the user gets a
        // "try a bit later" toast instead.
        if (Leaderboard.readEndpoint != null &&
        	LViS.getInstance().getProjectUuid() != null) {
            // On the right panel, replace swaps out any earlier leaderboard so repeated refreshes
            // don't stack fragments. On phones, add places it over the whole root container, and
            // each press adds another one. commitAllowingStateLoss lets these commits run from
            // async callbacks after state has been saved, in which case the transaction is not
            // kept in the saved state.
            if (onRightPart) {
                getChildFragmentManager().beginTransaction()
                                         .replace(R.id.profile_right_container, leaderboardFragment,
                                                  LeaderboardFragment.class.getSimpleName())
                                         .commitAllowingStateLoss();
            } else {
                getChildFragmentManager().beginTransaction()
                                         .add(R.id.profile_root_container, leaderboardFragment,
                                              LeaderboardFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
        } else {
        	PopupTools.showToast(getContext(), getString(R.string.please_try_a_bit_later));
        }
	}
	
	/**
	 * Removes only the leaderboard stored in the field. It uses plain commit, so it must be called
	 * before the fragment's state is saved.
	 */
	public void closeLeaderboards() {
		Meldelio.evaluateEvent(this, "closeLeaderboards", null);
		if (leaderboardFragment != null) {
			getChildFragmentManager().beginTransaction().remove(leaderboardFragment).commit();
			leaderboardFragment = null;
		}
	}
	
	/**
	 * The dialog is not cancelable, so only Cancel or Confirm closes it. Confirm dismisses it
	 * before running the caller's listener, which receives the Confirm button's view. Only the
	 * title is set from titleId; the message text keeps what the layout defines. Nothing is shown
	 * when the fragment is detached.
	 */
	private void showConfirmLoginDialog(int titleId, final View.OnClickListener listener) {
		Meldelio.evaluateEvent(this, "showConfirmLoginDialog", new Object[]{titleId, listener});
        if (isAdded()){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.XFDialogTheme);
            dialogBuilder.setCancelable(false);

            View dialogView = View.inflate(getActivity(), R.layout.dialog_confirm_login, null);

            TextView mTitle = (TextView) dialogView.findViewById(R.id.title);
            TextView mText = (TextView) dialogView.findViewById(R.id.text);

            Button mCancel = (Button) dialogView.findViewById(R.id.cancel);
            Button mConfirm = (Button) dialogView.findViewById(R.id.confirm);

            String titleFont = getString(R.string.fontProfileSocialDialogTitle);
            String messageFont = getString(R.string.fontProfileSocialDialogSubtitle);
            String buttonsFont = getString(R.string.fontProfileSocialDialogButtons);

            FontTools.setFont(getActivity(), mTitle, titleFont);
            FontTools.setFont(getActivity(), mText, messageFont);
            FontTools.setFont(getActivity(), mCancel, buttonsFont);
			FontTools.setFont(getActivity(), mConfirm, buttonsFont);

            mTitle.setText(getString(titleId));
            
            // Outside GT_DK the title gets a white-to-gold gradient with a gold shadow.
            if (!Flavors.isGT_DK()){
                //XF style:
                int startColor = ContextCompat.getColor(getActivity(), R.color.white);
                int endColor = ContextCompat.getColor(getActivity(), R.color.gradient_gold);
                ShaderUtils.applyGradientShader(mTitle, startColor, endColor);
                mTitle.setShadowLayer(12, 1, 1, endColor);
            }

            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                	loginDialog.dismiss();
                }
            });
            
            mConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                	loginDialog.dismiss();
                	listener.onClick(v);
                }
            });

            dialogBuilder.setView(dialogView);

            loginDialog = dialogBuilder.create();
            loginDialog.show();

            // The width adjustment is applied after show, to the dialog that is already on screen.
            GlobalHelper.fixDialogWidth(getActivity(), loginDialog);
        }
    }

	/**
	 * This and the remaining lifecycle overrides only report their name and arguments to
	 * MeldelioActivityHandler and then call super; onCreate, onStart, onPause and
	 * onViewStateRestored also call Meldelio.processView after super.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{savedInstanceState});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
		Meldelio.processView(this, "onCreate");
	}

	@Override
	public void onDestroy() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
		super.onDetach();
	}

	@Override
	public void onPause() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
		super.onPause();
		Meldelio.processView(this, "onPause");
	}

	@Override
	public void onStart() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
		super.onStart();
		Meldelio.processView(this, "onStart");
	}

	@Override
	public void onStop() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
		super.onStop();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{savedInstanceState});
		super.onViewStateRestored(savedInstanceState);
		Meldelio.processView(this, "onViewStateRestored");
	}
}

/*
 * Shows one contestant image fetched from a URL with Picasso. The URL goes from newInstance into
 * the fragment's argument bundle, is read back in onCreate, and is loaded into the layout's
 * item_image view once the view exists.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.views.AspectRatioImageView;

import com.squareup.picasso.Picasso;

public class VoteContestantFragment extends Fragment {

	private String imageUrl;

	/**
	 * Storing the URL in arguments rather than a field lets it survive the fragment being
	 * recreated by the system.
	 */
	public static VoteContestantFragment newInstance(String imageUrl) {
		VoteContestantFragment fragment = new VoteContestantFragment();
		Bundle b = new Bundle();
		b.putString("imageUrl", imageUrl);
		fragment.setArguments(b);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the bundle set by newInstance; a fragment built any other way has no arguments to
		// read here.
		imageUrl = getArguments().getString("imageUrl");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_vote_contestant, container, false);

		return root;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView itemImage = (ImageView)view.findViewById(R.id.item_image);
		// An AspectRatioImageView is fixed at 0.75 and the image is resized to 1200 by 900, the
		// same ratio (900 / 1200 = 0.75), then center-cropped to fill the frame.
		if (itemImage instanceof AspectRatioImageView)
		{
			((AspectRatioImageView) itemImage).setAspectRatio(0.75f);
			itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Picasso.with(getContext()).load(UrlTools.fixUrl(imageUrl)).resize(1200, 900).into(itemImage);
		}
		else {
			// A plain ImageView gets the image at its own size, with no resize or crop.
			Picasso.with(getContext()).load(UrlTools.fixUrl(imageUrl)).into(itemImage);
		}
	}
}

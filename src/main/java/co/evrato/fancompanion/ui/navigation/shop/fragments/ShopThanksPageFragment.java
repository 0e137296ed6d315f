/*
 * Supplies the view for the shop thanks screen: onCreateView inflates the layout, and
 * onViewCreated finds the title and subtitle and gives both the same font. Most callbacks hand
 * their name and arguments to MeldelioActivityHandler.onLifecycleMethod before the framework call,
 * while onViewCreated reports through Meldelio.evaluateEvent instead. onCreate, onStart, onResume,
 * onPause and onViewStateRestored also call Meldelio.processView once super has returned, so that
 * hook runs after the framework's own handling.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

/**
 * Shows the shop thanks layout with a bold asset font on the title and subtitle. Every lifecycle
 * override reports to Meldelio before calling super.
 */
public class ShopThanksPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are packed in signature order; callbacks without parameters pass null rather
        // than an empty array.
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container is passed only so the layout root's parameters can be
        // resolved.
        return inflater.inflate(R.layout.fragment_shop_thanks_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        // findViewById returns null if fragment_shop_thanks_page lacks this id, and that null
        // would then reach setFont.
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // The fragment is attached while onViewCreated runs, so getActivity() supplies a usable
        // Context here.
        FontTools.setFont(getActivity(), title, "fonts/Gotham-Bold.otf");
        FontTools.setFont(getActivity(), subtitle, "fonts/Gotham-Bold.otf");
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        // processView is called after super.onCreate, so it runs once the framework has handled
        // any saved state.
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
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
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
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        // This runs after super has put back the view hierarchy's saved state.
        Meldelio.processView(this, "onViewStateRestored");
    }
}

/*
 * Builds the app's home screen, with buttons that open either the full video list or the folder
 * list, a popup for rating and sharing, and a privacy-policy link. The Mobile Ads SDK supplies two
 * ads: an interstitial that both list buttons show before navigating, and a native ad placed in
 * the layout's template view. The interstitialAd field is shared between the asynchronous load
 * callback and the click handlers. A tap reads whatever that field holds at that moment, and each
 * dismissal starts loading the next ad. nativeAd keeps the current native ad so it can be
 * destroyed when a newer one arrives and again in onDestroy.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import ultimate.video.player.R;

public class HomeFragment extends Fragment implements View.OnClickListener {


    /**
     * Bound once in bindViews. onClick tells the buttons apart by view id, and menuButton is read
     * again only as the popup's anchor.
     */
    private ImageView videoButton, folderButton, menuButton;
    private TextView privacyText;
    /**
     * Holds at most one loaded interstitial. The load callback sets it, and it is cleared on load
     * failure, on a failed show and as soon as an ad appears, so a shown ad is never shown a
     * second time.
     */
    private InterstitialAd interstitialAd;
    /**
     * The native ad currently in the template, kept so it can be destroyed when a newer one
     * replaces it or when the fragment ends.
     */
    private NativeAd nativeAd;
    /**
     * Fetched again from the activity before every transaction rather than cached from creation.
     */
    private FragmentManager fragmentManager;

    /**
     * Must run on the freshly inflated layout before any tap, because onClick and the popup use
     * these views. The three image buttons share this fragment as their listener and are told
     * apart by id in onClick.
     */
    private void bindViews(View v) {
        folderButton = v.findViewById(R.id.img_folder);
        videoButton = v.findViewById(R.id.img_video);
        menuButton = v.findViewById(R.id.img_menu);
        privacyText =  v.findViewById(R.id.txt_privacy);

        videoButton.setOnClickListener(this);
        folderButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // Html.fromHtml turns the u tag into underlined text so the label reads as a link.
        privacyText.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        privacyText.setOnClickListener(new View.OnClickListener() {

                        @Override

                        public void onClick(View view) {

                            // Opens the policy in whichever app handles a VIEW intent for the
                            // address. If none is installed, the ActivityNotFoundException is only
                            // logged and the tap does nothing.
                            try {

                                Uri uri = Uri.parse("http://apps.example/privacy-policy.txt");

                                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(i);

                            } catch (ActivityNotFoundException e) {

                                e.printStackTrace();

                            }
                        }
                    });
    }

    /**
     * Starts an asynchronous load and returns at once, so interstitialAd can still be null on a
     * tap right after this call; onClick then navigates without an ad. The ad unit id comes from
     * the admob_full_1 string resource.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getContext(), getResources().getString(R.string.admob_full_1), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("MyActivity", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("MyActivity", loadAdError.getMessage());
                        interstitialAd = null;

                    }
                });
    }

    /**
     * Both list buttons show a pending interstitial first and navigate only once it is dismissed
     * or fails to show. With no ad loaded, they navigate at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Opens the full list. VideosFragment gets no arguments here, so it shows the list
            // kept on Fragment_Loader_Activity rather than one folder's videos.
            case R.id.img_video:

                if (interstitialAd != null) {
                    interstitialAd.show((Activity) view.getContext());
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            loadInterstitialAd();
                            // Navigation runs from this callback, after the ad has closed.
                            // getActivity() returns null if the fragment was detached in the
                            // meantime, and the catch-all then drops the transaction.
                            try {

                                //from home fragment to videos fragment
                                fragmentManager = getActivity().getSupportFragmentManager();
                                // Replaces whatever fills R.id.frame and records the step on the
                                // back stack, so Back returns to this home screen.
                                fragmentManager.beginTransaction().replace(R.id.frame, new VideosFragment(), "Home_Activity").addToBackStack("Home_Activity").commit
                                        ();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show. The ad is dropped
                            // and the tap goes on as if it had been dismissed.
                            Log.d("TAG", "The ad failed to show.");
                            // Cleared before reusing the dismissal path, which also requests a
                            // fresh ad.
                            interstitialAd = null;
                            onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            interstitialAd = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                } else {
                    try {
                        //from home fragment to videos fragment
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame, new VideosFragment(), "Home_Activity").addToBackStack("Home_Activity").commit
                                ();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Same flow as the video button, but the callback is attached before show() is called,
            // and the target is FolderFragment.
            case R.id.img_folder:

                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            loadInterstitialAd();
                            try {

                                //from home fragment to folder fragment
                                fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.frame, new FolderFragment(), "Home_Activity").addToBackStack("Home_Activity")
                                        .commit
                                                ();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show. The ad is dropped
                            // and the tap goes on as if it had been dismissed.
                            Log.d("TAG", "The ad failed to show.");
                            interstitialAd = null;
                            onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            interstitialAd = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                    interstitialAd.show((Activity) view.getContext());
                } else {
                    try {
                        //from home fragment to folder fragment
                        fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame, new FolderFragment(), "Home_Activity").addToBackStack("Home_Activity").commit
                                ();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.img_menu:
                // The popup is anchored to the menu icon and reuses the drawer menu resource. Only
                // the rate and share items act; any other item is still reported as handled.
                PopupMenu popup = new PopupMenu(getActivity(), menuButton);
                popup.getMenuInflater().inflate(R.menu.activity_main_drawer, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.nav_rate) {
                            // Tries the store app first through the market scheme for this
                            // package. If no app takes that intent, the catch falls back to the
                            // store's web page in a browser.
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());

                            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            myAppLinkToMarket.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {

                                startActivity(myAppLinkToMarket);

                            } catch (ActivityNotFoundException e) {
                                String s = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));

                            }


                        } else if (item.getItemId() == R.id.nav_share) {

                            try {

                                // Sends a plain-text blurb with a store link for the fixed package
                                // name through a system chooser. Any failure is only logged.
                                Intent textIntent = new Intent(Intent.ACTION_SEND);
                                textIntent.setType("text/plain");
                                textIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                textIntent.putExtra(Intent.EXTRA_TEXT, "\nLet's Play All Format Video in HD Quality..\n\n"
                                        + "https://play.google.com/store/apps/details?id=" + "ultimate.video.player" + "\n\n");
                                startActivity(Intent.createChooser(textIntent, "choose one"));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });


                popup.show();


                break;

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        bindViews(v);

        // An interstitial kept from an earlier view of this same fragment instance is reused
        // instead of requesting another.
        if (interstitialAd == null) {
            loadInterstitialAd();
        }

        // Requests one native ad for this layout's template. The lambda runs when the ad arrives
        // and captures v, so it fills the view it was created for, styled with a white main
        // background.
        AdLoader adLoader = new AdLoader.Builder(v.getContext(), getResources().getString(R.string.admob_native_advance))
                .forNativeAd(nativeAd -> {
                    ColorDrawable colorDrawable
                            = new ColorDrawable(Color.WHITE);

                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
                    TemplateView template = v.findViewById(R.id.my_template);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                    // Each new view loads its own ad, so the one it replaces is destroyed.
                    if (this.nativeAd != null) {
                        this.nativeAd.destroy();
                    }
                    this.nativeAd = nativeAd;
                })
                .build();

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);

        return v;
    }

    @Override
    public void onDestroy() {
        // Frees the last ad still held. Ads replaced earlier were already destroyed in the load
        // lambda.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Both lifecycle overrides only defer to the base class; ad state stays as it is across pause
     * and resume.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

/*
 * Shows a vertical list of videos, either one folder's videos when arguments name a folder or the
 * list kept on Fragment_Loader_Activity otherwise. A tap plays a video in VideoPlayerActivity,
 * showing a pending interstitial first when one is loaded. Touches reach a GestureDetectorCompat
 * through onInterceptTouchEvent. Its listener turns single taps into onClick and long presses into
 * a contextual ActionMode whose callbacks are this fragment. While that mode is open, taps toggle
 * selection in VideoAdapter, and the bar offers delete, details and play. Deletion removes rows at
 * once, and DeleteVideosTask then deletes the files off the main thread and asks the activity to
 * reload its list.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.adapters.VideoAdapter;
import app.media.VideoItem;
import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.Activities.VideoPlayerActivity;
import ultimate.video.player.R;
import ultimate.video.player.Utils.FileDeleter;
import ultimate.video.player.Utils.FileSizeFormatter;
import ultimate.video.player.Utils.MyRecyclerView;


public class VideosFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {
    private VideoAdapter adapter;
    private MyRecyclerView recyclerView;
    /**
     * Non-null only while the contextual selection bar is open. Its presence switches taps from
     * playing a video to toggling selection, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Turns the raw touch events passed in by onInterceptTouchEvent into single taps and long
     * presses for GestureListener.
     */
    private GestureDetectorCompat gestureDetector;
    private Context context;
    private ImageView moreButton;
    private View rootView;
    private Bundle args;
    /**
     * The list the adapter shows and the player receives. onCreateView replaces it with a folder's
     * videos or the shared list, so the empty list holds only until then.
     */
    private List<VideoItem> videos = new ArrayList<>();
    private TextView titleText;
    private InterstitialAd interstitialAd;
    /**
     * Number of adapter rows per ad slot, used by toDataPosition; 0 turns that mapping off.
     */
    private int adInterval = 6;


    @Override

    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {

        // Every event goes through the detector, but false is returned so the RecyclerView keeps
        // handling scrolling. Taps and long presses are then reported by GestureListener.
        gestureDetector.onTouchEvent(e);

        return false;
    }

    // maps an adapter position to a list index, skipping one ad slot every adInterval rows
    private int toDataPosition(int adapterPosition) {

        // Avoids dividing by zero when ad slots are off.
        if (adInterval == 0) return adapterPosition;

        // Subtracts one for each full interval passed. With adInterval 6, adapter position 13
        // gives 13 - 13/6 = 13 - 2 = 11, and position 6 gives 6 - 1 = 5.
        return adapterPosition - (adapterPosition / adInterval);
    }


    /**
     * Same asynchronous load as on the home screen. Until it completes, openVideo plays without an
     * ad.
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
     * Never called with work to do, because onInterceptTouchEvent never claims the gesture.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {


    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Fetched before the switch. The delete button's handler reads this same reference later,
        // once the dialog has been answered.
        final List<Integer> selectedPositions = adapter.getSelectedPositions();

        switch (item.getItemId()) {
            case R.id.menu_delete:

                // With setCancelable(false), the dialog closes only through its OK or Cancel
                // buttons, not through Back or an outside touch.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_box_delete);
                dialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCancelable(false);
                dialog.show();
                TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
                TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text);
                titleTextView.setText(getResources().getString(R.string.delete_video));
                messageTextView.setText(getResources().getString(R.string.this_will_delete_video));
                Button buttonOk = (Button) dialog.findViewById(R.id.btn_ok);
                Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collects each selected video's id and removes its row, walking the
                        // positions from the last entry back to the first. The ids then go to
                        // DeleteVideosTask, so the files are deleted off the main thread.
                        ArrayList<Long> selectedIds = new ArrayList<>();
                        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                            int selectedItemPosition = selectedPositions.get(i);
                            selectedIds.add(videos.get(selectedItemPosition).getId());
                            adapter.removeItem(selectedItemPosition);
                        }

                        new DeleteVideosTask().execute(selectedIds);
                        dialog.dismiss();
                        // Finishing the mode also clears the adapter's selection, through
                        // onDestroyActionMode.
                        mode.finish();
                    }
                });

                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                return true;
            case R.id.menu_details:
                // Exactly one selection shows the full details dialog. Any other count shows a
                // summary with the number selected and their total size.
                if (adapter.getSelectedCount() == 1) {
                    final Dialog details = new Dialog(getActivity());
                    details.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    details.setContentView(R.layout.dialog_box_details_video);
                    details.getWindow().setBackgroundDrawable(new
                            ColorDrawable(android.graphics.Color.TRANSPARENT));
                    details.setCancelable(false);
                    details.show();
                    TextView vtitle = (TextView) details.findViewById(R.id.video_title);
                    TextView vname = (TextView) details.findViewById(R.id.video_name);
                    TextView vpath = (TextView) details.findViewById(R.id.video_path);
                    TextView vdate = (TextView) details.findViewById(R.id.video_date_added);
                    TextView vmime = (TextView) details.findViewById(R.id.video_mime);
                    TextView vresolution = (TextView) details.findViewById(R.id.video_resolution);
                    TextView vduration = (TextView) details.findViewById(R.id.video_duration);
                    TextView vsize = (TextView) details.findViewById(R.id.video_size);
                    Button vbtnok = (Button) details.findViewById(R.id.btn_ok);
                    // Each pass overwrites every field, so the values shown come from the entry
                    // read last, which is the first one in selectedPositions.
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        int selectedItemPosition = selectedPositions.get(i);
                        vtitle.setText(videos.get(selectedItemPosition).getTitle());
                        vname.setText(videos.get(selectedItemPosition).getName());
                        vpath.setText(videos.get(selectedItemPosition).getPath());
                        vdate.setText(videos.get(selectedItemPosition).getDateAdded());
                        vmime.setText(videos.get(selectedItemPosition).getMimeType());
                        vresolution.setText(videos.get(selectedItemPosition).getResolution());
                        vduration.setText(videos.get(selectedItemPosition).getDuration());
                        vsize.setText(videos.get(selectedItemPosition).getFormattedSize());
                    }
                    vbtnok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            details.dismiss();
                        }
                    });


                } else {
                    final Dialog multiplevideo = new Dialog(getActivity());
                    multiplevideo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    multiplevideo.setContentView(R.layout.dialog_box_details_multiple_video);
                    multiplevideo.getWindow().setBackgroundDrawable(new
                            ColorDrawable(android.graphics.Color.TRANSPARENT));
                    multiplevideo.setCancelable(false);
                    multiplevideo.show();
                    TextView mvtselect = (TextView) multiplevideo.findViewById(R.id.total_selected);
                    TextView mvtsize = (TextView) multiplevideo.findViewById(R.id.video_size);
                    Button mvbtnok = (Button) multiplevideo.findViewById(R.id.btn_ok);
                    // The empty-string prefix turns the count into text, so setText does not treat
                    // the int as a resource id.
                    mvtselect.setText("" + adapter.getSelectedCount());
                    // The sizes are added as a long before formatting. For example, selections of
                    // 700 and 300 bytes give 1000.
                    long totsize = 0;
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        int selectedItemPosition = selectedPositions.get(i);
                        totsize = totsize + videos.get(selectedItemPosition).getSize();
                    }
                    mvtsize.setText(FileSizeFormatter.formatSize(totsize, false));
                    mvbtnok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            multiplevideo.dismiss();
                        }
                    });


                }
                break;
            case R.id.menu_play:
                // Plays the first entry of the selection.
                int selectedItemPosition = selectedPositions.get(0);
                openVideo(selectedItemPosition);
                return true;

        }
        return false;
    }

    /**
     * Gives this list's more button the same rate and share popup as the home screen.
     */
    public class MoreMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(getActivity(), moreButton);
            popup.getMenuInflater().inflate(R.menu.activity_main_drawer, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (item.getItemId() == R.id.nav_rate) {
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

        }
    }

    @Override
    public void onClick(View view) {

        // A null view arrives when a single tap lands between rows, because onSingleTapConfirmed
        // passes the result of findChildViewUnder straight through.
        if (view != null) {
            // Taps on the native ad row are left to the ad view and never open a video.
            if(view.getId() == R.id.my_template){
                return;
            }
            int selectedItemPosition = 0;
            // Below API 23 there is no runtime write-settings grant to check, so only the
            // selection handling applies.
            if (Build.VERSION.SDK_INT < 23) {
                if (view.getId() == R.id.video_item) {
                    // This position counts ad rows too. Selection uses it as is, while openVideo
                    // below receives it mapped to a list index.
                    selectedItemPosition = recyclerView.getChildAdapterPosition(view);
                    if (actionMode != null) {
                        toggleSelection(selectedItemPosition);
                        actionMode.invalidate();
                        if (adapter.getSelectedCount() == 0) actionMode.finish();
                        return;
                    }
                }
            } else {
                // From API 23 on, every tap first needs the write-settings grant. Without it, the
                // system page for this package opens and the tap ends there, so the user has to
                // tap again after granting.
                if (!Settings.System.canWrite(context)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    startActivity(intent);
                    return;
                }

                if (view.getId() == R.id.video_item) {
                    selectedItemPosition = recyclerView.getChildAdapterPosition(view);
                    if (actionMode != null) {
                        toggleSelection(selectedItemPosition);
                        actionMode.invalidate();
                        if (adapter.getSelectedCount() == 0) actionMode.finish();
                        return;
                    }
                }

            }
            // Reached for taps outside selection mode. For a view other than a video row, the
            // position stays 0 and maps to the first video.
            openVideo(toDataPosition(selectedItemPosition));
        }

    }

    /**
     * Toggles the row in the adapter, then puts the new count into the bar's title through the
     * selected_count format string.
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));

    }

    private void openVideo(final int position) {

        // isAdded keeps startActivity from running on a detached fragment. The position check
        // rejects the -1 that getChildAdapterPosition returns for a row that is no longer bound.
        if (isAdded() && position >= 0) {
            final Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            if (interstitialAd != null) {
                interstitialAd.show((Activity) getContext());
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        loadInterstitialAd();
                        // The player starts only for a video with a path. The index and the whole
                        // list travel together in one bundle under video_info.
                        if (videos.get(position).getPath() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("video_index", position);
                            bundle.putSerializable("video_list", (Serializable) videos);
                            intent.putExtra("video_info", bundle);
                            startActivity(intent);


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
            } else{
                // No ad is pending, so the same launch happens at once.
                if (videos.get(position).getPath() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("video_index", position);
                    bundle.putSerializable("video_list", (Serializable) videos);
                    intent.putExtra("video_info", bundle);
                    startActivity(intent);


                }
            }



        }




    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Menu for the contextual bar; onPrepareActionMode adjusts it after every selection
        // change.
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_videos, menu);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_videos_list, container, false);
        // An interstitial kept from an earlier view of this instance is reused instead of loading
        // another.
        if (interstitialAd == null) {
            loadInterstitialAd();
        }

        context = getActivity();

        args = getArguments();
        // Arguments mean a single folder, whose videos are read through FileDeleter from
        // folder_path. Without arguments, the fragment shows the list kept on
        // Fragment_Loader_Activity, which is how HomeFragment opens it.
        if (args != null) {
            FileDeleter fileDeleter = new FileDeleter(getActivity());
            videos = fileDeleter.getVideosInFolder(args.getString("folder_path"));
        } else {
            videos = Fragment_Loader_Activity.videos;
        }

        adapter = new VideoAdapter(context, videos);
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.rv_videos);
        moreButton = (ImageView) rootView.findViewById(R.id.img_more);
        titleText = (TextView) rootView.findViewById(R.id.txt_title);
        moreButton.setOnClickListener(new MoreMenuListener());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Tells RecyclerView that changes in the content do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // This second layout manager replaces the one configured just above.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Touches reach the gesture detector only through this listener.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field makes taps open videos again.
        actionMode = null;
        adapter.clearSelection();
    }

    @Override
    public void onPause() {
        // Closing the bar here clears the selection before the fragment leaves the screen.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The first menu item is visible only when exactly one row is selected. Every branch
        // returns true, so the bar redraws after each change, including when nothing is selected.
        if (adapter.getSelectedCount() == 1) {
            menu.getItem(0).setVisible(true);
            return true;
        } else if (adapter.getSelectedCount() > 1) {
            menu.getItem(0).setVisible(false);
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        // The title comes from the folder_name argument, or from the all-videos string when there
        // are no arguments. Setting it in onResume reapplies it each time the fragment returns to
        // the front.
        String title = args != null ? args.get("folder_name").toString() : getResources().getString(R.string.all_videos);
        titleText.setText(title);
        super.onResume();
    }


    /**
     * Reports gestures found by gestureDetector. A long press starts selection, and a confirmed
     * single tap is routed to onClick.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Only the first long press opens selection mode. Later long presses while it is open
            // do nothing, and a press on the native ad row is ignored.
            if (actionMode == null && child != null) {
                if (child.getId() == R.id.my_template) {
                    return;
                }
                // The fragment itself is the ActionMode callback, so menu creation, preparation,
                // item clicks and teardown all come back to the methods above.
                actionMode = getActivity().startActionMode(VideosFragment.this);
                toggleSelection(recyclerView.getChildAdapterPosition(child));
                super.onLongPress(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Passes the row under the tap, or null when the tap falls between rows, to onClick.
            onClick(child);
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Deletes files by id in doInBackground on a worker thread. onPostExecute then runs on the
     * main thread and asks the host activity to reload its videos. The activity is read again
     * after the work, and the reload is skipped if the fragment has been detached by then.
     */
    public class DeleteVideosTask extends AsyncTask<List<Long>, Void, Void> {

        @Override
        protected Void doInBackground(List<Long>... ids) {
            FileDeleter fileDeleter = new FileDeleter(getActivity());
            // Only the first list passed to execute is used; the delete handler always passes
            // exactly one.
            fileDeleter.deleteVideos(ids[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Fragment_Loader_Activity activity = (Fragment_Loader_Activity) getActivity();
            if (activity != null)
                activity.loadVideos(true);
            super.onPostExecute(aVoid);

        }
    }



}
